package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.util.Logger;

class MessageSendLoop
    implements Runnable
{
    final JalvaTiaClient client;

    MessageSendLoop(JalvaTiaClient jalvaTiaClient)
    {
        super();
        client = jalvaTiaClient;
    }

    public void run()
    {
        do
        {
            if (Thread.interrupted())
                break;
            try
            {
                Message message = client.messageQueue.awaitHead();
                client.dumpQueue();
                if (message == null)
                {
                    Logger.debug("CoCoAdSDK-JalvaTiaClient", "msg is null");
                    continue;
                }
                // read once: the main thread clears it when the service disconnects
                Messenger serviceMessenger = JalvaTiaClient.serviceMessenger;
                if (serviceMessenger != null)
                {
                    Logger.debug("CoCoAdSDK-JalvaTiaClient", (new StringBuilder()).append("Send msg:").append(message.what).toString());
                    serviceMessenger.send(message);
                    if (message.what == 1)
                    {
                        Bundle bundle = message.getData();
                        String url = bundle.getString("url");
                        String adInfo = bundle.getString("adInfo");
                        client.reportEvent(url, adInfo, 2306);
                    }
                    Logger.debug("CoCoAdSDK-JalvaTiaClient", "mLock.acquire()");
                    // Wait until the service has answered this message.
                    client.replySemaphore.acquire();
                    Logger.debug("CoCoAdSDK-JalvaTiaClient", "Service respond received.");
                    client.messageQueue.remove(message);
                    continue;
                }
                if (message.what == 1)
                {
                    Bundle bundle = message.getData();
                    String url = bundle.getString("url");
                    String adInfo = bundle.getString("adInfo");
                    client.reportEvent(url, adInfo, 2206);
                }
                return;
            }
            catch (RemoteException e)
            {
                client.bindRemoteService(false);
                return;
            }
            catch (InterruptedException e)
            {
                Logger.debug("CoCoAdSDK-JalvaTiaClient", "Interrupt exception received");
                return;
            }
        }
        while (true);
    }
}
