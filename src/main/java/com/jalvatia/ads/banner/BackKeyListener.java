/*
 * Consumes back-key events, press and release alike, by sending 10009 to the owner's handler;
 * every other key passes through.
 */
package com.jalvatia.ads.banner;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
	final BannerView owner;

	BackKeyListener(BannerView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(View v, int key, KeyEvent event) {
		if (key == KeyEvent.KEYCODE_BACK) {
			owner.handler.sendEmptyMessage(10009);
			return true;
		}
		return false;
	}

}
