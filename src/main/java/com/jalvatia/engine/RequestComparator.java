package com.jalvatia.engine;

import java.util.Comparator;

/**
 * Orders the download queue: HIGH requests before LOW ones.
 */
class RequestComparator implements Comparator<DownloadRequest> {

	@Override
	public int compare(DownloadRequest lhs, DownloadRequest rhs) {
		return lhs.getPriority().compareTo(rhs.getPriority());
	}
}
