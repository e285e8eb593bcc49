package com.jalvatia.engine;

/**
 * Where a queued download came from, passed as arg1 of WHAT_NEW_DOWNLOAD.
 */
enum RequestType {
	TYPE_USERCLICK
}
