package com.jalvatia.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.database.DownloadDetailDao;
import com.jalvatia.util.Logger;

/**
 * Runs on the request's own thread and collects what the ranges report: 0 bytes received (arg1)
 * by range arg2, 1 range complete, 2 range cancelled, 3 range failed with code arg1. Progress is
 * stored per range in download_detail. Once every range has ended, the manager's handler gets
 * the finish, the cancel or the error.
 */
class RangeHandler extends Handler {
    final DownloadRequest request;
    private long[] received;
    private int percentage = -1;
    private int errorCode;

    RangeHandler(DownloadRequest request, Looper looper) {
        super(looper);
        this.request = request;
        this.received = new long[request.threadCount];
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            this.received[msg.arg2] += msg.arg1;
            this.request.updateSegmentProgress(this.request.downloadTableId, msg.arg2, this.received[msg.arg2]);
            long total = 0;
            for (long bytes : this.received) {
                total += bytes;
            }
            int progress = (int) (total * 100 / this.request.totalSize);
            if (progress != this.percentage) {
                this.percentage = progress;
                this.request.updateProgress(progress);
                this.request.managerHandler.obtainMessage(DownloadManager.WHAT_DOWNLOAD_UPDATE, this.request.notificationBuilder).sendToTarget();
            }
            return;
        case 1:
            this.request.finishedCount++;
            break;
        case 2:
            this.request.cancelledCount++;
            break;
        default:
            this.request.failedCount++;
            this.errorCode = msg.arg1;
            break;
        }
        if (!this.request.allSegmentsEnded()) {
            return;
        }
        Logger.log("SampleSDK-DownloadRequest", "finished:" + this.request.finishedCount + ", cancelled:" + this.request.cancelledCount + ", failed:" + this.request.failedCount);
        if (this.request.failedCount > 0) {
            this.request.onAttemptFailed(DownloadStatus.FAILED);
            this.request.managerHandler.obtainMessage(DownloadManager.WHAT_ERROR, this.errorCode, 0).sendToTarget();
        } else if (this.request.cancelledCount > 0) {
            // preempted: the stored progress lets the next start resume
            this.request.onAttemptFailed(DownloadStatus.INTERRUPTED);
            this.request.managerHandler.sendEmptyMessage(DownloadManager.WHAT_DOWNLOAD_CANCEL_COMPLETED);
        } else {
            this.request.packageInfo = this.request.context.getPackageManager().getPackageArchiveInfo(this.request.getFullPath(), 0);
            this.request.deleteDownloadRecord();
            new DownloadDetailDao().deleteByDownloadId(this.request.downloadTableId);
            this.request.showCompleteNotification();
            this.request.managerHandler.obtainMessage(DownloadManager.WHAT_DOWNLOAD_FINISH, this.request.notificationBuilder).sendToTarget();
        }
    }
}
