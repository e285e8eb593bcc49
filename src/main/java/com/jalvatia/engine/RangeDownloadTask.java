/*
 * Fetches one slice of a remote file with an HTTP range request and writes it at the matching
 * offset of a local file that other slices share. run calls download, which builds a client, asks
 * for the bytes after those already held, follows 301/302 redirects, checks status, Content-Type
 * and length, then streams into a RandomAccessFile. Each report goes to request.rangeHandler as a
 * message whose what is 0 for progress, 1 for done, or an error kind (2 cancelled, 3 failed) with
 * the code in arg1; every message puts index in arg2. Cancellation is polled under request.lock
 * after each write.
 */
package com.jalvatia.engine;

import android.net.http.AndroidHttpClient;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads one inclusive byte range of the request's file into its place in the shared local file,
 * resuming after previousReceived bytes. Each handler message carries index as arg2 so the
 * receiver can tell the ranges apart.
 */
class RangeDownloadTask implements Runnable{
    private static final String TAG = "CoCoAdSDK-DownloadRequest";

    final DownloadRequest request;
    int index;
    /**
     * Inclusive file offsets of this slice, so rangeEnd is the last byte to fetch, not one past
     * it.
     */
    long rangeStart;
    long rangeEnd;
    /**
     * Bytes of this slice already on disk when the task starts; during download it is also moved
     * forward as the baseline for the next progress report.
     */
    long previousReceived;
    /**
     * Inclusive length: a slice from 1000 to 1999 gives 1000 bytes.
     */
    long expectedSize;
    
    public RangeDownloadTask(DownloadRequest request, int index, long mFrom, long mTo, long previousReceived) {
        this.request = request;
        this.index = index;
        rangeStart = mFrom;
        rangeEnd = mTo;
        this.previousReceived = previousReceived;
        expectedSize = rangeEnd - rangeStart + 1;
        Logger.debug(TAG, "mIndex:" + index + ", mFrom:" + rangeStart + ", mTo:" + rangeEnd + ", mPreviousReceivedBuffer:" + previousReceived + ", mExpectedBufferSize:" + expectedSize);
    }
    
    public void run(){
        download();
    }
    
