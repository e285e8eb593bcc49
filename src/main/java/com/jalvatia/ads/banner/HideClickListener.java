/*
 * Hides the banner and sends 10009, without any of the close button's other messages.
 */
package com.jalvatia.ads.banner;

import android.view.View;

class HideClickListener implements View.OnClickListener {
	final BannerView owner;

	HideClickListener(BannerView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.setVisibility(View.INVISIBLE);
		owner.handler.sendEmptyMessage(10009);

	}

}
