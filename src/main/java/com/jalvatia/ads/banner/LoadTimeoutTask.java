/*
 * AdWebView.loadAd posts this for type-5 ads; it marks the view timed out so that a late onload is
 * ignored, then reports 10020.
 */
package com.jalvatia.ads.banner;

import com.jalvatia.util.Logger;

class LoadTimeoutTask implements Runnable {
	final AdWebView webView;

	LoadTimeoutTask(AdWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		Logger.log("View", "load ad res timeout.");
		webView.timedOut = true;
		webView.notifyTimeout();
	}

}
