/*
 * Runs a self-refreshing banner: each result or error cancels and reposts a hide task after
 * displayTime seconds and a reload task after refreshInterval seconds, and the reload task calls
 * loadAd again. A static counter shared by every instance makes the fifth load also ask the client
 * for the downloaded-app list. The sixth load resets the counter and may show an install banner
 * for one of those apps instead of a network ad. Some error codes fall back to an install banner
 * for a pre-download app. Both fallbacks pick apps round-robin with static indexes.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.ads.AdHost;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.response.AdResponse;
import com.jalvatia.request.AdRequestBase;
import com.jalvatia.report.ReportData;

import java.io.File;

/**
 * Banner that reloads every refreshInterval seconds and hides after displayTime seconds. Some
 * requests are replaced by a locally built install banner.
 */
public final class BannerAd extends BaseAd {

	static final String TAG = BannerAd.class.getName();
	
	/**
	 * RepeatLoadTask reads this and hidden; when repeats are off or hidden is true, it reposts
	 * itself instead of loading.
	 */
	boolean repeatEnabled = true;//是否允许重复请求广告
	boolean hidden = false;
	
	/**
	 * Static, so it is shared by all banners. onAdReceived sets it. onError clears it except for
	 * codes 1006–1009. The sixth-load cache path runs only while it is true.
	 */
	private static boolean cacheEnabled = false;
	
	/**
	 * In seconds; setRefreshInterval keeps it at 30 or more.
	 */
	int refreshInterval = 30;
	private int displayTime = 30;
	
	private HideTask hideTask = new HideTask(this);
	
	private RepeatLoadTask repeatTask = new RepeatLoadTask(this);
	
	/**
	 * Counts loadAd calls across all instances from 1 to 6, then drops back to 0 on the sixth.
	 */
	private static int requestCount = 0;
	
	/**
	 * Round-robin positions into downloadedApps and preDownloadApps; being static, they keep
	 * advancing across instances.
	 */
	private static int downloadedIndex = 0;
	private static int predownloadIndex = 0;

	public BannerAd(AdHost adhost, Activity activity, String adPosition, ViewGroup container){
		super(adhost,activity,adPosition,container);
	}
	
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	@Override
	public synchronized void loadAd(AdRequest request) {
		requestCount ++;
		// Calls 1–4 go straight to a normal load. Call 5 first requests the downloaded-app list,
		// but only when a client exists. Call 6 resets the count and may serve a cached install
		// banner instead.
		if(requestCount == 5 && client != null){
			Logger.debug(TAG, "begin get downloaded apps.");
			client.requestAdList();
		}else if(requestCount == 6){
			requestCount = 0;
			this.request = request;
			// Returns early only when the cache banner was built; otherwise it falls through to
			// the normal network load.
			if(AdUtils.canShowLocalAd(activity) && cacheEnabled){
				if(loadCacheAd()){
					clearDownloadedApps();
					return;
				}
			}
		}
		
		super.loadAd(request);
		
		// After each network load, refreshes the pre-download data that loadPreDownAd draws from.
		if(client != null){
			client.getPreDownloadList(getPublisherId(), getAppVersion());
			client.getPreDownloadReadyAds();
		}
	}
	@Override
	public void onAdReceived() {
		// Cancelling first keeps each of the two tasks pending at most once; the delays are
		// converted to milliseconds.
		cancelScheduledTasks();
		cacheEnabled = true;
		handler.postDelayed(hideTask, displayTime * 1000);
		handler.postDelayed(repeatTask, refreshInterval * 1000);
	}

	@Override
	public void onError(PBException ex) {
		cancelScheduledTasks();
		
		handler.postDelayed(hideTask, displayTime * 1000);
		handler.postDelayed(repeatTask, refreshInterval * 1000);
		
		if(container != null) {
			container.removeAllViews();
		}
		
		cacheEnabled = false;
		int error = ex.getErrorCode();
		// Code 2001 tries a pre-download banner with cacheEnabled still false, while 1006–1009 set
		// it true first; 2000 and other codes get no fallback. A successful fallback calls
		// onAdReceived, which reposts both tasks and sets cacheEnabled true again.
		if(error == 2001){
			loadPreDownAd();
		}else if(error != 2000){
			if(error == 1006 || error == 1007 || error == 1008 || error == 1009){
				cacheEnabled = true;
				loadPreDownAd();
			}
		}
		// Codes below 2000 are not reported, 2000 only increments clickCount, and larger codes
		// such as 2001 are reported as request errors.
		if(error < 2000){
			return;
		}else if(error != 2000){
			stats.reportError(AdRequestBase.EVENT_TYPE_REQUEST_ERROR, getAdType(), ex.getErrorCode(), ex.getErrorMsg());
		}else{
			clickCount++;
		}
	}

	@Override
	protected void handleResponse(AdResponse response) {
		if(activity == null){
			return;
		}
		bannerView = new BannerView(activity,1, handler);
		bannerView.loadAdData(response);
		bannerView.attachToGroup(container);
	}
	
	public void setRefreshInterval(int interval) {
		// Example: 10 becomes 30, while 45 stays 45. A value whose millisecond product overflows
		// int falls back to 30.
		refreshInterval = interval<30?30:interval;
		if((refreshInterval * 1000) < 0){
			refreshInterval = 30;
		}
	}
	
