package com.jalvatia.connectivity;

import android.os.Handler;
import android.os.Message;

/**
 * Hands ConnectivityReceiver's messages to NetworkMonitor: 0 a network type (arg1) and status
 * (arg2), 1 Wi-Fi connected, 2 Wi-Fi disconnected. The Wi-Fi lock is taken only while a
 * download is active.
 */
class ConnectivityHandler extends Handler {
	final NetworkMonitor monitor;

	ConnectivityHandler(NetworkMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			monitor.dispatchNetworkStatus(msg.arg1, msg.arg2);
			break;
		case 1:
			if (monitor.active) {
				monitor.acquireWifiLock();
			}
			break;
		case 2:
			monitor.releaseWifiLock();
			break;
		}
	}
}
