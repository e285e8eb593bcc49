package com.jalvatia.ads.banner;

import android.graphics.drawable.Drawable;

/**
 * Icon, label and package name read from a downloaded APK (AdUtils.getApkInfo).
 */
public class AdAssets {
	public final Drawable icon;
	public final CharSequence label;
	public final String packageName;

	public AdAssets(Drawable icon, CharSequence label, String packageName) {
		this.icon = icon;
		this.label = label;
		this.packageName = packageName;
	}
}
