package com.jalvatia.engine;

import android.os.Handler;
import android.os.Message;

import com.jalvatia.util.Logger;

class ServiceResponseHandler extends Handler
{
    final JalvaTiaClient client;

    ServiceResponseHandler(JalvaTiaClient jalvaTiaClient)
    {
        super();
        client = jalvaTiaClient;
    }

    @Override
    public void handleMessage(Message message)
    {
        Logger.debug("CoCoAdSDK-JalvaTiaClient", (new StringBuilder()).append("Respond from Service:").append(message.what).toString());
        switch (message.what)
        {
        case 100: 
            Logger.debug("CoCoAdSDK-JalvaTiaClient", "mLock.release()");
            client.replySemaphore.release();
            client.deliverAppList(message);
            return;

        case 1000: 
            client.restartRequested = true;
            return;

        case 101: 
            client.deliverPreDownloadList(message);
            return;

        default:
            return;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 2000: 
            Logger.debug("CoCoAdSDK-JalvaTiaClient", "mLock.release()");
            client.replySemaphore.release();
            return;
        }
    }
}
