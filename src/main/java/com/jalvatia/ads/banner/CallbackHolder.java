/*
 * Stores the text it receives in the web view's extraInfo, replacing any earlier value.
 */
package com.jalvatia.ads.banner;

import com.jalvatia.listener.StringListener;

class CallbackHolder implements StringListener {
	final AdWebView webView;

	CallbackHolder(AdWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onText(String body) {
		webView.extraInfo = body;
	}

}
