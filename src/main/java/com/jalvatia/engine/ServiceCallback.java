package com.jalvatia.engine;

import com.config.ConfigListener;

class ServiceCallback
    implements ConfigListener
{
    final JalvaTiaService service;

    ServiceCallback(JalvaTiaService jalvaTiaService)
    {
        super();
        service = jalvaTiaService;
    }

    public void onConfigChanged()
    {
        service.registerCheckerIfEnabled();
    }
}
