package com.jalvatia.ads.banner;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The web view of FullScreenBrowser: links open inside it (BannerWebViewClient) and the load
 * progress shows in the browser's progress bar, which hides once the page is complete.
 */
public class BrowserWebView extends WebView {
	final FullScreenBrowser owner;

	public BrowserWebView(FullScreenBrowser owner, Activity activity) {
		super(activity);
		this.owner = owner;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new BannerWebViewClient(owner));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				BrowserWebView.this.owner.progressBar.setProgress(progress);
				BrowserWebView.this.owner.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
