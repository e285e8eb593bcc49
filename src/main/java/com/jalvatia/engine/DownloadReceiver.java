/*
 * Handles the two broadcasts that download notifications send. The install action first tries to
 * open an app that is already installed under the given package name. Otherwise it installs the
 * APK at the given path, but only if the file lies inside the download directory, exists and
 * parses as a package archive. The low-priority action demotes the manager's current request when
 * the broadcast id matches it.
 */
package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.io.File;
import java.io.IOException;

class DownloadReceiver extends BroadcastReceiver {
    final DownloadManager downloadManager;

    DownloadReceiver(DownloadManager manager) {
        super();
        this.downloadManager = manager;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("SampleSDK-DownloadManager", "action:" + intent.getAction());
        String fullPath;
        // Launching returns early, so an installed app is opened rather than reinstalled; with no
        // launch intent the code falls through to the file checks.
        if (action.equals(EngineConfig.ACTION_INSTALL)) {
            fullPath = intent.getStringExtra("full_path");
            String pkgName = intent.getStringExtra("pkg_name");
            Logger.log("SampleSDK-DownloadManager", "pkgName:" + pkgName + ", full_path:" + fullPath);
            if (pkgName != null) {
                if (this.downloadManager.getInstalledPackageInfo(pkgName) != null) {
                    Intent launchIntent = this.downloadManager.packageManager.getLaunchIntentForPackage(pkgName);
                    if (launchIntent != null) {
                        this.downloadManager.context.startActivity(launchIntent);
                        return;
                    }
                }
            }
            if (isInDownloadDir(fullPath) && new File(fullPath).exists() && this.downloadManager.packageManager.getPackageArchiveInfo(fullPath, 0) != null) {
                this.downloadManager.installApk(fullPath);
            }
        } else if (action.equals(EngineConfig.ACTION_PRIORITY_LOW)) {
            if (this.downloadManager.currentRequest == null) {
                return;
            }
            // The id is the request's adInfo hash, placed on the notification's delete intent by
            // DownloadRequest.updateProgress; a broadcast without the extra reads as 0.
            if (intent.getIntExtra("id", 0) == this.downloadManager.currentRequest.getRequestId()) {
                this.downloadManager.currentRequest.setPriority(Priority.LOW);
            }
        }
    }

    /**
     * Returns false for a null directory or path, or when a path cannot be resolved.
     */
    private static boolean isInDownloadDir(String fullPath) {
        String dir = AdUtils.getDownloadDir();
        if (dir == null || fullPath == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the comparison. The added
            // separator keeps a sibling from matching: with base "/d/dl", the path "/d/dl2/x.apk"
            // fails and "/d/dl/x.apk" passes.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
