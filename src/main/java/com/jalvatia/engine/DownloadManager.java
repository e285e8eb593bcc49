/*
 * Queues and runs APK downloads for ad clicks and background pre-downloads, then opens the
 * installer for the results. download() parses the URL fragment and stops early when the app is
 * installed or the APK is already on disk; otherwise it places a DownloadRequest in requestQueue.
 * All later state changes, such as start, progress, finish, error, cancel and preemption, run as
 * DownloadHandler messages that share this object's fields. initialize() must run before
 * download() does anything, since it creates the executor, registers the receiver, marks stored
 * jobs interrupted and starts the AsyncDBQuery thread. Network callbacks update networkAvailable
 * and networkType, which gate starting downloads.
 */
package com.jalvatia.engine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvatia.connectivity.ConnectivityListener;
import com.jalvatia.connectivity.NetworkMonitor;
import com.jalvatia.database.AdInfoParser;
import com.jalvatia.database.DownloadCompleteDao;
import com.jalvatia.database.DownloadDao;
import com.jalvatia.database.DownloadDetailDao;
import com.jalvatia.text.NotificationText;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.util.UrlParams;

import app.notification.NotificationBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理器。
 * 加入下载请求管理、下载执行、下载状态回调管理和执行安装。
 * 支持的下载方式：用户点击、后台预下载
 * 下载请求排队：可根据请求的优先级抢占当前请求，并且对重复请求有单独的处理
 * 下载执行上报下载请求状态
 * 下载回调上报通知主线程更新UI
 * 网络变化处理
 * 下载完成后安装应用。
 */
public class DownloadManager implements ConnectivityListener {

    /**
     * Filled from a WebView's settings by the first constructor call and kept for every later
     * instance.
     */
    public static String userAgent;		// UserAgent

	static final String TAG = "CoCoAdSDK-DownloadManager";

	private static DownloadManager instance;

	/**
	 * Capacity given to requestQueue; when addRequest fails, download() falls back to
	 * removeLowPriorityDuplicate or rejects with 2208.
	 */
	private static int queueCapacity = 5;		// 下载请求队列长度
	private static int retryDelayMs = 5 * 1000;	// 重试延时
	private static int threadPoolSize = 4;			// 下载线程池大小
	/**
	 * For error codes without their own case in handleError, the request stays queued until
	 * getAttemptCount reaches this value.
	 */
	private static int maxRetryCount = 10;
	
	Context context;						                    // app context
	NotificationManager notificationManager;	    // 通知管理器
	PackageManager packageManager;			            // 包管理器
	/**
	 * Filled by queryPendingFromDb and drained into requestQueue by the WHAT_PENDING_JOBS_IN_DB
	 * handler; both sides lock on this list.
	 */
	ArrayList<DownloadRequest> pendingRequests = new ArrayList<DownloadRequest>();	// 待下载请求池
	RequestQueue requestQueue;									                // 下载请求队列
	/**
	 * Set when WHAT_NEW_DOWNLOAD starts a request and nulled on finish, cancel completion or
	 * handleError; a new request starts only while it is null.
	 */
	DownloadRequest currentRequest;									            // 当前下载请求
	NotificationBuilder currentNotification;						        // 通知栏
	Handler callbackHandler;	
	/**
	 * Starts false, so WHAT_NEW_DOWNLOAD does nothing until onNetworkStatusChanged reports a
	 * connected status.
	 */
	boolean networkAvailable;				            // 网络是否可用标示
	int networkType;						                // 网络类型
	NetworkMonitor connectivityMonitor; 	        // 网络监听器
	StatusListener statusListener;			          // 下载回调
	
