/*
 * Keeps one process-wide record of the current network type and status and passes changes on to
 * listeners. startListening registers a ConnectivityReceiver whose messages go to a
 * ConnectivityHandler bound to this monitor. stopListening unregisters it and drops the listeners
 * and any pending messages. New values enter through dispatchNetworkStatus, which keeps the
 * previous pair and notifies listeners only when something changed. As a download status listener,
 * it holds a full wifi lock while downloads update over connected wifi and releases it when they
 * finish or fail.
 */
package com.jalvatia.connectivity;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;

import com.jalvatia.engine.NetworkState;
import com.jalvatia.engine.StatusListener;
import com.jalvatia.util.Logger;

import java.util.ArrayList;

public class NetworkMonitor implements StatusListener {
	private static NetworkMonitor instance;
	private Context context;
	private ConnectivityReceiver receiver;
	private ArrayList<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	/** 网络类型 */
	private int networkType = NetworkState.TYPE_NONE;
	/** 网络状态 */
	private int networkStatus = NetworkState.STATUS_DISCONNECTED;
	/** 上一次更新的网络类型 */
	private int previousNetworkType = NetworkState.TYPE_NONE;
	/** 上一次更新的网络状态 */
	private int previousNetworkStatus = NetworkState.STATUS_DISCONNECTED;
	/**
	 * Guards the current and previous type/status pairs and the listener loop in
	 * dispatchNetworkStatus and isWifiConnected; addListener reads the pair without taking it.
	 */
	private Object lock = new Object();
	private WifiLock wifiLock;
	/**
	 * Set once in the constructor from the WAKE_LOCK permission check; when false, both wifi lock
	 * methods return at once.
	 */
	private boolean wakeLockPermitted;
	private boolean registered;
	/** 是否处于活动状态 */
	boolean active;
	/**
	 * Field initializers run before the constructor body, so the receiver created there already
	 * has its target handler.
	 */
	private Handler handler = new ConnectivityHandler(this);

	private NetworkMonitor(Context context) {
		Logger.info("AcmeAdSDK-ConnectivityMgr", "Construct ConnectionManager");
		this.context = context;

		receiver = new ConnectivityReceiver(this.context, handler);
		// create wifi lock
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "acmeSDK"); //$NON-NLS-1$

		PackageManager packageManager = this.context.getPackageManager();
		int permission = packageManager.checkPermission(Manifest.permission.WAKE_LOCK, this.context.getPackageName());
		if (permission == PackageManager.PERMISSION_GRANTED) {
			// wake lock permission granted
			wakeLockPermitted = true;
		} else {
			wakeLockPermitted = false;
		}
	}

	/**
	 * Synchronized lazy creation; only the context from the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public static synchronized NetworkMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkMonitor(context);
		}
		return instance;
	}

	public void addListener(ConnectivityListener listener) {
		// Listeners added before startListening or after stopListening are dropped without notice.
		if (!registered) {
			// not started. adding listener won't help
			return;
		}

		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);

		// A new listener gets the current pair at once, even if it is still the initial none and
		// disconnected.
		listener.onNetworkStatusChanged(networkType, networkStatus);
	}

	public void startListening() {
		// The registered flag turns repeated starts into no-ops, so the receiver is never
		// registered twice.
		if (registered) {
			return;
		}

		registered = true;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.context.registerReceiver(receiver, intentFilter);
	}

	public void stopListening() {
		if (!registered) {
			return;
		}

		registered = false;

		// Listeners are cleared, so callers must add them again after a restart.
		listeners.clear();

		// remove all pending messages
		handler.removeCallbacksAndMessages(null);

		// unregister network broadcast receiver
		this.context.unregisterReceiver(receiver);
	}

	/**
	 * The old pair always moves into the previous fields, even when the values repeat. Example:
	 * wifi and connected arriving twice notifies listeners only the first time.
	 */
	final void dispatchNetworkStatus(int networkType, int networkStatus) {
		synchronized (lock) {
			previousNetworkType = this.networkType;
			previousNetworkStatus = this.networkStatus;

			this.networkType = networkType;
			this.networkStatus = networkStatus;

			Logger.info("AcmeAdSDK-ConnectivityMgr",
					"dispatchConnecvitivyStatus, mPreviousNetworkType:" + previousNetworkType + ", mPreviousNetworkStatus:"
							+ previousNetworkStatus + ", mNetworkType:" + this.networkType + ", mNetworkStatus:" + this.networkStatus);

			if (previousNetworkType != this.networkType || previousNetworkStatus != this.networkStatus) {
				// dispatch event to listeners
				for (ConnectivityListener listener : listeners) {
					listener.onNetworkStatusChanged(this.networkType, this.networkStatus);
				}
			}
		}
	}

	/**
	 * Checks whether wifi is connected
	 */
	public boolean isWifiConnected() {
		synchronized (lock) {
			return (networkType == NetworkState.TYPE_WIFI && networkStatus == NetworkState.STATUS_CONNECTED) ? true : false;
		}
	}

	final void acquireWifiLock() {
		if (!wakeLockPermitted) {
			return;
		}

		// The lock is taken only if wifi is connected at the moment of the call.
		if (!isWifiConnected()) {
			return;
		}

		// The isHeld check means repeated calls hold the lock only once.
		if (wifiLock.isHeld()) {
			return;
		}

		wifiLock.acquire();
	}

	final void releaseWifiLock() {
		if (!wakeLockPermitted) {
			return;
		}

		// Released whatever the current network is.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Each update tries again to acquire, so a download that began on mobile gets the lock on its
	 * first update after wifi connects.
	 */
	public void onDownloadUpdated() {
		this.active = true;
		this.acquireWifiLock();
	}

	public void onDownloadFinished() {
		this.active = false;
		this.releaseWifiLock();
	}

	public void onDownloadFailed() {
		this.active = false;
		this.releaseWifiLock();
	}
}
