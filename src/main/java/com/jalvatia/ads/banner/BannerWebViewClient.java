/*
 * Keeps link navigation inside the web view that was clicked: each URL is loaded there and
 * reported as handled.
 */
package com.jalvatia.ads.banner;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BannerWebViewClient extends WebViewClient{
	
    final FullScreenBrowser browser;
	
    BannerWebViewClient(FullScreenBrowser adwebview) {
        super();
        browser = adwebview;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    	webView.loadUrl(url);
        return true;
    }
}
