package com.jalvatia.engine;

/**
 * Values of the download table's download_status column. A request starts as DOWNLOADING, the
 * value a newly inserted row holds; rows still there when the manager starts become INTERRUPTED.
 */
public class DownloadStatus {

	public static final int DOWNLOADING = 0;
	public static final int INTERRUPTED = 1;
	public static final int FAILED = 2;
}
