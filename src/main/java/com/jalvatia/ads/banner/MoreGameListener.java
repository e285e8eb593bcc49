/*
 * Passes the more-games screen's show and dismiss events to the banner view's handler as 10013,
 * with obj 1 on show and 0 on dismiss. It sets the ad's source to 2 while the screen shows and
 * back to 1 after it closes. Receive and failure events are ignored.
 */
package com.jalvatia.ads.banner;

import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

class MoreGameListener implements AdListener {
	final AdWebView webView;
	final MoreGameAd moreGameAd;

	MoreGameListener(AdWebView webView, MoreGameAd moreGameAd) {
		this.webView = webView;
		this.moreGameAd = moreGameAd;
	}

	@Override
	public void onReceiveAd() {

	}

	@Override
	public void onPresentScreen() {
		webView.handler.obtainMessage(10013, 1)
				.sendToTarget();
		moreGameAd.setSourceFrom(2);
	}

	@Override
	public void onFailedToReceiveAd(PBException exception) {

	}

	@Override
	public void onDismissScreen() {
		webView.handler.obtainMessage(10013, 0)
				.sendToTarget();
		moreGameAd.setSourceFrom(1);
	}

}
