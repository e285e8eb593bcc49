package com.jalvatia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.AttributeSet;

import com.jalvatia.database.DatabaseManager;
import com.jalvatia.engine.EngineConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the ads, the download engine and the reports.
 */
public class AdUtils {

	private static final String TAG = AdUtils.class.getName();

	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * Reads a layout attribute by its name, whatever its namespace. A missing attribute gives
	 * null, or throws when required.
	 */
	public static String getStringAttribute(String name, Context context, AttributeSet attrs, boolean required) {
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if (name.equals(attrs.getAttributeName(i))) {
				return attrs.getAttributeValue(i);
			}
		}
		if (required) {
			throw new IllegalArgumentException("missing attribute " + name);
		}
		return null;
	}

	public static boolean getBooleanAttribute(String name, Context context, AttributeSet attrs) {
		return Boolean.parseBoolean(getStringAttribute(name, context, attrs, false));
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isDatabaseReady() {
		try {
			return DatabaseManager.getInstance().getWritableDatabase() != null;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * The download folder under external storage, created when missing.
	 */
	public static String getDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), EngineConfig.rootDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * An image from the SDK's assets, or null when it can't be read.
	 */
	public static Drawable loadDrawable(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			return Drawable.createFromStream(in, name);
		} catch (IOException e) {
			Logger.warn(TAG, "asset not found:" + name);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
