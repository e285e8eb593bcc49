package com.jalvatia.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.AttributeSet;

import com.jalvatia.ads.banner.AdAssets;
import com.jalvatia.database.AdInfoParser;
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

	/**
	 * When the package was first installed (ms).
	 */
	public static long getInstallTime(PackageInfo pi) {
		return pi.firstInstallTime;
	}

	public static boolean isSystemPackage(PackageInfo pi) {
		return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static boolean isUpdatedSystemPackage(PackageInfo pi) {
		return (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
	}

	/**
	 * Icon, label and package name of an APK file; null when the file is no readable APK.
	 */
	public static AdAssets getApkInfo(Activity activity, File file) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
		if (info == null || info.applicationInfo == null) {
			return null;
		}
		// the icon and label are read from the archive itself
		info.applicationInfo.sourceDir = file.getPath();
		info.applicationInfo.publicSourceDir = file.getPath();
		return new AdAssets(info.applicationInfo.loadIcon(pm), info.applicationInfo.loadLabel(pm), info.packageName);
	}

	/**
	 * A local (install) banner needs a live Activity and the download folder on external storage.
	 */
	public static boolean canShowLocalAd(Activity activity) {
		return activity != null && !activity.isFinishing() && isExternalStorageReady();
	}

	/**
	 * Marks the pre-download entries of an installed package, so they are no longer offered.
	 */
	public static void markInstalled(Context context, String packageName) {
		DatabaseManager.getInstance().init(context);
		if (isDatabaseReady()) {
			ContentValues values = new ContentValues();
			values.put("installed", 1);
			DatabaseManager.getInstance().getWritableDatabase().update(AdInfoParser.TABLE, values,
					"packageName = ?", new String[] { packageName });
		}
	}

	/**
	 * Deletes the pre-download entries of a package whose install state has been reported.
	 */
	public static void clearRecord(Context context, String packageName) {
		DatabaseManager.getInstance().init(context);
		if (isDatabaseReady()) {
			DatabaseManager.getInstance().getWritableDatabase().delete(AdInfoParser.TABLE, "packageName = ?",
					new String[] { packageName });
		}
	}
}
