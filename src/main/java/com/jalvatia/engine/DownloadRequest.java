/*
 * Represents one resumable download that is split into byte ranges, and drives it. start reads the
 * stored total size, starts a private HandlerThread with a RangeHandler and tells the manager that
 * the download has begun. It then posts either a size probe or file creation. startSegments splits
 * the file into one range per executor thread, or resumes the ranges saved in the detail table,
 * and gives each range to a RangeDownloadTask. The download table and the detail table hold the
 * status, the size and each range's progress, so a later run can resume from them.
 */
package com.jalvatia.engine;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalvatia.database.DownloadDao;
import com.jalvatia.database.DownloadDetailDao;
import com.jalvatia.text.NotificationText;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import app.notification.NotificationBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;

public class DownloadRequest {
    private String adInfo;
    /**
     * Number of failed attempts; onAttemptFailed increments it and resetAttempts sets it to zero.
     */
    private int attemptCount;
    RandomAccessFile localFile;
    Handler managerHandler;
    Handler rangeHandler;
    private ExecutorService executor;
    private HandlerThread handlerThread;
    private String extra;
    String fileName;
    String folderPath;
    int downloadStatus;
    /**
     * Number of byte ranges, equal to the executor's maximum pool size, so there are never more
     * ranges than the executor has threads.
     */
    final int threadCount;
    private boolean preDownload;
    Uri uri;
    /**
     * Guards cancelled in cancel and start.
     */
    Object lock;
    Runnable fileCreateTask;
    NotificationBuilder notificationBuilder;
    private String pkgName;
    PackageInfo packageInfo;
    private Priority priority;
    private Runnable probeTask;
    boolean cancelled;
    private boolean downloadFromWiFi;
    /**
     * These three tallies count range outcomes; allSegmentsEnded compares their sum with
     * threadCount.
     */
    int finishedCount;
    int cancelledCount;
    int failedCount;
    /**
     * Row id in the download table; start does nothing unless it is positive.
     */
    long downloadTableId;
    /**
     * Probe retries already used by ProbeTask, which stops retrying once this passes two.
     */
    int retryRounds;
    /**
     * File length in bytes; 0 means unknown, and start then posts a probe.
     */
    int totalSize;
    /**
     * Hash of adInfo, used as the id extra on the priority broadcast and as the request code of
     * the install PendingIntent.
     */
    private int requestId;
    boolean ready;
    Context context;

    private void clearMarks() {
        this.finishedCount = 0;
        this.cancelledCount = 0;
        this.failedCount = 0;
    }

    /**
     * True once every range has reported; for example, with 3 threads, 2 finished and 1 failed add
     * up to 3.
     */
    final boolean allSegmentsEnded() {
        return (this.finishedCount + this.cancelledCount) + this.failedCount == this.threadCount;
    }

    /**
     * Each failure begins a fresh round: the attempt is counted, the tallies are cleared so the
     * next round counts from zero, and the status is stored in memory and in the row.
     */
    void onAttemptFailed(int status) {
        this.attemptCount++;
        clearMarks();
        updateDownloadStatus(status);
    }

    /**
     * Constructor for a new download, with no row yet (id 0), an unknown size and the status
     * DOWNLOADING.
     */
    public DownloadRequest(Context context, Uri uri, Handler handler, ExecutorService executor, Priority pri, String adInfo, String pkgName, String extra, boolean downloadFromWiFi, boolean preDownload) {
        this(context, uri, handler, executor, pri, 0L, 0, adInfo, DownloadStatus.DOWNLOADING, pkgName, extra, downloadFromWiFi, preDownload);
    }

    /**
     * Full constructor, also used to restore a saved download with its row id, size and status.
     */
    public DownloadRequest(Context context, Uri uri, Handler handler, ExecutorService executor, Priority pri, long id, int totalSize, String adInfo, int downStatus, String pkgName, String extra, boolean downloadFromWiFi, boolean preDownload) {
        this.lock = new Object();
        this.downloadTableId = -1;
        this.ready = false;
        this.downloadFromWiFi = false;
        this.preDownload = false;
        this.retryRounds = 0;
        this.probeTask = new ProbeTask(this);
        this.fileCreateTask = new FileCreateTask(this);
        this.context = context;
        this.uri = uri;
        // only the name is kept, so a decoded "../" or separator can't lead out of the download folder
        this.fileName = new File(Uri.decode(this.uri.getLastPathSegment())).getName();
        this.totalSize = 0;
        this.folderPath = AdUtils.getDownloadDir();
        this.managerHandler = handler;
        this.executor = executor;
        // The cast requires a ThreadPoolExecutor; any other ExecutorService throws
        // ClassCastException here.
        this.threadCount = ((ThreadPoolExecutor) this.executor).getMaximumPoolSize();
        this.priority = pri;
        this.cancelled = false;
        this.downloadTableId = id;
        this.totalSize = totalSize;
        this.adInfo = adInfo;
        // adInfo must not be null, because its hash is taken here.
        this.requestId = this.adInfo.hashCode();
        this.notificationBuilder = new NotificationBuilder(context);
        this.downloadStatus = downStatus;
        this.pkgName = pkgName;
        this.extra = extra;
        this.attemptCount = 0;
        this.downloadFromWiFi = downloadFromWiFi;
        this.preDownload = preDownload;
    }

