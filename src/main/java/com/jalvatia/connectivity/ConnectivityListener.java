package com.jalvatia.connectivity;

/**
 * Told by NetworkMonitor of each change of network type or status (NetworkState values).
 */
public interface ConnectivityListener {

	public void onNetworkStatusChanged(int networkType, int networkStatus);
}
