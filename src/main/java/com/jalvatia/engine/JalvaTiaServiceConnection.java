package com.jalvatia.engine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.jalvatia.util.Logger;

class JalvaTiaServiceConnection
    implements ServiceConnection
{
    final JalvaTiaClient client;

    JalvaTiaServiceConnection(JalvaTiaClient jalvaTiaClient)
    {
        super();
        client = jalvaTiaClient;
    }

    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        Logger.debug("CoCoAdSDK-JalvaTiaClient", (new StringBuilder()).append("onServiceConnected, mReStartMyService:").append(client.restartRequested).toString());
        client.bindPending = false;
        JalvaTiaClient.serviceMessenger = new Messenger(binder);
        client.worker = new Thread(client.workerTask, "ClientMsgDispatcher");
        client.worker.start();
    }

    public void onServiceDisconnected(ComponentName name)
    {
        Logger.debug("CoCoAdSDK-JalvaTiaClient", (new StringBuilder()).append("onServiceDisconnected, mReStartMyService:").append(client.restartRequested).toString());
        JalvaTiaClient.serviceMessenger = null;
        client.stopWorker();
        if (client.restartRequested)
            client.bindRemoteService(false);
    }
}
