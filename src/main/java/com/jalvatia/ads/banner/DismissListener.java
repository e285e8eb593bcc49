/*
 * On timeout, hides the banner, sends 10009, then stops the countdown view and clears the owner's
 * reference to it.
 */
package com.jalvatia.ads.banner;

import android.view.View;

class DismissListener implements TimeoutListener {
	final BannerView owner;

	DismissListener(BannerView owner) {
		this.owner = owner;
	}

	@Override
	public void onTimeout() {
		owner.setVisibility(View.INVISIBLE);
		owner.handler.sendEmptyMessage(10009);
		owner.countdownView.stop();
		owner.countdownView = null;

	}

}
