/*
 * Turns package install, uninstall and update broadcasts into install-report requests for apps
 * that have a stored download record. onReceive maps each broadcast to an event code and posts an
 * InstallEventTask to a private handler thread, so the package lookup, database query and URL
 * building run off the broadcast thread. handlePackageEvent drops system packages and clears the
 * excluded package. For other packages it looks up the CacheRecord, builds a GET URL from app
 * details and the record's adInfo, hands it to ReportManager and deletes the record. The
 * constructor starts the thread that scheduleEvent posts to.
 */
package com.jalvatia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvatia.data.AppInfo;
import com.jalvatia.data.CacheRecord;
import com.jalvatia.database.AdInfoParser;
import com.jalvatia.database.DownloadCompleteDao;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.report.ReportData;
import com.jalvatia.report.ReportManager;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 应用安装广播接收者
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	private static final String TAG = PackageChangeReceiver.class
			.getSimpleName();

	/**
	 * Download records keyed by package name; a record must exist for an event to be reported, and
	 * it is deleted once the report is queued.
	 */
	private DownloadCompleteDao store = new DownloadCompleteDao();

	private Handler handler;

	private Looper looper;

	/**
	 * Set true once the handler thread is running; scheduleEvent drops events while it is false.
	 */
	private AtomicBoolean started = new AtomicBoolean();
	
	/**
	 * Context from construction, used for ReportManager and record clearing, while package lookups
	 * use the broadcast's own context.
	 */
	private Context context;
	
	private Object lock = new Object();

	public PackageChangeReceiver(Context context) {
		
		// One dedicated thread means events are handled one at a time, in arrival order.
		HandlerThread thread = new HandlerThread("TriggerHandlerThread");

		thread.start();

		looper = thread.getLooper();

		handler = new Handler(looper);
		started.set(true);
		
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		Logger.info(TAG, "prepare handle action " + action);

		// An app update sends removed and added with EXTRA_REPLACING set, plus replaced; the two
		// replacing broadcasts are skipped, so an update yields one event 34, a fresh install 31
		// and an uninstall 33.
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Logger.info(TAG, "application install ........");
			/* 覆盖安装时不上报安装事件 */
			if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// 安装事件
				scheduleEvent(intent, context, 31);
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			Logger.info(TAG, "application uninstall ........");
			/* 覆盖安装时不上报卸载事件 */
			if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// 卸载事件
				scheduleEvent(intent, context, 33);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Logger.info(TAG, "application replaced ........");
			// 覆盖安装事件
			scheduleEvent(intent, context, 34);

		}

	}

	private void scheduleEvent(Intent intent, Context context, int eventType) {
		// Events arriving before the thread is marked started are dropped, not queued.
		if (!started.get()) {
			return;
		}

		final InstallEvent event = new InstallEvent(this);

		event.intent = intent;

		event.context = context;

		event.eventType = eventType;

		InstallEventTask task = new InstallEventTask(this, event);

		handler.post(task);
	}

	final void handlePackageEvent(Intent intent, Context context,
			int eventType) {

		// The package name is the scheme-specific part of the intent's package: URI.
		String packageName = intent.getData().getSchemeSpecificPart();

		PackageInfo pi = null;
		PackageManager pm = null;

		try {

			pm = context.getPackageManager();

			// A missing package throws NameNotFoundException and leaves pi null; after an
			// uninstall the package is normally gone, so removal events usually end in the final
			// else branch.
			pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

		} catch (NameNotFoundException e) {

		}
		if (pi != null) {
			
			/*
			 * 系统应用不上报数据
			 */
			boolean isSystemPkg = (AdUtils.isSystemPackage(pi) || AdUtils.isUpdatedSystemPackage(pi));

			if (isSystemPkg) {
				return;
			}

			Logger.info(TAG, "query db this package:" + packageName);
			
			// The excluded package only has its record cleared and is not reported.
			if(packageName.equals(EngineConfig.EXCLUDED_PACKAGE)) {
				AdUtils.clearRecord(this.context, packageName);
				return;
			}

			CacheRecord cache = queryRecord(packageName);
			
			if (cache == null) {

				Logger.info(TAG, "not found this record  " + packageName);

			} else {
				String adInfo = cache.adInfo;
				// Only adInfo containing "pred=1" is rewritten: cadtype is appended when non-zero,
				// then pid and appv are stripped and the extra params added. Example:
				// "pid=7&pred=1&appv=2" with cadtype 3 and extras "src=a" becomes
				// "pred=1&cadtype=3&src=a".
				if (adInfo != null && adInfo.indexOf("pred=1") > -1) {
					AdInfoParser adInfoParser = new AdInfoParser();
					adInfoParser.setAdInfo(adInfo);
					
					PreDownloadData data = adInfoParser.find(adInfo);
					
					if(data.getCadType() != 0) {
						cache.adInfo += "&cadtype="+data.getCadType();
					} 
					
					if(!TextUtils.isEmpty(data.getExtraParams())) {
						cache.adInfo = stripParams(cache.adInfo, data.getExtraParams());
					}
				}

				Logger.info(TAG, "find it !  prepare upload packageName:"
						+ packageName);
				
				AppInfo appInfo = buildAppInfo(pi, pm, cache);
				
				String url = buildReportUrl(appInfo, eventType, cache.adInfo);
				
				Logger.info(TAG, "Before report......");
				
				ReportManager.getInstance(this.context).enqueueGetRequest(url, ReportData.REPORT_TYPE_INSTALL_APP);
				
				Logger.info(TAG, "After report......");
				
				// The record is deleted as soon as the report is queued, whether or not the upload
				// later succeeds, so later events for this package find no record.
				store.deleteByPackageName(packageName);	
				
				AdUtils.clearRecord(this.context, packageName);

			}
		} else {

			Logger.info(TAG, "uninstall,packageinfo is null");

		}

	}

	/***
	 * 构建安装、卸载、覆盖安装事件的上报地址
	 * **/
	private String buildReportUrl(AppInfo appInfo, int evt,
			String adInfo) {
		String urls = "http://service.example/core/url?";
		StringBuilder builder = new StringBuilder();
		// Values go in as given except appname, which buildAppInfo already URL-encoded; the result
		// reads like ...?pkg=com.a&apk=a.apk&vern=1.0&verc=3&appname=...&tms=...&evt=31& followed
		// by adInfo.
		builder.append(String.format("%s=%s", "pkg",
				appInfo.pkg));
		builder.append("&");
		builder.append(String.format("%s=%s", "apk",
				appInfo.apk));
		builder.append("&");
		builder.append(String.format("%s=%s", "vern",
				appInfo.vern));
		builder.append("&");
		builder.append(String.format("%s=%s", "verc",
				appInfo.verc));
		builder.append("&");
		builder.append(String.format("%s=%s", "appname",
				appInfo.appname));
		builder.append("&");
		builder.append(String.format("%s=%s", "tms", appInfo.tms));
		builder.append("&");
		builder.append(String.format("%s=%d", "evt",
				evt));
		builder.append("&");
		builder.append(adInfo);
		return urls + builder.toString();

	}

	/**
	 * 去除 pid 和 appv 参数，并追加额外参数
	 * 
	 * @param adInfo
	 * @param extraParams 追加的参数
	 * @return 参数处理后的数据
	 */
	private String stripParams(String adInfo, String extraParams) {
		// Empty input returns null. Every kept pair keeps its trailing "&", so extraParams follows
		// directly, and an empty extraParams leaves a trailing "&". Keys are matched by prefix.
		if (TextUtils.isEmpty(adInfo)) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		String[] params = adInfo.split("&");
		for (String item : params) {
			if (!item.startsWith("pid=") && !item.startsWith("appv=")) {
				builder.append(item).append("&");
			}
		}
		
		return builder.toString() + extraParams;
	}

	private AppInfo buildAppInfo(PackageInfo pi, PackageManager pm,
			CacheRecord cache) {

		AppInfo appInfo = new AppInfo();
		appInfo.pkg = pi.packageName;
		appInfo.apk = cache.fileName;
		appInfo.vern = pi.versionName;
		appInfo.verc = pi.versionCode;

		try {
			// The label is trimmed and UTF-8 URL-encoded so spaces and non-ASCII names fit in the
			// query string; on encoding failure appname becomes empty.
			appInfo.appname = URLEncoder.encode(pi.applicationInfo.loadLabel(pm).toString().trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			appInfo.appname = "";
		}

		Logger.info(TAG, "appInfo.appname:" + appInfo.appname);

		appInfo.tms = AdUtils.getInstallTime(pi);

		return appInfo;
	}

	private CacheRecord queryRecord(String packageName) {

		return store.findByPackageName(packageName);

	}

}
