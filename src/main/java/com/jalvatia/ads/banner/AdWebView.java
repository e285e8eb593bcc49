package com.jalvatia.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.StringListener;
import com.jalvatia.util.AdUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdWebView extends WebView {
	/**
	 * Receives every message this view emits; AdWebViewClient and MoreGameListener also post to it
	 * directly.
	 */
	Handler handler = null;
	String adInfo = null;
	String extraInfo = null;
	private Activity activity = null;
	/**
	 * Stays -1 until loadAd; onPageFinished pushes a size into the page only when both width and
	 * height are positive.
	 */
	int width = -1;
	int height = -1;
	/**
	 * Once LoadTimeoutTask sets this, a later onload is ignored until the next loadAd clears it.
	 */
	boolean timedOut = false;
	private boolean pageLoaded = false;
	int adType = 0;
	/**
	 * One instance is kept so that removeCallbacks in notifyPageLoaded can cancel the exact task
	 * that loadAd posted.
	 */
	private Runnable timeoutTask = new LoadTimeoutTask(this);

	public AdWebView(Activity activity, Handler handler, int adType) {
		super(activity);
		this.activity = activity;
		this.handler = handler;
		this.adType = adType;

		setBackgroundColor(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		final WebSettings webSettings = getSettings();
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptEnabled(true);
		setWebViewClient(new AdWebViewClient(this));
		String model = Build.MODEL;
		int version = VERSION.SDK_INT;
		// Uses reflection to call setLayerType only on Honeycomb and later, and only on the one
		// model matched below, forcing software rendering; any reflection failure is only printed.
		if (version >= Build.VERSION_CODES.HONEYCOMB) {
			if ("MI 2S".equals(model)) {
				try {
					Method method = this.getClass().getMethod("setLayerType",
							int.class, Paint.class);
					method.invoke(this, View.LAYER_TYPE_SOFTWARE, null); // 第一个参数为 ImageView.LAYER_TYPE_SOFTWARE

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void loadAd(String url, String content, String adInfo, int width,
			int height) {
		super.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		this.adInfo = adInfo;
		this.width = width;
		this.height = height;
		// Both flags are cleared on every load so that a timeout or onload from the previous ad
		// can't suppress this ad's load report.
		this.timedOut = false;
		this.pageLoaded = false;
		// this ad type reports readiness through coco://onload; give up after 15 seconds
		if (adType == 5) {
			handler.postDelayed(timeoutTask, 15000L);
		}
	}

	/**
	 * Stores url and adInfo under those keys, with msgType as what; callers pass it to
	 * dispatchMessage, so the handler runs at once on the calling thread.
	 */
	final Message buildMessage(String url, String adInfo, int msgType) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("adInfo", adInfo);
		msg.setData(bundle);
		msg.what = msgType;
		return msg;
	}

	private void requestDownload(String downloadUrl, String adInfo) {
		handler.dispatchMessage(buildMessage(downloadUrl, adInfo, 10011));
	}

	final void showMore(String url) {
		handler.dispatchMessage(buildMessage(url, this.adInfo, 10012));
	}

	/**
	 * Tries the stock browser activity first, then a second explicit component, then a plain VIEW
	 * intent left for the system to resolve; only an exception from the last attempt escapes.
	 */
	final void openBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				intent.setClassName("com.google.android.apps.chrome.Main",
						"com.android.chrome");
				activity.startActivity(intent);
			} catch (Exception ex) {
				Intent intent2 = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				activity.startActivity(intent2);

			}
		}
	}

	/**
	 * notifyPageLoaded calls this only when wifi is not connected.
	 */
	private void enableConfirm() {
		loadUrl("javascript:enableConfirm('2G/3G');");
	}

	/**
	 * The MoreGameListener reports the more-games screen opening and closing back through this
	 * view's handler; a PBException from the launch is only printed.
	 */
	final void openMoreGame() {
		MoreGameAd moreGame = new MoreGameAd(activity);
		AdListener listener = new MoreGameListener(this, moreGame);
		moreGame.setAdListener(listener);
		try {
			moreGame.moregameFromBanner(activity);
		} catch (PBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the redirect parameter's value, decoded once more, in a full-screen browser; a URL
	 * without a redirect parameter does nothing.
	 */
	final void openH5(String url) {
		Uri uri = Uri.parse(url);
		String h5Url = uri.getQueryParameter("redirect");
		if (h5Url != null) {
			String decodeUrl = Uri.decode(h5Url);
			FullScreenBrowser h5 = new FullScreenBrowser(activity, decodeUrl);
			h5.show();
		}
	}

	final void showApps(String url) {
		// Posted asynchronously with the whole URL as obj, unlike the dispatchMessage calls, which
		// run synchronously.
		handler.obtainMessage(10014, url).sendToTarget();
	}

	final void requestInstall(String url) {
		Uri uri = Uri.parse(url);
		String packageName = uri.getQueryParameter("packagename");
		// obj is null when the URL has no packagename parameter.
		handler.obtainMessage(10015, packageName)
				.sendToTarget();
	}

	final void startApp(String url) {
		Uri uri = Uri.parse(url);
		String packageName = uri.getQueryParameter("packagename");
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(
				packageName);
		// null when the app isn't installed
		if (i != null)
			activity.startActivity(i);
	}

	/**
	 * Example: with query a=1&evt=x&durl=D, where D's last path segment ends in apk, the click is
	 * reported as a=1&evt=x, and then D is requested for download with a=1& followed by extraInfo.
	 * A durl pair is removed only when '&' precedes it.
	 */
	final void handleTaskClick(String url) {
		String evt, durl;
		Uri uri = Uri.parse(url);
		String params = uri.getQuery();
		durl = uri.getQueryParameter("durl");
		evt = uri.getQueryParameter("evt");
		if (!TextUtils.isEmpty(params)) {
			params = params.replace("&durl=" + durl, "");
		}
		handler.dispatchMessage(buildMessage(params, extraInfo, 10016));
		if (!TextUtils.isEmpty(durl)) {
			String end = Uri.parse(durl).getLastPathSegment();
			if (!TextUtils.isEmpty(end) && end.endsWith("apk")) {
				String search = "&evt=";
				// evt is stripped only from the download info, not from the click report already
				// sent.
				if (params.indexOf(search) > -1) {
					params = params.replace(search + evt, "");
				}
				params = params + "&" + extraInfo;
				requestDownload(durl, params);
			} else {
				openBrowser(durl);
			}
		}
	}

	/**
	 * The query plus adInfo and the page's callback name go to the handler with a CallbackHolder
	 * as obj, so the handler's answer lands in extraInfo; handleMessage runs that logic directly
	 * on this thread.
	 */
	final void handleTask(String url) {
		Uri uri = Uri.parse(url);
		String cb = uri.getQueryParameter("callback");
		StringListener listener = new CallbackHolder(this);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("adInfo", uri.getQuery() + "&" + adInfo);
		bundle.putString("callback", cb);
		msg.setData(bundle);
		msg.obj = listener;
		msg.what = 10019;
		handler.handleMessage(msg);
	}

	/**
	 * Example: .../g.apk#x&adinfo=k=1 is downloaded as .../g.apk#x with info adInfo&k=1. A URL
	 * whose last path segment doesn't end in apk opens in a browser instead, and 10018 is sent in
	 * both cases.
	 */
	final void handleDownloadUrl(final String url) {
		String redirectUrl = url;
		// Null becomes empty, so the concatenation below doesn't produce the text null.
		String adInfo = this.adInfo == null ? "" : this.adInfo;
		String end = Uri.parse(redirectUrl).getLastPathSegment();
		if (!TextUtils.isEmpty(end) && end.endsWith("apk")) {
			String fragment = Uri.parse(redirectUrl).getFragment();
			String info = null;
			if (fragment != null && fragment.indexOf("adinfo=") > -1) {
				info = fragment.split("adinfo=")[1];
				redirectUrl = redirectUrl.replace("&adinfo=" + info, "");
			}
			if (!TextUtils.isEmpty(info)) {
				adInfo = adInfo + "&" + info;
			}
			requestDownload(redirectUrl, adInfo);
		} else {
			openBrowser(redirectUrl);
		}
		handler.sendEmptyMessage(10018);
	}

	/**
	 * Runs at most once per loadAd and never after the timeout has fired. It reports 10017 with
	 * isrefreshing false, asks for confirmation when off wifi, and cancels the pending timeout.
	 */
	final void notifyPageLoaded() {
		if (timedOut || pageLoaded) {
			return;
		}
		pageLoaded = true;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("adInfo", adInfo);
		bundle.putBoolean("isrefreshing", false);
		msg.setData(bundle);
		msg.what = 10017;
		handler.sendMessage(msg);
		if (!AdUtils.isWifiConnected(activity)) {
			enableConfirm();
		}
		handler.removeCallbacks(timeoutTask);
	}

	final void notifyTimeout() {
		handler.sendEmptyMessage(10020);
	}
}
