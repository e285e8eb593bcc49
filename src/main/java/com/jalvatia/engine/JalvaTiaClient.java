/*
 * Process-wide client that binds an app to the remote download service and passes its requests on.
 * Callers register connection objects: the first registration registers the stop/restart receiver
 * and binds, and removing the last one after the service has connected unbinds and discards the
 * singleton. Each public request builds a Message with a priority in arg1, this client's reply
 * messenger and a client_version bundle, then puts it in the priority queue instead of sending it
 * directly. Replies reach ServiceResponseHandler through clientMessenger, and deliverAppList and
 * deliverPreDownloadList hand the returned lists to the caller's Handler as what 1 and what 2.
 */
package com.jalvatia.engine;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.jalvatia.request.ParamUrlBuilder;
import com.jalvatia.text.NotificationText;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class JalvaTiaClient {

	/**
	 * 初始队列容量
	 */
	private static int INITIAL_QUEUE_CAPACITY = 5;

	/**
	 * Registered caller objects, compared with equals; the service stays bound while any remain.
	 */
	private ArrayList<Object> connections;
	private Handler callbackHandler;
	private static JalvaTiaClient instance;

	/**
	 * Ordered by MessagePriorityComparator; enqueue does not depend on serviceMessenger, so
	 * requests can be made before the service has connected.
	 */
	BlockingMessageQueue messageQueue;
	Context context;

	private Handler incomingHandler = new ServiceResponseHandler(JalvaTiaClient.this);
	/**
	 * Set as replyTo on every message built here, so the service's replies arrive at
	 * incomingHandler.
	 */
	private Messenger clientMessenger = new Messenger(incomingHandler);

	/**
	 * Static and null while unbound; the receiver and unregisterConnection clear it, and
	 * registerConnection binds only while it is null.
	 */
	static Messenger serviceMessenger = null;

	static final String TAG = "CoCoAdSDK-JalvaTiaClient";

	// Used to find out a running service package.
	private ActivityManager activityManager;
	boolean bindPending = false;

	Semaphore replySemaphore = new Semaphore(1);

	/**
	 * Read by ClientActionReceiver: when set, a stop broadcast schedules a restart, and the
	 * following restart broadcast clears it instead of rebinding.
	 */
	boolean restartRequested = false;
	
	/**
	 * Among up to 100 running services, picks the JalvaTiaService with the highest pid. Returns
	 * null when none runs, and bindRemoteService then uses this app's own package.
	 */
	private String findRunningServicePackage() {
		String result = null;
		// Asks for at most 100 services, so a match beyond the first 100 returned is not seen.
		List<RunningServiceInfo> processes = activityManager
				.getRunningServices(100);
		RunningServiceInfo boundProcess = null;
		for (RunningServiceInfo serviceProcess : processes) {
			String className = serviceProcess.service.getClassName();
			if (className.equals("com.jalvatia.engine.JalvaTiaService")) {
				// Example: matches with pids 1200 and 3400 yield the package of the 3400 one; with
				// equal pids the first one found is kept.
				if (boundProcess == null || serviceProcess.pid > boundProcess.pid) {
					boundProcess = serviceProcess;
				}
			}
		}
		
		if (boundProcess != null) {
				Logger.debug(TAG, "Found a running service, bind to:" + boundProcess.service.getPackageName());
				result = boundProcess.service.getPackageName();
		}
		return result;
	}

	/**
	 * A single receiver instance, registered in registerConnection and unregistered when the last
	 * connection goes.
	 */
	private BroadcastReceiver receiver = new ClientActionReceiver(this);

	private void dumpConnections() {
		Logger.debug(TAG, "============DUMP CONNECTION BEGIN===========");
		for (Object connection : connections) {
			Logger.debug(TAG, "connection:" + connection);
		}
		Logger.debug(TAG, "============DUMP CONNECTION END============");
	}

	/**
	 * Walks the queue's copy, so logging does not clash with concurrent enqueue or removal; the
	 * copy is in heap array order, not priority order.
	 */
	final void dumpQueue() {
		Iterator<Message> iterator = messageQueue
				.iterator();
		Logger.debug(TAG, "Queue Size:" + messageQueue.size());
		Logger.debug(TAG, "=============DUMP QUEUE BEGIN==============");
		while (iterator.hasNext()) {
			Message msg = iterator.next();
			Logger.debug(TAG, "Msg:" + msg.what);
		}
		Logger.debug(TAG, "=============DUMP QUEUE END================");
	}

	/**
	 * stopWorker resets this to null only after join has returned.
	 */
	Thread worker = null;

	Runnable workerTask = new MessageSendLoop(JalvaTiaClient.this);

	/**
	 * stopWorker, called when the last connection is unregistered or the
	 * service stops
	 */
	final void stopWorker() {
		if (worker != null) {
			// The interrupt breaks the worker out of awaitHead's wait, and join waits for it to end.
			// If this thread is interrupted while joining, worker is left set.
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				return;
			}
			worker = null;
		}
	}

	ServiceConnection serviceConnection = new JalvaTiaServiceConnection(JalvaTiaClient.this);

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an Activity.
	 */
	private JalvaTiaClient(Context context, Handler callbackHandler) {
		Logger.debug(TAG, "Construct JalvaTiaClient");
		this.connections = new ArrayList<Object>();
		this.context = context.getApplicationContext();
		this.messageQueue = new BlockingMessageQueue(INITIAL_QUEUE_CAPACITY,
				new MessagePriorityComparator());
		this.callbackHandler = callbackHandler;
		this.activityManager = (ActivityManager) this.context
				.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * The callbackHandler is used only when the instance is first created, so a later call's
	 * handler is ignored until unregisterConnection clears instance; a null context returns null
	 * even when an instance exists.
	 */
	public static synchronized JalvaTiaClient getInstance(Context context,
			Handler callbackHandler) {
		Logger.debug(TAG, "getInstance");
		if (context == null) {
			Logger.error(TAG, "Invalid parameters, context is null");
			return null;
		}

		if (instance == null) {
			instance = new JalvaTiaClient(context, callbackHandler);
		}
		return instance;
	}

	public void registerConnection(Object connection) {
		Logger.debug(TAG, "initialize, object:" + connection
				+ ", sConnectionMap.size:" + connections.size()
				+ ", sService:" + serviceMessenger 
				);
		dumpConnections();

		// A second registration of an equal object changes nothing.
		if (connections.contains(connection))
			return;

		// This is the first connection, bind to the service.
		if (serviceMessenger == null && !bindPending) {
			// The receiver is registered before binding, so stop and restart broadcasts sent
			// during the bind are seen.
			IntentFilter filter = new IntentFilter();
			filter.addAction(EngineConfig.ACTION_SERVICE_STOPPED);
			filter.addAction(EngineConfig.ACTION_SERVICE_RESTARTED);
			context.registerReceiver(receiver, filter);
			bindRemoteService(false);
			// bindPending stops later registrations from binding again before the service has connected.
			bindPending = true;

		}

		connections.add(connection);
	}

	public void unregisterConnection(Object connection) {
		Logger.debug(TAG, "unInitialize, object:" + connection
				+ ", sConnectionMap.size:" + connections.size()
				+ ", sService:" + serviceMessenger);
		dumpConnections();

		// An object never registered, or already removed, only logs a warning.
		if (!connections.remove(connection)) {
			Logger.warn(TAG, "Try to remove an unknown object");
			return;
		}

		// Teardown needs a connected service: if the last connection leaves while serviceMessenger
		// is still null, the receiver stays registered and the singleton is kept.
		if (serviceMessenger != null && connections.isEmpty()) {
			Logger.debug(TAG, "No app need service, unbindService");
			// The worker is stopped before unbinding; once instance is null, the next getInstance
			// builds a new client.
			context.unregisterReceiver(receiver);
			stopWorker();
			context.unbindService(serviceConnection);
			context = null;
			serviceMessenger = null;
			instance = null;
		}
	}

	/**
	 * Message.obtain sets what to the action; arg1 holds the priority, and every caller here
	 * passes 0. Callers add their fields to this same bundle through getData before enqueuing.
	 */
	private Message buildMessage(int priority, int action) {
		final Message outMessage = Message.obtain(null, action);
		outMessage.arg1 = priority;
		outMessage.replyTo = clientMessenger;

		Bundle b = new Bundle();
		b.putInt("client_version", EngineConfig.CLIENT_VERSION);
		outMessage.setData(b);
		return outMessage;
	}

	/**
	 * Sends event code 2201 for a null url or adInfo, 2205 when external storage is not ready, and
	 * 2305 after the request has been queued, each through reportEvent.
	 */
	public void requestDownload(String url, String adInfo) {
		Logger.debug(TAG,
				"requestDownload, sService:" + serviceMessenger + ", url:"
						+ (url == null ? "null" : url)  + ", adInfo:"
						+ (adInfo == null ? "null" : adInfo));
		dumpConnections();
		if (url == null || adInfo == null) {
			reportEvent(url, adInfo, 2201);
			return;
		}
		if (!AdUtils.isExternalStorageReady()) {
			Toast.makeText(context, NotificationText.ENVIRONMENT_NOT_READY,
					Toast.LENGTH_SHORT).show();
			reportEvent(url, adInfo, 2205);
			return;
		}
		// Action 1; submitReport, requestAdList, installBuiltInApp, getPreDownloadList and
		// getPreDownloadReadyAds use 2, 3, 4, 5 and 6.
		final Message outMessage = buildMessage(0, 1);
		Bundle bundle = outMessage.getData();
		bundle.putString("url", url);
		bundle.putString("adInfo", adInfo);
		outMessage.setData(bundle);
		
		messageQueue.enqueue(outMessage);
		
		reportEvent(url, adInfo, 2305);
	}
	
	/**
	 * Unlike requestDownload, reports no event and does not check its strings for null;
	 * show_notification is always false in the request.
	 */
	public void installBuiltInApp(String appname, String adFileName, String adInfo,
			String extraInfo, int requestedAdType, boolean directOpenApp) {
		Logger.debug(TAG, "installBuiltInApp, sService:" + serviceMessenger
					+ ", packageName:" + appname);
		dumpConnections();
		if (!AdUtils.isExternalStorageReady()) {
			Toast.makeText(context, NotificationText.ENVIRONMENT_NOT_READY, Toast.LENGTH_SHORT).show();
			return;
		}
		final Message outMessage = buildMessage(0, 4);
		Bundle bundle = outMessage.getData();
		bundle.putString("build_in_app_name", appname);
		bundle.putBoolean("show_notification", false);
		bundle.putBoolean("isInner", directOpenApp);
		bundle.putString("filename", adFileName);
		bundle.putString("adinfo", adInfo);
		bundle.putString("appInfo", extraInfo);
		bundle.putInt("adType", requestedAdType);
		outMessage.setData(bundle);
		messageQueue.enqueue(outMessage);
		
	}

	/**
	 * Null arguments return silently, with no queued message and no report.
	 */
	public void submitReport(String url, String subType) {
		Logger.debug(TAG, "submitReport, sService:" + serviceMessenger
				+ ", url:" + url
				+ ", subType:" + subType);
		dumpConnections();
		if (url == null || subType == null) {
			return;
		}

		final Message outMessage = buildMessage(0, 2);
		Bundle bundle = outMessage.getData();
		bundle.putString("url", url);
		bundle.putString("sub_type", subType);
		outMessage.setData(bundle);
		messageQueue.enqueue(outMessage);
	}

	/**
	 * When storage is not ready the caller's handler still receives a what 1 message, the same
	 * what as a delivered list, with obj null.
	 */
	public void requestAdList() {
		if (!AdUtils.isExternalStorageReady()) {
			Toast.makeText(context,
					NotificationText.ENVIRONMENT_NOT_READY,
					Toast.LENGTH_SHORT).show();


			final Message outMessage = Message.obtain(null, 1);
			callbackHandler.sendMessage(outMessage);
			return;
		}

		dumpConnections();
		final Message outMessage = buildMessage(0, 3);
		messageQueue.enqueue(outMessage);

	}
	
	/**
	 * Returns silently, with neither a toast nor a callback, when storage is not ready.
	 */
	public void getPreDownloadList(String pid, String appv) {
		Logger.debug(TAG, "getPreDownloadList");
		if (!AdUtils.isExternalStorageReady()) {
			return;
		}

		dumpConnections();
		final Message outMessage = buildMessage(0, 5);
		Bundle bundle = outMessage.getData();
		bundle.putString("pid", pid);
		bundle.putString("appv", appv);
		outMessage.setData(bundle);
		messageQueue.enqueue(outMessage);
	}

	/**
	 * Same silent return as getPreDownloadList when storage is not ready; the request carries no
	 * extra fields.
	 */
	public void getPreDownloadReadyAds() {
		Logger.debug(TAG, "getPreDownloadReadyAds");
		if (!AdUtils.isExternalStorageReady()) {
			return;
		}

		dumpConnections();
		final Message outMessage = buildMessage(0, 6);
		messageQueue.enqueue(outMessage);
	}

	/**
	 * The service is started as well as bound, so it can keep running after unbind; with
	 * sendBroadcast true the intent carries restart_by_me, which makes onStartCommand broadcast
	 * ACTION_SERVICE_RESTARTED.
	 */
	void bindRemoteService(boolean sendBroadcast) {
		String pkg = findRunningServicePackage();
		// By default use the current package.
		Logger.debug(TAG, "doBindService, packageName:" + pkg);

		// Start the service.
		final Intent intent = new Intent("com.jalvatia.service");
			// Targets the package found running, or this app's own, so an app binds to an instance
			// another app already runs instead of starting its own.
			intent.setPackage(pkg != null ? pkg
					: context.getPackageName());
		if (sendBroadcast)
			intent.putExtra("restart_by_me", true);
		context.startService(intent);

		context.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	// Called when the service has responded the app list.
	void deliverAppList(Message msg) {
		Bundle bundle = msg.getData();

		// After unregisterConnection has set context to null, replies that arrive late are dropped
		// here.
		if (callbackHandler == null || context == null)
			return;

		// The class loader is set before reading so that the parcelable entries of the list can be
		// rebuilt in this process.
		bundle.setClassLoader(context.getClassLoader());

		ArrayList infos = bundle.getParcelableArrayList("app_list");
		final Message outMessage = Message.obtain(null, 1);
		outMessage.obj = infos;

		callbackHandler.sendMessage(outMessage);
	}
	
	// Called when the service has responded with predownList
	void deliverPreDownloadList(Message msg) {
		Bundle bundle = msg.getData();

		if (callbackHandler == null || context == null)
			return;

		bundle.setClassLoader(context.getClassLoader());

		ArrayList<PreDownloadData> infos = bundle.getParcelableArrayList("predown_list");
		final Message outMessage = Message.obtain(null, 2);
		outMessage.obj = infos;

		callbackHandler.sendMessage(outMessage);
	}

	/**
	 * Builds a click report for the url and adInfo with the given code and sends it through
	 * UrlBuilder with this client's context.
	 */
	final void reportEvent(String url, String adInfo, int errorCode) {
		ParamUrlBuilder clickReportUrl = UrlBuilder.buildClickRequest(
				url,
				adInfo, ReportCode.CLICK, errorCode);
		UrlBuilder.sendRequest(clickReportUrl, context);
	}
}
