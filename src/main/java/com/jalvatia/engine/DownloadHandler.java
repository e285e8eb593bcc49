/*
 * Runs the download state machine on this handler's thread: each message posted to it reads or
 * rewrites the fields it shares with DownloadManager (currentRequest, currentNotification,
 * requestQueue, pendingRequests, queryThread). A request moves from begin through updates to
 * finish, error or cancellation. Cancel completion always posts WHAT_NEW_DOWNLOAD and finish posts
 * it when the queue still holds a request. Errors reach it through handleError after a delay, so
 * the next queued request is started. Status reports come back here as MSG_REPORT and are
 * forwarded to the caller's callbackHandler.
 */
package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalvatia.data.CacheRecord;
import com.jalvatia.database.AdInfoParser;
import com.jalvatia.database.DownloadCompleteDao;
import com.jalvatia.database.DownloadDao;
import com.jalvatia.util.Logger;

import app.notification.NotificationBuilder;

import java.util.List;

/**
 * 该类处理下载管理器所关注的消息。
 *
 */
class DownloadHandler extends Handler {

	/**
	 * The manager whose package-private fields every case reads and rewrites; the handler holds no
	 * state of its own.
	 */
	final DownloadManager downloadManager;
	
	DownloadHandler(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Logger.debug(DownloadManager.TAG, "handleMessage, what:" + msg.what);
		
		switch (msg.what) {
		// Begin: the builder in msg.obj becomes the current notification and the start is
		// reported. The notification is shown only for a request already DOWNLOADING that is not a
		// pre-download.
		case DownloadManager.WHAT_DOWNLOAD_BEGIN: {
			downloadManager.currentNotification = (NotificationBuilder) msg.obj;

			downloadManager.reportRequestStatus(ReportCode.ACTION_BEGIN, -1);

			if (downloadManager.currentRequest.getDownloadStatus() == DownloadStatus.DOWNLOADING
					&& !downloadManager.currentRequest.isPreDownload()) {
				downloadManager.notificationManager.notify(
						downloadManager.currentRequest.getRequestId(),
						downloadManager.currentNotification.build());
			}
		}
			break;
		case DownloadManager.WHAT_DOWNLOAD_UPDATE: {
			downloadManager.currentNotification = (NotificationBuilder) msg.obj;

			// Any status other than DOWNLOADING or INTERRUPTED reports ACTION_UPDATE; those two
			// report ACTION_PROGRESS.
			if (downloadManager.currentRequest.getDownloadStatus() != DownloadStatus.DOWNLOADING
					&& downloadManager.currentRequest.getDownloadStatus() != DownloadStatus.INTERRUPTED) {
				downloadManager.reportRequestStatus(ReportCode.ACTION_UPDATE, -1);
			} else {
				downloadManager.reportRequestStatus(ReportCode.ACTION_PROGRESS, -1);
			}

			if (downloadManager.statusListener != null) {
				downloadManager.statusListener.onDownloadUpdated();
			}

			// Only HIGH priority requests refresh the notification bar; LOW ones update reports
			// and listeners without it.
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(
						downloadManager.currentRequest.getRequestId(),
						downloadManager.currentNotification.build());
			}
		}
			break;
		// Refreshes the stored notification only, with no report or listener call.
		case DownloadManager.WHAT_UNFINISHED_DOWNLOAD: {
			downloadManager.currentNotification = (NotificationBuilder) msg.obj;
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(
						downloadManager.currentRequest.getRequestId(),
						downloadManager.currentNotification.build());
			}
		}
			break;
		case DownloadManager.WHAT_PREEMPTIVE_DOWNLOAD_REQ: {
			Logger.debug(DownloadManager.TAG,
					"We receive a high PRI request, cancel the on-going one.");
			// Only asks the running request to stop; currentRequest stays set until
			// WHAT_DOWNLOAD_CANCEL_COMPLETED is handled, so WHAT_NEW_DOWNLOAD cannot start another
			// request in between.
			downloadManager.currentRequest.cancel();
		}
			break;
		case DownloadManager.WHAT_DOWNLOAD_CANCEL_COMPLETED: {
			Logger.debug(DownloadManager.TAG, "Cancel complete.");
			// The cancel is reported before currentRequest is nulled because reportRequestStatus
			// builds its report from currentRequest. The cancelled request is not polled from the
			// queue here, so the WHAT_NEW_DOWNLOAD that follows can pick it again.
			downloadManager.reportRequestStatus(ReportCode.ACTION_CANCEL, -1);
			downloadManager.currentRequest.resetAttempts();
			downloadManager.currentRequest = null;
			sendEmptyMessage(DownloadManager.WHAT_NEW_DOWNLOAD);
		}
			break;
		case DownloadManager.WHAT_DOWNLOAD_FINISH: {
			Logger.debug(DownloadManager.TAG, "MSG_DOWNLOAD_FINISH");
			downloadManager.currentNotification = (NotificationBuilder) msg.obj;

			// Pre-downloads are only stored, while user downloads open the installer straight
			// away.
			if (!downloadManager.currentRequest.isPreDownload()) {
			  // 先安装
        downloadManager.installApk(downloadManager.currentRequest.getFullPath());
			}
			// 更新包名
			String packageName = downloadManager.getApkPackageName(downloadManager.currentRequest.getFullPath());
			// The package name is read from the downloaded archive and is null if it cannot be
			// parsed; that value goes into the download row, the completion record and the request
			// alike.
			DownloadDao dao = new DownloadDao();
			dao.updatePackageName(downloadManager.currentRequest.getDownloadTableId(), packageName);
			
			if (downloadManager.currentRequest.isPreDownload()) {
			  AdInfoParser parser = new AdInfoParser();
			  parser.markApkCached(downloadManager.currentRequest.getAdInfo());
			}
			// 记录下载完成的应用
			CacheRecord record = new CacheRecord();
			// The completion record is what lets a later download of the same package be found
			// through DownloadCompleteDao and installed without downloading again.
			record.packageName = packageName;
			record.fileName = downloadManager.currentRequest.getFileName();
			record.adInfo = downloadManager.currentRequest.getAdInfo();
			new DownloadCompleteDao().insert(record);
			
			// Set before the finish report and the listener call, which both run while
			// currentRequest still points at this request.
			downloadManager.currentRequest.setPkgName(packageName);
			// 上报结束
			downloadManager.reportRequestStatus(ReportCode.ACTION_FINISH, -1);
			if (downloadManager.statusListener != null) {
				downloadManager.statusListener.onDownloadFinished();
			}
			
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(
						downloadManager.currentRequest.getRequestId(),
						downloadManager.currentNotification.build());
			}
			downloadManager.currentNotification = null;
			
