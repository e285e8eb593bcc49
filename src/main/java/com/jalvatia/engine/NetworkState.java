package com.jalvatia.engine;

/**
 * Network types and states passed from ConnectivityReceiver to the ConnectivityListeners.
 */
public class NetworkState {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTED = 1;
}
