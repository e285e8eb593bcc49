package com.jalvatia.engine;

class RestartDelayTask implements Runnable
{
    final ClientActionReceiver owner;

    RestartDelayTask(ClientActionReceiver receiver)
    {
        super();
        owner = receiver;
    }

    public void run()
    {
        try
        {
            Thread.sleep(3000L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return;
        }
        owner.client.bindRemoteService(true);
    }
}
