package com.jalvatia.ads.banner;

import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatia.util.Logger;

final class AdWebViewClient extends WebViewClient {
	final AdWebView webView;

	AdWebViewClient(AdWebView webView) {
		this.webView = webView;
	}

	/**
	 * Every non-empty URL returns true, so the WebView never navigates by itself; only an empty
	 * URL is left to it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String preFixUrl = "coco://";
		if (url.startsWith(preFixUrl)) {
			String subUrl = "coco://click";
			if (url.startsWith(subUrl)) {
				String durl;
				Uri uri = Uri.parse(url);
				String params = uri.getQuery();
				durl = uri.getQueryParameter("durl");
				// Example: query a=1&durl=D is reported as a=1; when durl comes first in the query
				// its pair stays, because only '&durl=' is removed.
				if (!TextUtils.isEmpty(durl)) {
					params = params.replace("&durl=" + durl, "");
				}
				webView.handler.dispatchMessage((webView.buildMessage(params,
						webView.adInfo, 10016)));
				if (!TextUtils.isEmpty(durl)) {
					webView.handleDownloadUrl(durl);
					// handleDownloadUrl has already sent 10018; a second 10018 follows two seconds
					// later.
					webView.handler.sendEmptyMessageDelayed(10018, 2000L);
				}
				return true;
			}
			preFixUrl = "coco://close";
			if (url.startsWith(preFixUrl)) {
				webView.handler.sendEmptyMessage(10009);
				return true;
			}
			preFixUrl = "coco://openmoregame";
			if (url.startsWith(preFixUrl)) {
				webView.openMoreGame();
				return true;
			}
			preFixUrl = "coco://openh5";
			if (url.startsWith(preFixUrl)) {
				webView.openH5(url);
				return true;
			}
			preFixUrl = "coco://showmore";
			if (url.startsWith(preFixUrl)) {
				webView.showMore(url);
				return true;
			}
			preFixUrl = "coco://apps";
			if (url.startsWith(preFixUrl)) {
				webView.showApps(url);
				return true;
			}
			preFixUrl = "coco://install";
			if (url.startsWith(preFixUrl)) {
				webView.requestInstall(url);
				return true;
			}
			preFixUrl = "coco://start";
			if (url.startsWith(preFixUrl)) {
				webView.startApp(url);
				return true;
			}
			// Checks run in order and the first match wins, so taskclick must be tested before
			// task, which is a prefix of every taskclick URL.
			preFixUrl = "coco://taskclick";
			if (url.startsWith(preFixUrl)) {
				webView.handleTaskClick(url);
				return true;
			}
			preFixUrl = "coco://task";
			if (url.startsWith(preFixUrl)) {
				webView.handleTask(url);
				return true;
			}
			preFixUrl = "coco://onload";
			if (url.startsWith(preFixUrl)) {
				Logger.log("View", "page onload.");
				webView.notifyPageLoaded();
				return true;
			}

		} else {
			String end = Uri.parse(url).getLastPathSegment();
			// A link whose last path segment ends in apk, or that has no path segment, is taken
			// over with no action.
			if (!TextUtils.isEmpty(end) && !end.endsWith("apk")) {
				webView.openBrowser(url);
				webView.handler.sendEmptyMessage(10018);

			}
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (webView.adType != 5) {
			webView.notifyPageLoaded();
		}
		if (webView.width > 0 && webView.height > 0) {
			DisplayMetrics dm = webView.getContext().getResources()
					.getDisplayMetrics();
			float density = 0f;
			// Landscape passes the stored size swapped. Example: width 320 and height 50 in
			// landscape call SDKsetSize(50,320,density).
			if (dm.widthPixels > dm.heightPixels) {
				density = webView.getContext().getResources()
						.getDisplayMetrics().density;
				webView.loadUrl("javascript:SDKsetSize(" + webView.height + ","
						+ webView.width + "," + density + ");");
			} else {
				density = webView.getContext().getResources()
						.getDisplayMetrics().density;
				webView.loadUrl("javascript:SDKsetSize(" + webView.width + ","
						+ webView.height + "," + density + ");");
			}
		}
	}

}
