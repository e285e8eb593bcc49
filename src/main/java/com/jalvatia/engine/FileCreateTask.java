package com.jalvatia.engine;

import com.jalvatia.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Runs once the total size is known: gives the local file its full length, so each range writes
 * into its own region, then starts the ranges. Bytes already received are kept.
 */
class FileCreateTask implements Runnable {
    final DownloadRequest request;

    FileCreateTask(DownloadRequest request) {
        this.request = request;
    }

    public void run() {
        try {
            this.request.localFile = new RandomAccessFile(this.request.getFullPath(), "rw");
            this.request.localFile.setLength(this.request.totalSize);
            this.request.localFile.close();
        } catch (IOException e) {
            Logger.log("SampleSDK-DownloadRequest", "create file failed:" + e.getMessage());
            this.request.managerHandler.obtainMessage(DownloadManager.WHAT_ERROR, 2110, 0).sendToTarget();
            this.request.onAttemptFailed(DownloadStatus.FAILED);
            return;
        }
        this.request.startSegments();
    }
}