	// default messages
	static final int WHAT_DOWNLOAD_BEGIN = 0;
	static final int WHAT_DOWNLOAD_UPDATE = 1;
	static final int WHAT_UNFINISHED_DOWNLOAD = 2;
	static final int WHAT_DOWNLOAD_FINISH = 3;
	static final int WHAT_ERROR = 4;
	static final int WHAT_PENDING_JOBS_IN_DB = 5;
	static final int WHAT_NEW_DOWNLOAD = 6;
	/**
	 * Posted by preemptOrReject when a newly queued request should displace a running LOW priority
	 * one.
	 */
	static final int WHAT_PREEMPTIVE_DOWNLOAD_REQ = 7;	// 抢占请求
	static final int WHAT_DOWNLOAD_CANCEL_COMPLETED = 8;
	static final int MSG_REPORT = 9;
	static final int MSG_HANDLE_PREDOWNLOADS = 10;
	
	private Handler handler;
	private BroadcastReceiver receiver;
	private boolean initialized;
	
	// 查询待下载请求的线程
	Thread queryThread;
	/**
	 * Run on queryThread by startDbQuery; queryThread is only reset by the WHAT_PENDING_JOBS_IN_DB
	 * handler, so startDbQuery keeps at most one such thread alive.
	 */
	private Runnable dbQueryRunnable;
	
	private ExecutorService executor;
	
	// 构造函数
	private DownloadManager(Context context, Handler callbackHandler) {
		Logger.debug(TAG, "Construct DownloadManager");

		// The handler is bound to the looper of the thread running this constructor, and all
		// handler messages run there.
		handler = new DownloadHandler(this);
		receiver = new DownloadReceiver(this);
		dbQueryRunnable = new DownloadCheckTask(this);

		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		packageManager = context.getPackageManager();
		
		// Requests also receive executor, which only initialize() creates; download() returns
		// before that point while not initialized.
		requestQueue = new RequestQueue(queueCapacity, new RequestComparator());
		requestQueue.clear();
		pendingRequests.clear();
		
		this.callbackHandler = callbackHandler;
		
		connectivityMonitor = NetworkMonitor.getInstance(context);
		connectivityMonitor.addListener(this);

		if (userAgent == null) {
			WebView wv = new WebView(context);		// 這個對象得到后沒有使用，沒有回收。
			userAgent = wv.getSettings().getUserAgentString();	// cannot be called from a non-UI thread
		}
	}
	
	/**
	 * Only the first call's context and callbackHandler are used; later calls return the existing
	 * instance and ignore their arguments.
	 */
	public static synchronized DownloadManager getInstance(Context context, Handler callbackHandler) {
		if (instance == null) {
			instance = new DownloadManager(context, callbackHandler);
		}
		
		return instance;
	}
	
	/**
	 * 初始化下载管理器。
	 */
	public void initialize() {
		Logger.debug(TAG, "initialize");
		// Repeated calls return at once, so the pool and receiver are created only once per
		// initialize/uninitialize pair.
		if (initialized) {
			return;
		}

		executor = Executors.newFixedThreadPool(threadPoolSize);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EngineConfig.ACTION_PRIORITY_LOW);
		intentFilter.addAction(EngineConfig.ACTION_INSTALL);
		context.registerReceiver(receiver, intentFilter);
		
		// With storage ready, every stored row is set to INTERRUPTED before the query thread
		// starts. Rows read by queryPendingFromDb afterwards are then not DOWNLOADING and come
		// back as LOW priority.
		if (AdUtils.isExternalStorageReady()) {
			// 如果外存卡可用，则将数据库中所有任务的状态设置为中断
			DownloadDao downloadDao = new DownloadDao();
			ContentValues values = new ContentValues();
			values.put("download_status", DownloadStatus.INTERRUPTED);
			downloadDao.update(values, null, null);
		}

		startDbQuery();
		
		deleteExpiredPreDownloads();
		// after a service restart the monitor's listeners were cleared
		connectivityMonitor.addListener(this);

