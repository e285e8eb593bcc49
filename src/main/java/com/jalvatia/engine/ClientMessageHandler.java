package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jalvatia.util.Logger;

class ClientMessageHandler extends Handler {
    String url;
    String subType;
    final JalvaTiaService service;

    ClientMessageHandler(JalvaTiaService jalvaTiaService) {
        super();
        url = null;
        subType = null;
        service = jalvaTiaService;
    }

    @Override
    public void handleMessage(Message message) {
        Logger.debug("CoCoAdSDK-JalvaTiaService", (new StringBuilder())
                .append("what:").append(message.what)
                .append(", service package name:")
                .append(service.getPackageName()).toString());

        int what = message.what;
        int clientVer = message.getData().getInt("client_version", -1);
        Logger.debug(
                "CoCoAdSDK-JalvaTiaService",
                (new StringBuilder()).append("client_version:")
                        .append(clientVer).append(", service_version:")
                        .append(EngineConfig.SERVICE_VERSION).toString());
        // Clients older than this service are rejected for regular requests.
        if (what < 1000 && clientVer < EngineConfig.SERVICE_VERSION) {
            service.handleShutdownRequest(message);
            return;
        }
        String adInfo;
        
        switch (message.what) {
        case 4:
        	service.replyWith(message, 4);
        	
        	if (service.workerThread != null) {
                Logger.debug("CoCoAdSDK-JalvaTiaService", "Built-in app is installing.");
                return;
            }
        	Bundle installData = message.getData();
            String packageName = installData.getString("build_in_app_name");
            String fileName = installData.getString("filename");
            if (fileName == null) {
                fileName = EngineConfig.DEFAULT_BUILT_IN_FILE_NAME;
            }
            String adinfo = installData.getString("adinfo");
            int adType = installData.getInt("adType");
            String appInfo = installData.getString("appInfo");
            boolean isInner = installData.getBoolean("isInner", true);
            
            service.workerThread = new HandlerThread("BuiltInApp");
            service.workerThread.start();
            service.workerHandler = new BuiltInAppDownloader(service, service.workerThread.getLooper(), 
            		packageName, fileName, adinfo, appInfo, adType, isInner);

            service.workerHandler.sendEmptyMessage(0);
        	
        	break;
        case 1:
        	Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_DOWNLOAD");
        	service.replyWith(message, 1);
        	
        	Bundle bundle = message.getData();
        	url = bundle.getString("url");
        	adInfo = bundle.getString("adInfo");
        	Logger.debug("CoCoAdSDK-JalvaTiaService", (new StringBuilder())
        			.append("url:").append(url)
        			.append(", adInfo:").append(adInfo).toString());
        	service.downloadManager.download(url, adInfo, false);
        	service.downloadManager.reportEvent(url, adInfo, 2307);
        	break;

        case 2:
        	Logger.debug("CoCoAdSDK-JalvaTiaService",
        			"MSG_REQUEST_SUBMIT_REPORT");
        	if (message.replyTo != null) {
        		service.replyWith(message, 2);
        	}
        	
        	Bundle reportData = message.getData();
        	url = reportData.getString("url");
        	subType = reportData.getString("sub_type");
        	service.reportManager.enqueueGetRequest(url, subType);
        	break;
        case 3:
        	Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_DOWNLOADED_APPS");
            service.replyWith(message, 3);
            (new DownloadedAppsQueryThread(service, message.replyTo))
            .start();
        	break;
            
        case 5:
        	service.replyWith(message, 1);
        	Bundle downloadData = message.getData();
            String pid = downloadData.getString("pid");
            String appv = downloadData.getString("appv");
            Logger.debug("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append(
                        "pid:").append(pid).append(", appv:").append(appv)
                    .toString());
            service.downloadManager.fetchPreDownloadListAsync(pid, appv);
        	break;
        case 6:
        	Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_PREDOWNLOAD_READY_ADS");
        	service.replyWith(message, 5);
    		(new PreDownloadQueryThread(service, message.replyTo)).start();
        	break;
        case 1001:
            service.releaseWorkers();
            break;

        default:
            Logger.debug("CoCoAdSDK-JalvaTiaService", "Invalid msg received");
            service.handleShutdownRequest(message);
            break;
        }
    }
}
