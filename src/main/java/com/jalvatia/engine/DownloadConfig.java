package com.jalvatia.engine;

/**
 * Timeouts of the size probe, the ranged downloads and the pre-download resources, in ms.
 */
class DownloadConfig {

	static final int CONNECTION_TIMEOUT = 20 * 1000;
	static final int SOCKET_TIMEOUT = 30 * 1000;
}
