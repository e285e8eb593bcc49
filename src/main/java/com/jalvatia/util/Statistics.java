package com.jalvatia.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalvatia.config.AppConfig;
import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.report.ReportData;
import com.jalvatia.request.AdRequestBase;

/**
 * The ads' reporter. Each report is a URL on AppConfig.baseUrl whose query holds the report's own
 * values ("adtype=..&evt=..", first, so they win over the same names in the ad's info that follows),
 * handed to the service's report queue through JalvaTiaClient.submitReport with its ReportData type;
 * the service adds the common parameters and the signature. evt values are the
 * AdRequestBase.EVENT_TYPE_* codes.
 */
public class Statistics {

	private static Statistics instance;

	private final Context context;

	private Statistics(Context context) {
		this.context = context;
	}

	public static synchronized Statistics getInstance(Activity activity) {
		if (instance == null) {
			instance = new Statistics(activity.getApplicationContext());
		}
		return instance;
	}

	/** evt 4: an ad shown at a placement; adInfo is the ad's "ad" query. */
	public void reportShow(int adType, String adInfo, String placeId) {
		send(adInfo, "adtype=" + adType + "&evt=4&placeid=" + (placeId == null ? "" : Uri.encode(placeId)),
				ReportData.REPORT_TYPE_AD_SHOW);
	}

	/** evt 7: time (ms) from the request until the ad's page loaded. */
	public void reportLoaded(String adInfo, long duration, int adType) {
		send(adInfo, "adtype=" + adType + "&evt=7&dur=" + duration, ReportData.REPORT_TYPE_AD_REQUEST);
	}

	/** evt 2: a failed ad request. */
	public void reportError(int evt, int adType, int err, String errs) {
		send(null, "adtype=" + adType + "&evt=" + evt + "&err=" + err + "&errs=" + Uri.encode(errs),
				ReportData.REPORT_TYPE_AD_REQUEST);
	}

	/** evt 5: a show that failed with err; params carries at least the adtype. */
	public void reportFailure(int err, String errs, String params) {
		send(params, "evt=5&err=" + err + "&errs=" + Uri.encode(errs), ReportData.REPORT_TYPE_AD_SHOW);
	}

	/** evt 5 with 2006: a show while the ad was still loading. */
	public void reportAdNotReady(int adType) {
		reportFailure(2006, "ad is not ready", "adtype=" + adType);
	}

	/** evt 10 (unless the page's params give one): a click on an ad page, dur ms after the ad's start. */
	public void reportDuration(long duration, String params, String adInfo) {
		send(adInfo, params + (("&" + params).contains("&evt=") ? "" : "&evt=10") + "&dur=" + duration,
				ReportData.REPORT_TYPE_AD_CLICK);
	}

	/** A local asset ad (cache type ctp) event, e.g. evt 40 shown. */
	public void reportDisplayEvent(int adType, int evt, int cacheType, int index, String type) {
		send(null, "adtype=" + adType + "&evt=" + evt + "&ctp=" + cacheType + "&aid=" + index, type);
	}

	/** A banner for a downloaded app: evt 40 shown, 41 clicked. */
	public void report(int evt, int adType, int cacheType, String aid, String pkg) {
		String type = evt == AdRequestBase.EVENT_TYPE_CACHE_AD_CLICK ? ReportData.REPORT_TYPE_AD_CLICK : ReportData.REPORT_TYPE_AD_SHOW;
		send(null, "adtype=" + adType + "&evt=" + evt + "&ctp=" + cacheType + "&aid=" + aid + "&pkg=" + pkg, type);
	}

	/** A pre-downloaded ad's event. */
	public void reportEvent(int adType, int evt, String aid, String type) {
		send(null, "adtype=" + adType + "&evt=" + evt + "&aid=" + aid + "&pred=1", type);
	}

	private void send(String adInfo, String params, String type) {
		String query = TextUtils.isEmpty(adInfo) ? params : params + "&" + adInfo;
		JalvaTiaClient.getInstance(context, null).submitReport(AppConfig.baseUrl + "?" + query, type);
	}
}
