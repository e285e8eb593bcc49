package com.jalvatia.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.config.ConfigApi;
import com.jalvatia.ads.AdHost;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.RequestListener;
import com.jalvatia.listener.StringListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.ContextHelper;
import com.jalvatia.util.Statistics;

import java.io.File;
import java.util.ArrayList;

/**
 * Ad controller behind BannerAd, InterstitialAd, MarketAd and OfferWallAd. It loads through
 * AdFetchTask on a worker thread, and its handler (main thread) turns what the views send
 * (10003-10020) and what the service answers through JalvaTiaClient (1, 2) into listener calls,
 * reports and client requests.
 */
public abstract class BaseAd implements RequestListener {

	/**
	 * The client keeps the handler of the first ad, so the lists it answers with are shared by
	 * every ad: what=1 downloaded apps, what=2 ready pre-downloaded ads.
	 */
	static ArrayList<DownloadedAppInfo> downloadedApps = null;
	static ArrayList<PreDownloadData> preDownloadApps = null;

	Activity activity = null;
	ViewGroup container = null;
	AdRequest request = null;
	BannerView bannerView = null;
	JalvaTiaClient client = null;
	Statistics stats = null;
	private AdListener listener = null;
	private String placeId = null;
	private String publisherId = null;

	boolean adReady = false;
	boolean loading = false;
	int clickCount = 0;
	long requestTime = 0;
	long startTime = 0;

