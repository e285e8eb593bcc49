/*
 * Turns connectivity-change broadcasts into messages on the handler passed in at construction. For
 * each broadcast it first checks the no-connectivity extra. It then reads the active network and
 * keeps only mobile or wifi networks that are connected or disconnected. The last accepted type
 * and status stay in fields across broadcasts. It posts a status message with what 0, the type in
 * arg1 and the status in arg2, and for wifi it also sends an empty message: what 1 when connected,
 * what 2 when disconnected.
 */
package com.jalvatia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.jalvatia.engine.NetworkState;
import com.jalvatia.util.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {
	Handler handler;
	ConnectivityManager connectivityManager;
	/**
	 * Both fields start as none and disconnected and keep the last accepted values, so a broadcast
	 * that returns early leaves them unchanged.
	 */
	int networkType = NetworkState.TYPE_NONE;
	int networkStatus = NetworkState.STATUS_DISCONNECTED;

	public ConnectivityReceiver(Context context, Handler handler) {
		this.handler = handler;
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// get no connection extra
			boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			Logger.info("AcmeAdSDK-ConnReceiver", "noConnection:" + noConnection);
			if (noConnection) {
				// network status message
				handler.obtainMessage(0, networkType, NetworkState.STATUS_DISCONNECTED).sendToTarget();
				return;
			}

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network nothing is posted at all.
			if (networkInfo == null) {
				Logger.info("AcmeAdSDK-ConnReceiver", "networkInfo is null");
				return;
			}

			int type = networkInfo.getType();
			Logger.info("AcmeAdSDK-ConnReceiver", "Network type:" + type);
			// Any other network type returns before either field changes.
			if (type != ConnectivityManager.TYPE_MOBILE && type != ConnectivityManager.TYPE_WIFI) {
				return;
			}

			switch (type) {
			case ConnectivityManager.TYPE_WIFI:
				networkType = NetworkState.TYPE_WIFI;
				break;

			case ConnectivityManager.TYPE_MOBILE:
				networkType = NetworkState.TYPE_MOBILE;
				break;
			}

			NetworkInfo.State networkState = networkInfo.getState();
			Logger.info("AcmeAdSDK-ConnReceiver", "networkState:" + networkState);
			// Transitional states such as connecting post nothing, although the type has already
			// been stored above.
			if (networkState != NetworkInfo.State.CONNECTED && networkState != NetworkInfo.State.DISCONNECTED) {
				return;
			}

			switch (networkState) {
			case CONNECTED:
				networkStatus = NetworkState.STATUS_CONNECTED;
				break;

			case DISCONNECTED:
				networkStatus = NetworkState.STATUS_DISCONNECTED;
				break;
			}

			// network status message
			handler.obtainMessage(0, networkType, networkStatus).sendToTarget();

			// The extra wifi messages follow the status message, so the handler sees the general
			// status first.
			if (networkType == NetworkState.TYPE_WIFI) {
				// wifi
				if (networkStatus == NetworkState.STATUS_CONNECTED) {
					// connected
					handler.sendEmptyMessage(1);
				} else {
					// disconnected
					handler.sendEmptyMessage(2);
				}
			}
		}
	}
}