    int getRequestId() {
        return this.requestId;
    }

    String getFullPath() {
        return this.folderPath + File.separator + this.fileName;
    }

    String getFileName() {
        return this.fileName;
    }

    Priority getPriority() {
        return this.priority;
    }

    void setPriority(Priority priority) {
        this.priority = priority;
    }

    Uri getUri() {
        return this.uri;
    }

    long getDownloadTableId() {
        return this.downloadTableId;
    }

    String getAdInfo() {
        return this.adInfo;
    }

    int getDownloadStatus() {
        return this.downloadStatus;
    }

    PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    int getAttemptCount() {
        return this.attemptCount;
    }

    boolean isDownloadFromWiFi() {
        return this.downloadFromWiFi;
    }

    boolean isPreDownload() {
        return this.preDownload;
    }

    /**
     * A non-positive id means the insert failed, so the request is marked FAILED and the old id is
     * kept.
     */
    void setDownloadTableId(long mDownloadTableId) {
        if (mDownloadTableId <= 0) {
            Logger.log("SampleSDK-DownloadRequest", "DB operation error");
            onAttemptFailed(DownloadStatus.FAILED);
            return;
        }
        this.downloadTableId = mDownloadTableId;
    }

    String getPkgName() {
        return this.pkgName;
    }

    void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    void start() {
        // Requires a positive row id. The size saved in the row replaces the in-memory one, so a
        // restored request resumes with the stored length.
        Logger.log("SampleSDK-DownloadRequest", "postDownloadRequest, mDownloadTableId:" + this.downloadTableId);
        int cursor_index_total_size = 0;
        if (this.downloadTableId <= 0) {
            Logger.log("SampleSDK-DownloadRequest", "postDownloadRequest, mDownloadTableId is smaller than zero,we didn't need download,make sure DB operator is right.");
            return;
        }
        Cursor c = queryDownloadRecord(this.downloadTableId);
        if(c == null) {
            Logger.log("SampleSDK-DownloadRequest", "postDownloadRequest, mDownloadTableId is bigger than zero,but can't query any record from DB.give up download.");
            return;
        }
        try {
            // If the row is not found, the size passed to the constructor stays.
            if (c.getCount() != 0) {
                c.moveToFirst();
                cursor_index_total_size = c.getColumnIndexOrThrow("total_size");
                this.totalSize = c.getInt(cursor_index_total_size);
            }
        } finally {
            c.close();
        }
        // Each start creates a new handler thread; resetAttempts quits it.
        this.handlerThread = new HandlerThread("DownloadRequest-Thread");
        this.handlerThread.start();
        this.rangeHandler = new RangeHandler(this, this.handlerThread.getLooper());
        setupNotification();
        // The manager receives WHAT_DOWNLOAD_BEGIN together with the prepared notification
        // builder.
        this.managerHandler.obtainMessage(DownloadManager.WHAT_DOWNLOAD_BEGIN, this.notificationBuilder).sendToTarget();
        // Clearing the flag under the lock lets a request that was cancelled earlier run again.
        synchronized (this.lock) {
            this.cancelled = false;
        }
        // an unknown size has to be probed before the ranged download starts
        if (this.totalSize == 0) {
            this.rangeHandler.post(this.probeTask);
        } else {
            this.rangeHandler.post(this.fileCreateTask);
        }
    }

    /**
     * Clears the failure count and tears down the handler thread, including any queued probe or
     * file-creation task.
     */
    void resetAttempts() {
        this.attemptCount = 0;
        releaseHandlers();
    }