	public void setDisplayTime(int delay) {
		// Clamped to at least 30 seconds, like the refresh interval.
		displayTime = delay < 30 ? 30 : delay;
		if( (displayTime * 1000) < 0){
			displayTime /= 1000;
		}
	}
	
	@Override
	public void release(){
		super.release();
		if(bannerView != null){
			bannerView.destroy();
		}
		// Cancelling keeps a pending hide or reload from running on a released banner.
		cancelScheduledTasks();
	}
	
	public void setRepeatEnabled(boolean repeat) {
		this.repeatEnabled = repeat;
	}
	
	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}
	
	@Override
	protected void onPageLoaded(String adInfo) {
		Logger.debug(TAG, "onPageFinished");
		// Runs when the banner page finishes; startTime records the show time reported just after.
		adReady = true;
		handler.sendEmptyMessage(10004);
		handler.sendEmptyMessage(10005);
		startTime = System.currentTimeMillis();
		this.stats.reportShow(this.getAdType(), adInfo, null);
	}

	@Override
	protected int getAdType() {
		return AdRequestBase.ADTYPE_BANNER;
	}
	
	private void cancelScheduledTasks(){
		handler.removeCallbacks(repeatTask);
		handler.removeCallbacks(hideTask);
	}

	public void showInnerAd(int index){
		if(activity == null) {
			return;
		}
		// Checks for null before equals; only the exact string "1" lets the built-in image at
		// index be shown.
		if(this.innerAdEnabled!= null && this.innerAdEnabled.equals("1")){
			bannerView = new BannerView(activity, 3, handler);
			bannerView.showLocalImage(index);
			bannerView.attachToGroup(container);
			this.stats.reportDisplayEvent(this.getAdType(), AdRequestBase.EVENT_TYPE_CACHE_AD_DISPLAY, 2, index, ReportData.REPORT_TYPE_AD_SHOW);
		}else{
			Logger.warn(TAG, "Banner:inner ad is not allowed in config server.");
		}
	}
	public boolean loadCacheAd(){
		if(activity == null){
			return false;
		}
		if(downloadedApps == null || downloadedApps.size() == 0){
			Logger.debug(TAG, "Banner:get downloaded list is null or size = 0");
			return false;
		}else{
			int size = downloadedApps.size();
			// Example: with 3 apps and downloadedIndex 4, index is 1, and the next call uses 5 % 3
			// = 2.
			int index = downloadedIndex % size;
			downloadedIndex++;
			
			String pkgName = downloadedApps.get(index).getPackageName();
			// The path joins the external-storage root, EngineConfig.rootDir and the app's file
			// name.
			String apkPath  = Environment.getExternalStorageDirectory() + File.separator + EngineConfig.rootDir + 
					File.separator + downloadedApps.get(index).getFileName();
			bannerView = new BannerView(activity, 2, handler);
			try {
				String apkPackage = bannerView.buildInstallBanner(apkPath,pkgName, null);
				// A null package leaves the view unattached and unreported, yet the method still
				// returns true and restarts both timers; only an exception returns false.
				if( apkPackage != null){
					bannerView.attachToGroup(container);
					stats.report(AdRequestBase.EVENT_TYPE_CACHE_AD_DISPLAY, AdRequestBase.ADTYPE_BANNER, 4, pkgName, apkPackage);
				}
				handler.sendEmptyMessage(10005);
				onAdReceived();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	public boolean loadPreDownAd(){
		// Cleared up front, so every early return leaves the ad marked not ready.
		adReady = false;
		if(preDownloadApps == null || preDownloadApps.size() == 0){
			Logger.debug(TAG, "no predown ads.");
			return false;
		}else{
			if(activity == null){
				Logger.debug(TAG, "activity is null.");
				return false;
			}
			int size = preDownloadApps.size();
			// Same round-robin as loadCacheAd, with its own static index.
			int index = predownloadIndex % size;
			predownloadIndex++;
			PreDownloadData data = preDownloadApps.get(index);
			
			// Already-downloaded apps get view kind 2, the same kind loadCacheAd uses; the others
			// get 4.
			if(data.isDownloaded()){
				bannerView = new BannerView(activity, 2, handler);
			}else{
				bannerView = new BannerView(activity, 4, handler);
			}
			// The local file name is the URL's last path segment, so a URL ending in /dir/x.apk
			// maps to x.apk in the download directory.
			String apkPath = AdUtils.getDownloadDir() + File.separator + Uri.parse(data.getUrl()).getLastPathSegment();
			try {
				String apkPackage = bannerView.buildInstallBanner(apkPath, data.getPackageName(), data.getUrl());
				if( apkPackage != null){
					bannerView.attachToGroup(container);
					stats.reportEvent(getAdType(), AdRequestBase.EVENT_TYPE_DISPLAY_SUCCESS, data.getPackageName(), ReportData.REPORT_TYPE_AD_SHOW);

				}
				handler.sendEmptyMessage(10005);
				onAdReceived();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public void dismiss() {
		// Sets the container GONE. HideTask calls this displayTime seconds after each result or
		// error.
		if(container!= null){
			container.setVisibility(View.GONE);
		}
		// The message is sent even when there is no container to hide.
		handler.sendEmptyMessage(10006);
	}
}
