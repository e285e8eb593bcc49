package com.jalvatia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the ads keep between runs, in the SDK's own SharedPreferences file.
 */
public class PrefStore {

	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getSharedPreferences("jalvatia_ads", Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}