    /**
     * Only sets the flag under the lock and stops nothing itself; a second call returns early.
     */
    void cancel() {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
        }
    }

    private void releaseHandlers() {
        // Queued probe and file tasks are removed before the handler is dropped and the looper
        // quits, so none of them runs after teardown.
        if (this.rangeHandler != null) {
            this.rangeHandler.removeCallbacks(this.probeTask);
            this.rangeHandler.removeCallbacks(this.fileCreateTask);
            this.rangeHandler = null;
        }
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
    }

    private Cursor queryDownloadRecord(long dbId) {
        DownloadDao sqlHelper = new DownloadDao();
        return sqlHelper.queryById(dbId);
    }

    /**
     * Writes a new row and returns its id, which is meant for setDownloadTableId. A null adInfo is
     * stored as an empty string and network_type is always 0.
     */
    long insertDownloadRecord() {
        DownloadDao sqlHelper = new DownloadDao();
        DownloadRecord download = new DownloadRecord();
        download.file_name = this.fileName;
        download.file_path = this.folderPath + File.separator + this.fileName;
        download.url = this.uri.toString();
        download.adInfo = this.adInfo == null ? "" : this.adInfo;
        download.network_type = 0L;
        download.request_time = System.currentTimeMillis();
        download.pkg_name = this.pkgName;
        return sqlHelper.insert(download);
    }

    void deleteDownloadRecord() {
        DownloadDao sqlHelper = new DownloadDao();
        sqlHelper.deleteById(this.downloadTableId);
    }

    /**
     * Stores the current totalSize in this request's row; ProbeTask calls it once it knows the
     * length.
     */
    final void updateTotalSize() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("total_size", this.totalSize);
        DownloadDao sqlHelper = new DownloadDao();
        sqlHelper.update(contentValues, "id=" + this.downloadTableId, null);
    }

    /**
     * Keeps the in-memory status and the row's download_status equal.
     */
    private void updateDownloadStatus(int status) {
        this.downloadStatus = status;
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", status);
        DownloadDao sqlHelper = new DownloadDao();
        sqlHelper.update(contentValues, "id=" + this.downloadTableId, null);
    }

    /**
     * Needs a known totalSize and a running rangeHandler, so it must run after start.
     */
    final void startSegments() {
        // Integer division: for totalSize 10 and 3 threads each share is 3, which gives the ranges
        // 0-2, 3-5 and 6-9, the last range taking the leftover byte.
        int perThreadSize = this.totalSize / this.threadCount;
        int from = 0;
        int to = perThreadSize;
        // cursor
        int cursor_index_from_position = 0;
        int cursor_index_to_position = 0;
        int cursor_index_buffer_received = 0;
        int cursor_index_download_index = 0;
        long from_position = 0;
        long to_position = 0;
        long buffer_received = 0;
        int download_index = 0;
        Cursor c = querySegments();
        Logger.log("SampleSDK-DownloadRequest", "mTotalSize:" + this.totalSize + ", perPayloadSize:" + perThreadSize + ", mDownloadTableId:" + this.downloadTableId);
        int i;
        if (c == null) {
            // no saved segments: split the file into one range per thread, the last one taking the remainder
            for (i = 0; i < this.threadCount; i++) {
                from = i * perThreadSize;
                to = (i + 1) * perThreadSize - 1;
                if (i == this.threadCount - 1) {
                    to = this.totalSize - 1;
                }
                // Each range is saved before its task runs, so updateSegmentProgress finds a row
                // for that range index.
                insertSegment(this.downloadTableId, i, from, to);
                this.executor.execute(new RangeDownloadTask(this, i, from, to, 0));
            }
        } else {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    cursor_index_from_position = c.getColumnIndexOrThrow("from_position");
                    cursor_index_to_position = c.getColumnIndexOrThrow("to_position");
                    cursor_index_buffer_received = c.getColumnIndexOrThrow("buffer_received");
                    cursor_index_download_index = c.getColumnIndexOrThrow("download_index");

                    from_position = c.getLong(cursor_index_from_position);
                    to_position = c.getLong(cursor_index_to_position);
                    buffer_received = c.getLong(cursor_index_buffer_received);
                    download_index = c.getInt(cursor_index_download_index);

                    c.moveToNext();
                    // a fully received segment is only reported, the others resume where they stopped
                    if (from_position + buffer_received >= to_position + 1) {
                        // The range handler receives what 0 with the range length (to - from + 1)
                        // in arg1, then what 1 with arg1 0, both carrying the range index in arg2;
                        // for from 0, to 99 and 100 received, arg1 is 100.
                        this.rangeHandler.obtainMessage(0, (int) ((to_position - from_position) + 1), download_index).sendToTarget();
                        this.rangeHandler.obtainMessage(1, 0, download_index).sendToTarget();
                    } else {
                        // The received count is passed on, so the task knows how much of its
                        // inclusive from-to range has already arrived.
                        this.executor.execute(new RangeDownloadTask(this, download_index, from_position, to_position, buffer_received));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private void insertSegment(long mDownloadId, int downloadIndex, long fromPosition, long toPosition) {
        DownloadBufferRecord buffer = new DownloadBufferRecord();
        buffer.download_id = mDownloadId;
        buffer.download_index = downloadIndex;
        buffer.from_position = fromPosition;
        buffer.to_position = toPosition;
        DownloadDetailDao sqlHelper = new DownloadDetailDao();
        sqlHelper.insert(buffer);
    }

    /**
     * An empty result is closed and turned into null, so startSegments handles it the same as
     * having no saved ranges.
     */
    private Cursor querySegments() {
        DownloadDetailDao sqlHelper = new DownloadDetailDao();
        Cursor c = sqlHelper.queryByDownloadId(this.downloadTableId);
        if (c != null && c.getCount() == 0) {
            c.close();
            c = null;
        }
        return c;
    }

    /**
     * Stores the bytes received for one range, matched by row id and range index, and returns the
     * DAO's update result.
     */
    int updateSegmentProgress(long downloadId, int downloadIndex, long bufferReceived) {
        DownloadDetailDao sqlHelper = new DownloadDetailDao();
        ContentValues values = new ContentValues();
        values.put("buffer_received", bufferReceived);
        return sqlHelper.update(values, "download_id=" + downloadId + " and " + "download_index" + "=" + downloadIndex, null);
    }

    /**
     * Both ends of Range are inclusive: from 0 to 99 sends "bytes=0-99", which asks for 100 bytes.
     */
    void setRangeHeaders(HttpGet httpGet, int from, int to) {
        httpGet.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        httpGet.setHeader("Content-Type", "text/html; charset=utf-8");
        String value = "bytes=" + from + "-" + to;
        httpGet.setHeader("Range", value);
        httpGet.setHeader("Accept-Encoding", "gzip, deflate, sdch");
        httpGet.setHeader("Accept-Language", "en-US,en;q=0.8,zh;q=0.6,zh-CN;q=0.4");
        httpGet.setHeader("DNT", "1");
    }

    @Override
    public String toString() {
        return "Uri:" + this.uri.toString() + ", FileName:" + this.fileName + ", mFolderPath:" + this.folderPath + ", totalSize:" + this.totalSize + ", PRI:" + this.priority + ", DownloadStatus:" + this.downloadStatus + ", mDownloadFromWiFi:" + this.downloadFromWiFi;
    }

    /**
     * The notification starts as indeterminate progress; only a request whose status is
     * DOWNLOADING gets a ticker.
     */
    private void setupNotification() {
        this.notificationBuilder.setContentTitle(this.fileName);
        this.notificationBuilder.setProgress(0, 0, true);
        this.notificationBuilder.setContentText(NotificationText.DOWNLOADING_TEXT);
        this.notificationBuilder.setIcon(android.R.drawable.stat_sys_download);
        this.notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this.context, 0, new Intent(), 0));
        if (this.downloadStatus == DownloadStatus.DOWNLOADING) {
            this.notificationBuilder.setTicker(NotificationText.DOWNLOADING_TEXT + " " + this.fileName);
        } else {
            this.notificationBuilder.setTicker(null);
        }
    }

    final void showFinishNotification() {
        this.notificationBuilder.setContentText(NotificationText.FINISH_TEXT);
        this.notificationBuilder.setProgress(100, 0, false);
    }

    /**
     * Each update also replaces the delete intent (FLAG_UPDATE_CURRENT), so dismissing the
     * notification sends ACTION_PRIORITY_LOW with this request's id, and DownloadReceiver then
     * lowers the request's priority.
     */
    final void updateProgress(int percentage) {
        Logger.log("SampleSDK-DownloadRequest", "Progress:" + percentage);
        Intent intent = new Intent(EngineConfig.ACTION_PRIORITY_LOW);
        intent.putExtra("id", this.requestId);
        this.notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        this.notificationBuilder.setProgress(100, percentage, false);
    }

    /**
     * Tapping the finished notification sends ACTION_INSTALL with the file path and, when known,
     * the package name. FLAG_ONE_SHOT lets the intent fire once, and requestId as the request code
     * keeps the intents of different downloads apart.
     */
    final void showCompleteNotification() {
        Intent intent = new Intent(EngineConfig.ACTION_INSTALL);
        intent.putExtra("full_path", this.folderPath + File.separator + this.fileName);
        if (this.packageInfo != null) {
            intent.putExtra("pkg_name", this.packageInfo.packageName);
        }
        PendingIntent broadcast = PendingIntent.getBroadcast(this.context, this.requestId, intent, PendingIntent.FLAG_ONE_SHOT);
        this.notificationBuilder.setContentText(NotificationText.COMPLETE_TEXT);
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setAutoCancel(true);
        this.notificationBuilder.setContentIntent(broadcast);
        this.notificationBuilder.setIcon(android.R.drawable.stat_sys_download_done);

    }
}