		initialized = true;
	}
	// 启动查询下载请求任务
	private void startDbQuery() {
		// Does nothing while a previous query thread is still referenced.
		if (queryThread == null) {
			queryThread = new Thread(dbQueryRunnable, "AsyncDBQuery");
			queryThread.start();
		}
	}
	
	private void deleteExpiredPreDownloads() {
		Logger.debug(TAG, "delete expire predown data.");
		AdInfoParser parser = new AdInfoParser();
		parser.deleteExpired();
	}

	/**
	 * Unregister the receiver.
	 */
	public void uninitialize() {
		Logger.debug(TAG, "unInitialize");
		if (!initialized) {
			return;
		}
		
		// shutdown stops new tasks from being accepted; nulling the field means a later
		// initialize() builds a fresh pool.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		
		context.unregisterReceiver(receiver);	// 解注冊
		initialized = false;
	}
	
	/**
	 * 下载流程，包括检查URL参数，检查是否已经安装，检查是否已经下载，加入队列 ，发起下载
	 * @param downloadUrl
	 * @param adInfo
	 * @param isPredown
	 *          是否为预下载
	 */
	public void download(String downloadUrl, String adInfo, boolean isPredown) {
		// Before initialize() the click is only reported with event 2200 and dropped.
		if (!initialized) {
			reportEvent(downloadUrl, adInfo, 2200);
			return;
		}
		
		String url, fragment = null;
		// The text before '#' is the download address and the fragment carries the parameters. For
		// example 'x/a.apk#pkg=p&dlappv=12' gives url 'x/a.apk' and a fragment parsed for pkg and
		// dlappv. Without '#', fragment stays null and the call is rejected with 2201.
		if (downloadUrl.indexOf("#") == -1) {
			url = downloadUrl;
		} else {
			url = downloadUrl.substring(0, downloadUrl.indexOf("#"));
			Uri uri = Uri.parse(downloadUrl);	// String convert to Uri
			fragment = uri.getFragment();
		}
		Logger.debug(TAG, "downloaUrl:" + downloadUrl + ", adInfo:" + adInfo
			+ ", fragment:" + (fragment == null ? "null" : fragment) + 
			", url:" + (url == null ? "null" : url));
		if (url == null || fragment == null) {
			Logger.error(TAG, "Invalid parameters");
			reportEvent(downloadUrl, adInfo, 2201);
			return;
		}
		Map<String, String> params = UrlParams.parseQuery(fragment);	// 得到参数值
		String packageName = params.get("pkg");
		String appVersionCodeStr = params.get("dlappv");
		Logger.debug(TAG, "packageName:" + packageName + ", appVerCode:" + appVersionCodeStr);

		int appVerCode;
		try {
			// A missing or non-numeric dlappv becomes Integer.MIN_VALUE, so any installed or
			// downloaded version passes the versionCode >= checks that follow.
			appVerCode = Integer.parseInt(appVersionCodeStr);
		} catch (NumberFormatException e) {
			appVerCode = Integer.MIN_VALUE;
		}

		if (isInstalledAtVersion(packageName, appVerCode)) {	// 已经安装
			reportEvent(downloadUrl, adInfo, 2202);
			return;
		}

		// An APK already on disk at a high enough version is not fetched again. Its stored adInfo
		// is replaced and the installer opens for the file named by the URL's last path segment,
		// if that name stays inside the download directory.
		if (isApkDownloaded(packageName, downloadUrl, appVerCode)) {
			Logger.debug(TAG, "App downloaded, try to install it");
			reportEvent(downloadUrl, adInfo, 2203);
			
			// 更新adInfo
			DownloadCompleteDao dao = new DownloadCompleteDao();
			dao.updateAdInfo(packageName, adInfo);
			
			String fileName = Uri.decode(Uri.parse(downloadUrl).getLastPathSegment());
			String filePath = getDownloadPath(fileName);
			if (filePath != null) {
				installApk(filePath);
			}
		} else {
			// Pre-downloads become LOW priority and clicks HIGH. Each request records whether
			// Wi-Fi was connected at creation, which WHAT_NEW_DOWNLOAD uses to decide whether to
			// drop it.
			DownloadRequest request = new DownloadRequest(context, Uri
					.parse(url), handler, executor,
					isPredown ? Priority.LOW : Priority.HIGH, adInfo,
					packageName, appVersionCodeStr, 
					connectivityMonitor.isWifiConnected(), isPredown);
			// 没有网络则用Toast提醒下载已加入队列
			if (!networkAvailable) {
				Toast.makeText(context, NotificationText.queuedText,
						Toast.LENGTH_SHORT).show();
			}

			// 放入下载请求队列
			if (currentRequest == null) {	// 当前没有下载请求
				if (requestQueue.addRequest(request)) {
					handler.obtainMessage(WHAT_NEW_DOWNLOAD, RequestType.TYPE_USERCLICK.ordinal(), 0).sendToTarget();
				} else {	// 入队失败，队列应已满
					reportEvent(downloadUrl, adInfo, 2207);
				}
			} else if (currentRequest.getUri().equals(request.getUri())) {	// current被重复了
				Logger.debug(TAG, "Found dup request");
				updateAdInfo(downloadUrl, adInfo);
				if (isPredown) {
					// 如果重复请求来自预下载任务，则直接忽略。
					return;
				}
				
				Toast.makeText(context, NotificationText.inProgressText, Toast.LENGTH_SHORT).show();
				if (currentNotification != null) {
					notificationManager.notify(currentRequest.getRequestId(),
						currentNotification.build());
					currentRequest.setPriority(Priority.HIGH);
				}
				reportEvent(downloadUrl, adInfo, 2204);
			} else {
				// Another download is running: once the new request is queued, preemptOrReject
				// decides about the running one. If the queue is full and
				// removeLowPriorityDuplicate returns an earlier request, that request is raised to
				// HIGH and re-added in place of the new object; otherwise 2208 is reported.
				if (requestQueue.addRequest(request)) {
					preemptOrReject(downloadUrl, adInfo);
				} else {	// 队列满
					DownloadRequest oldRequest;
					if ((oldRequest = requestQueue.removeLowPriorityDuplicate(request)) != null) {
						oldRequest.setPriority(Priority.HIGH);
						if (requestQueue.addRequest(oldRequest)) {
							preemptOrReject(downloadUrl, adInfo);
						}
					} else {
						reportEvent(downloadUrl, adInfo, 2208);
						Toast.makeText(context, NotificationText.queueFullText, 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	}

	/**
	 * Rows are matched by the decoded last path segment, the same name isApkDownloaded uses; for
	 * example 'it's.apk' becomes 'it''s.apk' in the clause.
	 */
	private void updateAdInfo(String downloadUrl, String adInfo) {
		String fileName = Uri.decode(Uri.parse(downloadUrl).getLastPathSegment());
		DownloadDao dao = new DownloadDao();
		ContentValues values = new ContentValues();
		values.put("adInfo", adInfo);
		// 转义单引号，防止文件名破坏SQL语句
		String escapedFileName = fileName == null ? null : fileName.replace("'", "''");
		dao.update(values, "file_name='" + escapedFileName +"'", null);
	}
	
	/**
	 * Starts a new plain thread on each call rather than using executor.
	 */
	public void fetchPreDownloadListAsync(final String pid, final String appVersion) {
		new Thread(new PreDownloadListTask(this, pid, appVersion)).start();
	}
	
	private void preemptOrReject(String downloadUrl, String adInfo) {
		Logger.debug(TAG, "CurrentRequest PRI:" + currentRequest.getPriority());
		// Only a running LOW priority request is preempted. A running HIGH one keeps going, the
		// new request stays in the queue, and 2208 is reported with the queue-full toast.
		if (currentRequest.getPriority() == Priority.LOW) {
			handler.sendEmptyMessage(WHAT_PREEMPTIVE_DOWNLOAD_REQ);
		} else {
			reportEvent(downloadUrl, adInfo, 2208);
			Toast.makeText(context, NotificationText.queueFullText, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 设置下载回调接口
	 * @param statusListener
	 */
	public void setStatusListener(StatusListener statusListener) {
		// Before initialize() the listener is not stored.
		if (!initialized) {
			return;
		}
		
		this.statusListener = statusListener;
	}
	
	/**
	 * 通过异步方式报告上报
	 * @param action
	 * @param error
	 */
	void reportRequestStatus(int action, int error) {
		// Builds the report from currentRequest, so it must be called while one is set; the string
		// goes out through MSG_REPORT on the handler thread.
		String reportData = UrlBuilder.buildDownloadUrl(currentRequest, action, error);
		Logger.debug(TAG, "reportData:" + reportData);
		handler.obtainMessage(MSG_REPORT, reportData).sendToTarget();
	}

	/**
	 * 通过异步方式上报事件
	 * @param downloadUrl
	 * @param adInfo
	 * @param eventId
	 */
	public void reportEvent(String downloadUrl, String adInfo, int eventId) {
		// Event reports always use ACTION_ERROR, with eventId carrying the specific code, for
		// example 2202 when the app is already installed at the requested version.
		String reportData = UrlBuilder.buildClickUrl(downloadUrl, adInfo,
				ReportCode.ACTION_ERROR, eventId);
		Logger.debug(TAG, "reportData:" + reportData);
		handler.obtainMessage(MSG_REPORT, reportData).sendToTarget();
	}
	
	/**
	 * 根据错误实行对应动作
	 * @param errorCode
	 */
	void handleError(int errorCode) {
		Logger.debug(TAG, "errorCode:" + errorCode);
		// These codes remove the current request from the queue and show a toast, except 2109,
		// which keeps it queued and deletes its DownloadDetailDao rows by download id. Any other
		// code keeps it for retry until getAttemptCount reaches maxRetryCount (10).
		switch (errorCode) {
		case 2102: {
			requestQueue.remove();	// remove current request
			Toast.makeText(context, NotificationText.alreadyFinishedText, Toast.LENGTH_SHORT).show();
		}
		break;
		case 2107: {
			requestQueue.remove();	// remove current request
			Toast.makeText(context, NotificationText.clientErrorText, Toast.LENGTH_SHORT).show();
		}
		break;
		case 2109: {
			new DownloadDetailDao().deleteByDownloadId(currentRequest.getDownloadTableId());
		}
		break;
		case 2110: {
			requestQueue.remove();	// 將當前請求移除
			Toast.makeText(context, NotificationText.noStorageText, Toast.LENGTH_SHORT).show();
		}
		break;
		case 2205: {
			requestQueue.remove();	// 將當前請求移除
			Toast.makeText(context, NotificationText.appInstalledText, Toast.LENGTH_SHORT).show();
		}
		break;
		default: {
			// 重试次数达到上限则移除当前请求
			if (currentRequest.getAttemptCount() >= maxRetryCount) {
				requestQueue.remove();
			}
		}
		break;
		}
		
		// Each path ends the same way: the attempt count is reset after the check above and
		// currentRequest is freed. WHAT_NEW_DOWNLOAD is posted after retryDelayMs (5000 ms), so a
		// request that was kept is retried once the delay has passed.
		currentRequest.resetAttempts();
		currentRequest = null;
		dumpQueue();
		handler.sendEmptyMessageDelayed(WHAT_NEW_DOWNLOAD, retryDelayMs);
	}
	
	final void dumpQueue() {
		Iterator<DownloadRequest> iter = requestQueue.iterator();
		Logger.debug(TAG, "Queue Size:" + requestQueue.size());
		Logger.debug(TAG, "=============DUMP QUEUE BEGIN==============");
		while (iter.hasNext()) {
			Logger.debug(TAG, iter.next().toString());
		}
		Logger.debug(TAG, "=============DUMP QUEUE END================");
	}
	
	// 安装APK
	void installApk(String path) {
		// Opens the system installer through ACTION_VIEW with the APK MIME type; NEW_TASK is
		// required to start an activity from a context that is not an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), EngineConfig.CONTENT_TYPE_APK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Returns true when the installed versionCode is at least version and marks the package
	 * installed as a side effect; a missing package returns false.
	 */
	private boolean isInstalledAtVersion(String packageName, int version) {
		try {
			PackageInfo installedAppPkgInfo = null;
			Logger.debug(TAG, "Before query packageName:" + packageName);
			installedAppPkgInfo = packageManager.getPackageInfo(packageName, 0);
			Logger.debug(TAG, "installedAppPkgInfo:" + (installedAppPkgInfo == null ? "" : installedAppPkgInfo));
			if (installedAppPkgInfo != null 
					&& installedAppPkgInfo.versionCode >= version) {
				AdUtils.markInstalled(context, installedAppPkgInfo.packageName);
				return true;
			} else {
				return false;
			}
		} catch (NameNotFoundException e) {
			Logger.debug(TAG, "Package:" + packageName + " not found.");
			return false;
		}
	}
	
	/**
	 * Same lookup without a version check; null means the package is not installed.
	 */
	final PackageInfo getInstalledPackageInfo(String packageName) {
		try {
			Logger.debug(TAG, "Before query packageName:" + packageName);
			return packageManager.getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			Logger.debug(TAG, "Package:" + packageName + " not found.");
			return null;
		}
	}
	/**
	 * The file must lie inside the download directory. Its archive is read when the download table
	 * has no row for the name, or else when the completion table holds a record for the package.
	 * The result is true only if the file parses with versionCode at least version.
	 */
	private boolean isApkDownloaded(String packageName, String dlurl, int version) {
		DownloadDao dao = new DownloadDao();
		String fName = Uri.decode(Uri.parse(dlurl).getLastPathSegment());
		String path = getDownloadPath(fName);
		if (path == null) {
			return false;
		}
		PackageInfo downloadedAppPkgInfo = null;
		Cursor c = dao.queryByFileName(fName);
		try {
			if (c != null && c.getCount() == 0) {
				File f = new File(path);
				if (f.exists()) {	// maybe downloaded and deleted
					downloadedAppPkgInfo = packageManager.getPackageArchiveInfo(
						path, 0);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (downloadedAppPkgInfo == null) {
			// 查下载历史记录表
			DownloadCompleteDao completeDao = new DownloadCompleteDao();
			if (completeDao.findByPackageName(packageName) != null) {
				File apkFile = new File(path);
				if (apkFile.exists()) {
					
					downloadedAppPkgInfo = packageManager.getPackageArchiveInfo(path, 0);
				}
			}
		}
		Logger.debug(TAG, "downloadedAppPkgInfo:" + (downloadedAppPkgInfo == null ? "" : downloadedAppPkgInfo));
		if (downloadedAppPkgInfo != null) {
			if (downloadedAppPkgInfo.versionCode >= version) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Rejects names whose canonical path is not strictly inside the download directory, returning
	 * the uncanonicalised path otherwise. '../x.apk' resolves to the parent and gives null. A name
	 * that lands in a sibling directory whose path merely starts with the same characters fails
	 * too, because the prefix includes the trailing separator. Resolution errors also give null.
	 */
	private static String getDownloadPath(String fileName) {
		String path = AdUtils.getDownloadDir() + File.separator + fileName;
		try {
			String basePath = new File(String.valueOf(AdUtils.getDownloadDir())).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			if (!filePath.startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	/**
	 * Reads the package name directly from the APK file; null if the archive cannot be parsed.
	 */
	final String getApkPackageName(String filepath) {
		PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(filepath, 0);
		if (pkgInfo == null) {
			return null;
		}
		
		return pkgInfo.packageName;
	}
	
	/**
	 * 查询待下载请求
	 */
	final void queryPendingFromDb() {
		// Turns every stored row into a pending request. Rows still DOWNLOADING get HIGH priority
		// and all others LOW, and an adInfo containing '&pred=1' marks a pre-download.
		Logger.debug(TAG, "queryPendingRequestFromDB.");
		DownloadDao dao = new DownloadDao();
		List<DownloadRecord> records = dao.queryAll();
		DownloadRecord record;
		
		// The message is posted even with no rows because the handler clears queryThread on it.
		if (records == null) {
			handler.sendEmptyMessage(WHAT_PENDING_JOBS_IN_DB);
			return;
		}
		
		synchronized (pendingRequests) {
			Iterator<DownloadRecord> it = records.iterator();
			DownloadRequest request = null;
			boolean downloading = false;
			boolean isPredown = false;
			while (it.hasNext()) {
				record = it.next();
				downloading = (DownloadStatus.DOWNLOADING == record.download_status);
				String adInfo = record.adInfo;
				if (adInfo != null && adInfo.contains("&pred=1")) {	// adInfo中包含此参数，说明此下载任务为预下载任务
					isPredown = true;
				} else {
					isPredown = false;
				}
				request = new DownloadRequest(context, Uri.parse(record.url),
						handler, executor, downloading ? Priority.HIGH : Priority.LOW, 
								record.id, (int) record.total_size, 
								record.adInfo, (int) record.download_status, 
								record.pkg_name, record.version, true, isPredown);
				pendingRequests.add(request);
			}
		}
		handler.sendEmptyMessage(WHAT_PENDING_JOBS_IN_DB);
	}
	
	/**
	 * Hands the pre-download list to the handler thread, where MSG_HANDLE_PREDOWNLOADS acts on it
	 * only over Wi-Fi.
	 */
	final void queryPreDownloads() {
		AdInfoParser parser = new AdInfoParser();
		List<PreDownloadData> preDownloads = parser.getPreDownloadList();
		handler.obtainMessage(MSG_HANDLE_PREDOWNLOADS, preDownloads).sendToTarget();
	}
	
	/**
	 * Reads the file as the decimal millisecond time written by writeDownloadDate and returns true
	 * when it falls on the current calendar day in the default time zone. An empty or missing
	 * file, or text that is not a number, gives false.
	 */
	final boolean isPreDownloadedToday(String path) {
		FileInputStream fis = null;
		boolean result;
		try {
			fis = new FileInputStream(path);
			int len = fis.available();
			if (len == 0) {
				return false;
			}
			byte[] buf = new byte[len];
			fis.read(buf);
			String preDownloadTime = new String(buf);
			
			long preDownloadLong = Long.parseLong(preDownloadTime);
			Date preDownloadDate = new Date(preDownloadLong);
			Date currentDate = new Date(System.currentTimeMillis());
			if (preDownloadDate.getYear() == currentDate.getYear() 
					&& preDownloadDate.getMonth() == currentDate.getMonth()
					&& preDownloadDate.getDate() == currentDate.getDate()) {
				result = true;
			} else {
				result = false;
			}
		} catch (FileNotFoundException e) {
			result = false;
			Logger.debug(TAG, "file not found.");
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
			Logger.debug(TAG, "read file exception.");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e2) {
					// ignore
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Overwrites the file with the current time in milliseconds as decimal text, the format
	 * isPreDownloadedToday parses; failures are only logged.
	 */
	final void writeDownloadDate(String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] buf = (System.currentTimeMillis() + "").getBytes();

			fos.write(buf);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "File not found");
		} catch (IOException e) {
			Logger.debug(TAG, "IOException");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * 当网络状态变化时，回调该函数。
	 */
	@Override
	public void onNetworkStatusChanged(int networkType, int status) {
		Logger.debug(TAG, "onConnectivityChanged, networkType:" + networkType
				+ ", status:" + status);

		// Any status other than STATUS_CONNECTED counts as unavailable, whatever the network type.
		networkAvailable = (status == NetworkState.STATUS_CONNECTED);	// 只考虑是否连接
		this.networkType = networkType;
		
		Logger.debug(TAG, "mIsNetworkAvailable:" + networkAvailable
			+ ", mCurrentRequest:" + currentRequest);
		// Stored jobs are reloaded only on a Wi-Fi connection while no request is running. No
		// WHAT_NEW_DOWNLOAD is posted here, so requests already queued wait for a later message.
		if (networkAvailable) {	// 如果网络可用
			if (currentRequest == null) {
				synchronized (pendingRequests) {
					if (networkType == NetworkState.TYPE_WIFI) {	// 只有WIFI才重新查询待下载请求
						startDbQuery();
					}
				}
			}
		}

	}

}
