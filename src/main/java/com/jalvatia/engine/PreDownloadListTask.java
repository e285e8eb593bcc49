/*
 * Fetches the pre-download list and stores its items through AdInfoParser. A date file in the
 * download folder is checked by the manager's isPreDownloadedToday. When that check passes, the
 * fetch is skipped and only queryPreDownloads runs. Otherwise the list is requested, and a
 * successful reply writes the date file, stores each tagged item, then calls queryPreDownloads.
 */
package com.jalvatia.engine;

import com.jalvatia.database.AdInfoParser;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpClient;
import com.jalvatia.response.PreDownloadResponse;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.io.File;

public class PreDownloadListTask implements Runnable {
    private String mAppVersion;
    private String mPid;
    final DownloadManager manager;

    public PreDownloadListTask(DownloadManager downloadManager, String mPid, String mAppVersion) {
        this.manager = downloadManager;
        this.mPid = mPid;
        this.mAppVersion = mAppVersion;
    }

    public void run() {
        Logger.log("SampleSDK-DownloadManager", "begin get predownload list.");
        String filePath = AdUtils.getDownloadDir();
        // Without a download folder nothing is fetched or queried.
        if (filePath == null) {
            Logger.log("SampleSDK-DownloadManager", "sdcard not exits or make dirs failed.");
            return;
        }
        filePath = filePath + File.separator + EngineConfig.PRE_DOWNLOAD_LIST_FILE;
        if (this.manager.isPreDownloadedToday(filePath)) {
            Logger.log("SampleSDK-DownloadManager", "today has get list yet.");
            this.manager.queryPreDownloads();
            return;
        }
        String url = UrlBuilder.buildPreDownloadListUrl(this.mPid, this.mAppVersion);
        String responseBody = null;
        try {
            responseBody = HttpClient.getInstance(this.manager.context).request(String.class, url, "GET", null);
            PreDownloadResponse response = new PreDownloadResponse();
            response.parse(responseBody);
            // Only a successful reply writes the date file, so a failed fetch leaves it as it was.
            if (response != null && response.isSuccess()) {
                Logger.log("SampleSDK-DownloadManager", "get predown list return.");
                this.manager.writeDownloadDate(filePath);
                AdInfoParser adParser = new AdInfoParser();
                for (PreDownloadData item : response.getDataList()) {
                    // Marks each ad as pre-downloaded and appends its type: for example, adInfo
                    // "x=1" with type 2 gives "x=1&pred=1&adtype=2".
                    item.adInfo = item.adInfo + "&pred=1&adtype=" + item.type;
                    // localPath holds the pid and app version as a query string, for example
                    // "pid=7&appv=1.0".
                    item.localPath = "pid=" + this.mPid + "&" + "appv" + "=" + this.mAppVersion;
                    adParser.add(item);
                }
                this.manager.queryPreDownloads();
            }
        } catch (PBException e) {
            // A PBException is only printed, and queryPreDownloads is not called.
            e.printStackTrace();
        }
    }
}
