/*
 * Finds out a download's byte length before the ranged download begins. It runs on the request's
 * range handler and allows up to three connection attempts. On success it stores the length on the
 * request and in its row, then queues file creation on the same handler. After the last failure it
 * sends error 2102 to the manager and marks the attempt FAILED.
 */
package com.jalvatia.engine;

import com.jalvatia.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

class ProbeTask implements Runnable {
    final DownloadRequest request;

    ProbeTask(DownloadRequest request) {
        this.request = request;
    }

    public void run() {
        boolean success;
        // one probe plus up to two retries
        do {
            // The retry counter is kept on the request rather than in this task.
            success = probeContentLength();
        } while (!success && this.request.retryRounds++ < 2);
        if (success) {
            this.request.rangeHandler.post(this.request.fileCreateTask);
            return;
        }
        this.request.managerHandler.obtainMessage(DownloadManager.WHAT_ERROR, 2102, 0).sendToTarget();
        this.request.onAttemptFailed(DownloadStatus.FAILED);
    }

    private boolean probeContentLength() {
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(this.request.uri.toString());
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(DownloadConfig.CONNECTION_TIMEOUT);
                connection.setReadTimeout(DownloadConfig.SOCKET_TIMEOUT);
                connection.setRequestProperty("User-Agent", DownloadManager.userAgent);
                connection.connect();
                int statusCode = connection.getResponseCode();
                String type = connection.getContentType();
                Logger.log("SampleSDK-DownloadRequest", "statusCode:" + statusCode + ", contentType:" + type);
                boolean success = false;
                // Success needs HTTP 200 and a content type starting with the APK type; any other
                // status or type counts as a failed probe and is retried.
                if (statusCode == 200 && type != null && type.startsWith(EngineConfig.CONTENT_TYPE_APK)) {
                    // getContentLength returns -1 when the server sends no length, and that value
                    // is stored as it is.
                    this.request.totalSize = connection.getContentLength();
                    this.request.updateTotalSize();
                    success = true;
                    Logger.log("SampleSDK-DownloadRequest", "Got total size:" + this.request.totalSize);
                }
                return success;
            } catch (SocketTimeoutException se) {
                Logger.log("SampleSDK-DownloadRequest", "ex:" + se.getMessage() + ", SocketTimeoutException");
                return false;
            } catch (IOException e) {
                Logger.log("SampleSDK-DownloadRequest", "ex:" + e.getMessage() + ", IOException");
                return false;

            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // A malformed address fails without being logged and is retried like any other
            // failure.
            return false;
        }
    }
}
