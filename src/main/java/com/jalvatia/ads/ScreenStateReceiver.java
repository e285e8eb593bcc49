package com.jalvatia.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 屏幕关闭时暂停横幅刷新；屏幕点亮且未锁屏、或用户解锁后恢复，下一次刷新照常加载。
 */
class ScreenStateReceiver extends BroadcastReceiver {
	final AdView adView;

	ScreenStateReceiver(AdView adView) {
		this.adView = adView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			adView.adController.setHidden(true);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)
				|| (Intent.ACTION_SCREEN_ON.equals(action) && !adView.isKeyguardLocked())) {
			adView.adController.setHidden(false);
		}
	}
}