    private void download(){
        long received = previousReceived;
        // Absolute file offset to resume at: with rangeStart 1000 and 200 bytes held, reading
        // starts at 1200.
        long readCursor = rangeStart + previousReceived;
        // Progress is reported about once per hundredth of the whole file
        long progressStep = request.totalSize / 100;
        int error = -1;
        int errorCode = -1;
        int totalRead = 0;
        // One client per run; it is closed in finally, or directly on the early return below where
        // the try is never entered.
        AndroidHttpClient mAndroidHttpClient = AndroidHttpClient.newInstance(DownloadManager.userAgent);
        HttpGet httpGet = new HttpGet(request.uri.toString());
        HttpParams httpParams = mAndroidHttpClient.getParams();
        HttpConnectionParams.setSoTimeout(httpParams, DownloadConfig.SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, DownloadConfig.CONNECTION_TIMEOUT);
        request.setRangeHeaders(httpGet, (int) readCursor, (int) rangeEnd);
        Logger.debug(TAG, "Read buffer:" + readCursor + "->" + rangeEnd);
        RandomAccessFile file = null;
        BufferedInputStream inputStream = null;
        if (request.rangeHandler == null) {
            mAndroidHttpClient.close();
            return;
        }
        // The first progress message reports the bytes already held, so the receiver's count
        // includes earlier runs.
        request.rangeHandler.obtainMessage(0, (int)previousReceived, index).sendToTarget();
        try {
            HttpResponse response = mAndroidHttpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.debug(TAG, "statusCode:" + statusCode);
            // Follows redirects by hand until a non-redirect status; a missing Location header or
            // value ends the task with 3/2108, and the return still goes through finally, which
            // sends that error.
            while (statusCode == 302 || statusCode == 301) {
                Header locationHeader = response.getLastHeader(EngineConfig.locationHeader);
                if (locationHeader == null) {
                    error = 3;
                    errorCode = 2108;
                    return;
                }
                String mRedirectUri = locationHeader.getValue();
                Logger.debug(TAG, "Header:" + locationHeader.toString() + ", mRedirectUri:" + mRedirectUri);
                if (mRedirectUri != null) {
                    httpGet.setURI(URI.create(mRedirectUri));
                    response = mAndroidHttpClient.execute(httpGet);
                    statusCode = response.getStatusLine().getStatusCode();
                } else {
                    error = 3;
                    errorCode = 2108;
                    return;
                }
            }
            if (statusCode == 200 || statusCode == 206) {
                HttpEntity httpEntity;
                Logger.debug(TAG, "statusCode:" + statusCode);
                httpEntity = response.getEntity();
                if (httpEntity == null) {
                    error = 3;
                    errorCode = 2108;
                    Logger.debug(TAG, "entity is null");
                    return;
                }
                Header typeHeader = response.getLastHeader("Content-Type");
                // Only a Content-Type beginning with "application" is accepted; anything else, or
                // no header, fails with 2112.
                if (typeHeader == null || typeHeader.getValue() == null || !typeHeader.getValue().startsWith("application")) {
                    error = 3;
                    errorCode = 2112;
                    return;
                }
                // -1 when the length isn't given (chunked), which fails the check below with 2113
                long len = httpEntity.getContentLength();
                // The body must be exactly the rest of the slice: for 1000 to 1999 with 200
                // received, len must be 800, since 800 - 1 equals 999 - 200.
                if (len - 1 != (rangeEnd - rangeStart) - received) {
                    Logger.debug(TAG, "len,mFrom,mTo,bufferReceived:" + len + "," + rangeStart + "," + rangeEnd + "," + received);
                    error = 3;
                    errorCode = 2113;
                    return;
                }
                // Input stream
                byte[] buffer = new byte[32768];
                if (buffer.length == 0) {
                    return;
                }
                inputStream = new BufferedInputStream(httpEntity.getContent());
                
                // Read data from network, write to local file
                Logger.debug(TAG, "Start downloading");
                // Mode "rw" opens the shared file without truncating it, so bytes written by other
                // slices stay in place.
                file = new RandomAccessFile(request.folderPath + File.separator + request.fileName, "rw");
                file.seek(readCursor);
                while (true) {
                    int receivedLength = inputStream.read(buffer);
                    if (receivedLength == -1) {
                        Logger.debug(TAG, "read buffer done, receivedLength:" + receivedLength);
                        break;
                    } else if (received + receivedLength > expectedSize) {
                        Logger.error(TAG, "Server error: The buffer we received has exceed what we expected." + "Expect:" + expectedSize + ", Receive:" + (received + receivedLength));
                        error = 3;
                        errorCode = 2109;
                        received += receivedLength;
                        break;
                    } else {
                        /*
                         * Write to local file
                         */
                        file.write(buffer, 0, receivedLength);
                        received += receivedLength;
                        
                        /*
                         * Notify progress
                         */
                        totalRead = (int) (received - previousReceived);
                        if (totalRead >= progressStep) {
                            if (request.rangeHandler == null) {
                                return;
                            }
                            request.rangeHandler.obtainMessage(0, totalRead, index).sendToTarget();
                            totalRead = 0;
                            previousReceived = received;
                        }
                        /*
                         * check cancel
                         */
                        synchronized (request.lock) {
                            if (request.cancelled) {
                                Logger.warn(TAG, "I am canceled!!!");
                                throw new PBException(2101, null);
                            }
                        }
                    }
                }
            } else {
                Logger.error(TAG, "HTTP error, http status code:" + statusCode);
                error = 3;
                errorCode = 2108;
            }
        } catch (FileNotFoundException e) {
            error = 3;
            errorCode = 2103;
        } catch (IOException e) {
            error = 3;
            errorCode = 2105;
            Logger.error(TAG, "IOException happen:" + e.getMessage());
        } catch (PBException e) {
            // Only code 2101 is mapped; any other PBException leaves error unset and falls to the
            // generic 3/2105 in finally unless the slice is complete.
            if (e.getErrorCode() == 2101) {
                error = 2;
                errorCode = 2101;
            }
        } finally {
            mAndroidHttpClient.close();
            if (request.rangeHandler != null) {
                // Sends the bytes written since the last progress report, which is 0 if a report
                // just went out.
                request.rangeHandler.obtainMessage(0, totalRead, index).sendToTarget();
            }
            try {
                if (file != null) {
                    file.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                // A failure while closing sets 2104, but it only reaches the handler if the slice
                // is also incomplete.
                error = 3;
                errorCode = 2104;
                ex.printStackTrace();
            }
            Logger.debug(TAG, "finally:bufferReceived:" + received + ", mExpectedBufferSize:" + expectedSize);
            if (request.rangeHandler == null) {
                return;
            }
            // Completion is judged by byte count alone, so a slice that was fully written counts
            // as done even if an error was recorded.
            if (received == expectedSize) {
                Logger.debug(TAG, "Download finished");
                request.rangeHandler.obtainMessage(1, 0, index).sendToTarget();
            } else if (error != -1 && errorCode != -1) {
                Logger.error(TAG, "Error happens while downloading.error:" + error + ", errorCode:" + errorCode);
                request.rangeHandler.obtainMessage(error, errorCode, index).sendToTarget();
            } else {
                // Reached when the stream ended early, or failed without a recorded error, before
                // the slice was filled, such as a body shorter than its declared length.
                request.rangeHandler.obtainMessage(3, 2105, index).sendToTarget();
            }
        }
    }
}
