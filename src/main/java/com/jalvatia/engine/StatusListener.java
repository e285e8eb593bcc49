package com.jalvatia.engine;

/**
 * Told by DownloadManager as the current download progresses, finishes or fails.
 */
public interface StatusListener {

	public void onDownloadUpdated();

	public void onDownloadFinished();

	public void onDownloadFailed();
}