	// 服务端配置：内置广告、按钮和横幅的更多游戏开关，"1" 开 / "0" 关
	String innerAdEnabled = null;
	String buttonMoreGameEnabled = null;
	String bannerMoreGameEnabled = null;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handle(msg);
		}
	};

	public BaseAd(AdHost host, Activity activity, String placeId, ViewGroup container) {
		this.activity = activity;
		this.placeId = placeId;
		this.container = container;
		// the ads run in the app's process, where nothing else builds DeviceInfo
		ContextHelper.init(activity, null);
		client = JalvaTiaClient.getInstance(activity, handler);
		client.registerConnection(this);
		stats = Statistics.getInstance(activity);
		readConfig();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		// after release() (destroy) the ad registers with the current client again
		client = JalvaTiaClient.getInstance(activity, handler);
		client.registerConnection(this);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void setPublisherId(String pid) {
		this.publisherId = pid;
	}

	String getPublisherId() {
		return publisherId;
	}

	String getPlaceId() {
		return placeId;
	}

	String getAppVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public boolean isAdReady() {
		return adReady;
	}

	void setLoading(boolean loading) {
		this.loading = loading;
	}

	void clearDownloadedApps() {
		downloadedApps = null;
	}

	/**
	 * A null request takes a new one. The answer arrives on the worker thread as onSuccess or
	 * onFailure.
	 */
	public void loadAd(AdRequest request) {
		if (request == null)
			request = new AdRequest();
		this.request = request;
		readConfig();
		loading = true;
		requestTime = System.currentTimeMillis();
		request.setAdType(getAdType());
		request.setPublisherId(publisherId);
		request.setAppVersion(getAppVersion());
		new Thread(new AdFetchTask(activity, request, this, this)).start();
	}

	@Override
	public void onSuccess(final AdResponse resp) {
		// views are built on the main thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleResponse(resp);
			}
		});
	}

	@Override
	public void onFailure(PBException e) {
		handler.obtainMessage(10007, e).sendToTarget();
	}

	public void release() {
		client.unregisterConnection(this);
	}

	/**
	 * A click on an ad page (or its "show more"), with the time since the ad was requested.
	 */
	protected void reportLoadTime(String url, String ads) {
		stats.reportDuration(System.currentTimeMillis() - requestTime, url, ads);
	}

	private void readConfig() {
		innerAdEnabled = ConfigApi.getString(EngineConfig.CONFIG_ID, EngineConfig.CONFIG_INNER_AD, null);
		buttonMoreGameEnabled = ConfigApi.getString(EngineConfig.CONFIG_ID, EngineConfig.CONFIG_BUTTON_MORE_GAME, null);
		bannerMoreGameEnabled = ConfigApi.getString(EngineConfig.CONFIG_ID, EngineConfig.CONFIG_BANNER_MORE_GAME, null);
	}

	@SuppressWarnings("unchecked")
	void handle(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case 1:
			downloadedApps = (ArrayList<DownloadedAppInfo>) msg.obj;
			break;
		case 2:
			preDownloadApps = (ArrayList<PreDownloadData>) msg.obj;
			break;
		case 10003:
			// 任务列表交回页面的 JavaScript 回调
			bannerView.loadUrl("javascript:" + data.getString("callback") + "(" + data.getString("result") + ")");
			break;
		case 10004:
			loading = false;
			onAdReceived();
			if (listener != null)
				listener.onReceiveAd();
			break;
		case 10005:
			if (listener != null)
				listener.onPresentScreen();
			break;
		case 10006:
			if (listener != null)
				listener.onDismissScreen();
			break;
		case 10020:
			// a page that never reports coco://onload fails like a failed request
			msg.obj = new PBException(2004, "load ad res timeout");
		case 10007:
			loading = false;
			onError((PBException) msg.obj);
			if (listener != null)
				listener.onFailedToReceiveAd((PBException) msg.obj);
			break;
		case 10008:
			// 内置广告图片被点击：安装或打开内置市场
			client.installBuiltInApp("com.anzhuoshangdian.market", EngineConfig.DEFAULT_BUILT_IN_FILE_NAME, null, null,
					getAdType(), true);
			break;
		case 10009:
			dismiss();
			break;
		case 10010:
			// 预下载广告被点击
			PreDownloadData pre = (PreDownloadData) msg.obj;
			if (pre != null)
				client.requestDownload(pre.getUrl(), pre.getAdInfo() == null ? "" : pre.getAdInfo());
			break;
		case 10011:
			client.requestDownload(data.getString("url"), data.getString("adInfo"));
			break;
		case 10012:
			reportLoadTime(Uri.parse(data.getString("url")).getQuery() + "&evt=9", data.getString("adInfo"));
			break;
		case 10013:
			// 横幅弹出的更多游戏显示时(1)暂停刷新，关闭后(0)恢复
			if (this instanceof BannerAd)
				((BannerAd) this).setHidden(((Integer) msg.obj) == 1);
			break;
		case 10014:
			client.requestAdList();
			break;
		case 10015:
			installDownloaded((String) msg.obj);
			break;
		case 10016:
			reportLoadTime(data.getString("url"), data.getString("adInfo"));
			break;
		case 10017:
			onPageLoaded(data.getString("adInfo"));
			break;
		case 10019:
			if (this instanceof OfferWallAd)
				((OfferWallAd) this).fetchTasks(data.getString("adInfo"), data.getString("callback"),
						(StringListener) msg.obj);
			break;
		}
	}

	/**
	 * Opens the installer for a downloaded app of the given package.
	 */
	private void installDownloaded(String packageName) {
		if (downloadedApps == null)
			return;
		for (DownloadedAppInfo app : downloadedApps) {
			if (TextUtils.equals(packageName, app.getPackageName())) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(AdUtils.getDownloadDir(), app.getFileName())),
						EngineConfig.CONTENT_TYPE_APK);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(i);
				return;
			}
		}
	}

	public abstract void onAdReceived();

	public abstract void onError(PBException e);

	/** Builds the ad's view from a response; runs on the main thread. */
	protected abstract void handleResponse(AdResponse response);

	/** The ad's page has loaded; adInfo is the ad's "ad" query. */
	protected abstract void onPageLoaded(String adInfo);

	protected abstract int getAdType();

	/** Hides or detaches the ad (close). */
	public abstract void dismiss();
}