			// The finished request is polled from the queue before currentRequest is nulled.
			// Unlike the cancel path, WHAT_NEW_DOWNLOAD is posted only when another request is
			// waiting.
			downloadManager.requestQueue.pollRequest();
			downloadManager.currentRequest.resetAttempts();
			downloadManager.currentRequest = null;
			
			// 如果队列中还有任务，则继续下载。
			DownloadRequest queuedRequest = downloadManager
					.requestQueue.peek();
			if (queuedRequest != null) {
				sendEmptyMessage(DownloadManager.WHAT_NEW_DOWNLOAD);
			}
		}
			break;
		case DownloadManager.WHAT_ERROR: {
			Logger.warn(DownloadManager.TAG,
					"Error happens while downloading, errorCode:" + msg.arg1);
			// remove notification
			if (downloadManager.currentRequest != null) {
				// Both calls use currentRequest, so they run only when one is set; the error code
				// from arg1 is reported.
				downloadManager.notificationManager
						.cancel(downloadManager.currentRequest.getRequestId());
				downloadManager.reportRequestStatus(ReportCode.ACTION_ERROR, msg.arg1);
			}
			
			// handleError then removes the request from the queue or keeps it, depending on the
			// error code. It also clears currentRequest and posts WHAT_NEW_DOWNLOAD after the
			// retry delay.
			if (downloadManager.statusListener != null) {
				downloadManager.statusListener.onDownloadFailed();
			}
			// 后续处理，重试或失败
			downloadManager.handleError(msg.arg1);
		}
			break;
		case DownloadManager.WHAT_PENDING_JOBS_IN_DB: {
			// Clearing queryThread lets startDbQuery launch a new query thread on a later network
			// change.
			downloadManager.queryThread = null;
			// Locked because queryPendingFromDb fills pendingRequests under the same lock; the
			// requests are moved into the queue and the pool emptied in one step.
			synchronized (downloadManager.pendingRequests) {
				if (!downloadManager.pendingRequests.isEmpty()) {
					Logger.debug(DownloadManager.TAG,
							"There are "
									+ downloadManager.pendingRequests.size()
									+ " pending download job found in DB.");

					downloadManager.requestQueue
							.addAll(downloadManager.pendingRequests);
					downloadManager.dumpQueue();
					downloadManager.pendingRequests.clear();
					sendEmptyMessage(DownloadManager.WHAT_NEW_DOWNLOAD);
				} else {
					Logger.debug(DownloadManager.TAG,
							"No pending download request in DB.");
				}
			}
		}
			break;
		case DownloadManager.WHAT_NEW_DOWNLOAD: {
			Logger.debug(DownloadManager.TAG, "New download request.");
			// A request starts only when none is running and the network is up. Otherwise the
			// message is logged and dropped until a later finish, cancel, error or DB load posts
			// it again.
			if (downloadManager.currentRequest == null
					&& downloadManager.networkAvailable) {	// 如果没有正在执行的下载请求
				downloadManager.dumpQueue();

				// handle some special cases and then start download
				DownloadRequest request;
				// Walks the queue head: a request whose network rule fails without Wi-Fi is
				// removed for good and the next head is checked, and the first that passes becomes
				// currentRequest and starts. Without Wi-Fi, a LOW request is dropped. A HIGH
				// request created off Wi-Fi that is already DOWNLOADING is kept. Any other HIGH
				// request created off Wi-Fi is dropped, and so is a HIGH one created on Wi-Fi.
				// With Wi-Fi every request passes.
				while ((request = downloadManager.requestQueue

						.peek()) != null) {
					if (request.getPriority() == Priority.LOW
							&& !downloadManager.connectivityMonitor.isWifiConnected()) {	// 预下载需要WIFI
						downloadManager.requestQueue.remove(request); // should be the
						// first one
						continue;
					} else if (request.getPriority() == Priority.HIGH
							&& !request.isDownloadFromWiFi()																									// 优先级高，但是非WIFI下载
							&& request.getDownloadStatus() != DownloadStatus.DOWNLOADING			// 非下载中
							&& !downloadManager.connectivityMonitor.isWifiConnected()
							) {
						downloadManager.requestQueue.remove(request); // should be the
						// first one
						continue;
					} else if (request.getPriority() == Priority.HIGH
							&& request.isDownloadFromWiFi()							// 优先级为高，但是WIFI下载
							&& !downloadManager.connectivityMonitor.isWifiConnected()
							) {
						downloadManager.requestQueue.remove(request);
						continue;
					}
					downloadManager.currentRequest = request;
					downloadManager.currentRequest.start();
					break;
				}
			} else {
				Logger.warn(DownloadManager.TAG, "mCurrentRequest:"
						+ downloadManager.currentRequest
						+ ", mIsNetworkAvailable:"
						+ downloadManager.networkAvailable);
			}
		}
			break;
		case DownloadManager.MSG_REPORT: {
			// Wraps the report string built by reportRequestStatus or reportEvent in a Bundle and
			// forwards it to callbackHandler with what set to 2.
			Bundle bundle = new Bundle();
			bundle.putString("url", (String) msg.obj);
			bundle.putString("sub_type", "DownloadList");
			bundle.putInt("client_version", EngineConfig.CLIENT_VERSION);
			Message reportMsg = Message.obtain(downloadManager.callbackHandler, 2);
			reportMsg.setData(bundle);
			reportMsg.sendToTarget();
		}
			break;
		case DownloadManager.MSG_HANDLE_PREDOWNLOADS:
			 // msg.obj is the list from queryPreDownloads; nothing happens unless the network is
			 // available and the last reported type is Wi-Fi.
			 if (msg.obj != null && msg.obj instanceof List<?>) {
				 if (downloadManager.networkAvailable && downloadManager.networkType == NetworkState.TYPE_WIFI) {
					 @SuppressWarnings("unchecked")
					 List<PreDownloadData> preDownloads = ((List<PreDownloadData>) msg.obj);
					 // Each entry queues its APK through download() as a LOW priority
					 // pre-download, with adInfo and extra joined by '&', and schedules its images
					 // separately. Either part is skipped when already cached.
					 for (PreDownloadData data : preDownloads) {
						 if (!data.isApkCached()) {	// 如果APK没有下載，則下載apk
							 Logger.debug(DownloadManager.TAG, "download predown apk.");
							 downloadManager.download(data.getUrl(), data.getAdInfo() + "&" + data.getExtra(), true);
						 }
						 if (!data.isResCached()) { // 如果資源文件沒有下載，則下載
							 Logger.debug(DownloadManager.TAG, "download predown res.");
							 PreDownloadManager.getInstance().schedule(data.getSortOrder(), data.getImages());
						 }
					 }
				 }
			 }
			 break;
		}
	}
	
  }
