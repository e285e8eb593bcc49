package com.jalvatia.ads.banner;

import android.view.View;

class DismissListener implements DismissCallback {
	final BannerView owner;

	DismissListener(BannerView owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss() {
		owner.setVisibility(View.INVISIBLE);
		owner.handler.sendEmptyMessage(10009);
		owner.countdownView.stop();
		owner.countdownView = null;

	}

}
