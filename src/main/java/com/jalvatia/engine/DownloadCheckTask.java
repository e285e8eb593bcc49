/*
 * Asks the download manager to reload pending downloads from the database, but only while external
 * storage reports ready.
 */
package com.jalvatia.engine;

import com.jalvatia.util.AdUtils;

class DownloadCheckTask implements Runnable {
    final DownloadManager manager;

    DownloadCheckTask(DownloadManager manager) {
        this.manager = manager;
    }

    public void run() {
        if (!AdUtils.isExternalStorageReady()) {
            return;
        }
        this.manager.queryPendingFromDb();
    }
}
