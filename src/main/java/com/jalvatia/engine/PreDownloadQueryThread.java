package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.database.AdInfoParser;
import com.jalvatia.util.Logger;

import java.util.ArrayList;
import java.util.List;

class PreDownloadQueryThread extends Thread {
    final JalvaTiaService service;
    ArrayList<PreDownloadData> preDownloadList;
    Messenger replyMessenger;

    PreDownloadQueryThread(JalvaTiaService jalvaTiaService,
            Messenger messenger) {
        super();
        preDownloadList = new ArrayList<PreDownloadData>();
        service = jalvaTiaService;
        replyMessenger = messenger;
    }

    @Override
    public void run() {
        AdInfoParser adparser = new AdInfoParser();
        
        Message message = Message.obtain(null, 101);
        Bundle bundle = new Bundle();
        
        List<PreDownloadData> preDataList = adparser.getPreDownloadList();
        if (preDataList == null) {
            return;
        }
        
        for (PreDownloadData predataitem : preDataList) {
        	if (predataitem.isDownloadComplete() && predataitem.isValid() && !predataitem.isInstalled()) {
        		preDownloadList.add(predataitem);
        	}
        }

        bundle.putParcelableArrayList("predown_list", preDownloadList);

        message.setData(bundle);
        try {
            replyMessenger.send(message);
        } catch (RemoteException e) {
            Logger.error("CoCoAdSDK-JalvaTiaService",
                    "Remote app died, we can do nothing.");
        }
    }
}
