/*
 * Thin static wrappers over android.util.Log, one per level, with no filtering of their own;
 * two-argument forms take the caller's tag and one-argument forms use TAG.
 */
package com.jalvatia.util;

import android.util.Log;

/**
 * SDK log output through android.util.Log; the one-argument forms use the SDK's own tag.
 */
public class Logger {

	private static final String TAG = "JalvaTiaSDK";

	public static void log(String tag, String msg) {
		// Verbose level, despite the method's plain name.
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
