/*
 * Adds the owner's close button to its container, sized to wrap its content and pinned to the
 * right edge; both views must already exist when this runs.
 */
package com.jalvatia.ads.banner;

import android.widget.RelativeLayout;

class AddViewTask implements Runnable {
	final BannerView owner;

	AddViewTask(BannerView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		owner.container.addView(owner.closeButton, closeLayoutParams);

	}

}
