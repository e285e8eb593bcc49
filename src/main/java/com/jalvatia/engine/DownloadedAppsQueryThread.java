package com.jalvatia.engine;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.database.AdInfoParser;
import com.jalvatia.database.DownloadCompleteDao;
import com.jalvatia.util.Logger;

import java.util.ArrayList;

class DownloadedAppsQueryThread extends Thread {
    final JalvaTiaService service;
    ArrayList<DownloadedAppInfo> downloadedApps;
    Messenger replyMessenger;

    DownloadedAppsQueryThread(JalvaTiaService jalvaTiaService,
            Messenger messenger) {
        super();
        downloadedApps = new ArrayList<DownloadedAppInfo>();
        service = jalvaTiaService;
        replyMessenger = messenger;
    }

    @Override
    public void run() {
        Cursor cursor;
        DownloadCompleteDao dao = new DownloadCompleteDao();
        Message message = Message.obtain(null, 100);
        Bundle bundle = new Bundle();
        cursor = dao.queryAll();
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    DownloadedAppInfo info = new DownloadedAppInfo();
                    info.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
                    info.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("packageName")));
                    String adInfo = cursor.getString(cursor.getColumnIndexOrThrow("adInfo"));
                    // Pre-downloaded ads are listed only once they are ready.
                    if (adInfo != null && adInfo.indexOf("&pred=1") > -1) {
                    	AdInfoParser adParser = new AdInfoParser();
                    	if (adParser.isPreDownloadReady(adInfo) == false) {
                    		continue;
                    	}
                    }
                    info.setAdInfo(adInfo);

                    downloadedApps.add(info);
                }

                bundle.putParcelableArrayList("app_list", downloadedApps);
            }
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }

        message.setData(bundle);
        try {
            replyMessenger.send(message);
        } catch (RemoteException e) {
            Logger.error("CoCoAdSDK-JalvaTiaService",
                    "Remote app died, we can do nothing.");
        }
    }
}
