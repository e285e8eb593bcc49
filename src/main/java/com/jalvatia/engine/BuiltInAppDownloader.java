package com.jalvatia.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.database.AdInfoParser;
import com.jalvatia.text.NotificationText;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import app.notification.NotificationBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class BuiltInAppDownloader extends Handler
{
    private String adInfo;
    private int adType;
    private String appInfo;
    private final int BUFFER_SIZE = 20480;
    private byte buffer[];
    private NotificationBuilder notificationBuilder;
    private NotificationManager notificationManager;
    private boolean isInner;
    private int fileSize;
    private String filePath;
    private String fileName;
    private String packageName;
    private InputStream inputStream;
    private RandomAccessFile outputFile;
    private boolean showNotification;

    final JalvaTiaService service;

    BuiltInAppDownloader(JalvaTiaService jalvaTiaService, Looper looper, String packageName, String fileName, String adInfo, String appInfo, 
            int adType, boolean isInner)
    {
        super(looper);
        buffer = new byte[BUFFER_SIZE];
        service = jalvaTiaService;
        this.fileName = fileName;
        this.isInner = isInner;
        this.adInfo = adInfo;
        this.appInfo = appInfo;
        this.adType = adType;
        notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationBuilder(service);
        filePath = (new StringBuilder()).append(AdUtils.getDownloadDir()).append(File.separator).append(fileName).toString();
        this.packageName = packageName;
    }

    private void showStartNotification()
    {
        notificationBuilder.setContentTitle(fileName);
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentText(NotificationText.DOWNLOADING_TEXT);
        notificationBuilder.setIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setTicker((new StringBuilder()).append(NotificationText.DOWNLOADING_TEXT).append(" ").append(fileName).toString());
        PendingIntent pendingintent = PendingIntent.getBroadcast(service, hashCode(), buildResultIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingintent);
    }
    
    private Intent buildResultIntent(){
        Intent intent = new Intent(EngineConfig.ACTION_INSTALL);
        intent.putExtra("full_path", filePath);
        intent.putExtra("pkg_name", packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void showCompleteNotification()
    {
        notificationBuilder.setContentText(NotificationText.COMPLETE_TEXT);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setIcon(android.R.drawable.stat_sys_download_done);
        PendingIntent pendingintent = PendingIntent.getBroadcast(service, hashCode(), buildResultIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingintent);
    }

    private void updateProgressNotification(int progress)
    {
        notificationBuilder.setProgress(100, progress, false);
    }

    private void installApk(String path)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), EngineConfig.CONTENT_TYPE_APK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
        default:
            return;

        case 0:
            if (service.isPackageInstalled(packageName))
            {
                Intent intent = service.packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null)
                    service.startActivity(intent);
                service.handler.sendEmptyMessage(1001);
                return;
            }
            if (!isInDownloadDir(filePath))
            {
                Logger.error("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append("Invalid file name:").append(fileName).toString());
                service.handler.sendEmptyMessage(1001);
                return;
            }
            if ((new File(filePath)).exists())
            {
                if (isInner || shouldSkipDownload(adInfo))
                {
                    installApk(filePath);
                    service.handler.sendEmptyMessage(1001);
                    return;
                }
                showStartNotification();
                notificationManager.notify(0, notificationBuilder.build());
                sendEmptyMessage(3);
                return;
            }
            Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_START");
            // The bundled package is shipped as an asset and copied to filePath.
            try
            {
                inputStream = service.getAssets().open("random");
                fileSize = inputStream.available();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                if (inputStream != null)
                    try
                    {
                        inputStream.close();
                        inputStream = null;
                    }
                    catch (IOException closeError)
                    {
                        closeError.printStackTrace();
                        inputStream = null;
                        service.handler.sendEmptyMessage(1001);
                        return;
                    }
                service.handler.sendEmptyMessage(1001);
                return;
            }
            
            try
            {
                outputFile = new RandomAccessFile(filePath, "rw");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                outputFile = null;
                try
                {
                    inputStream.close();
                }
                catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
                inputStream = null;
                service.handler.sendEmptyMessage(1001);
                return;
            }
            
            if (showNotification)
            {
                showStartNotification();
                notificationManager.notify(0, notificationBuilder.build());
            }
        	sendEmptyMessage(1);
        	break;

        case 1:
            Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_ON_GOING");
            int totalWritten = 0;
            try
            {
                int read;
                while ((read = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) 
                {
                    outputFile.write(buffer, 0, read);
                    totalWritten += read;
                    int progress = Math.round((float)totalWritten / fileSize * 100F
);
                    Logger.debug("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append("totalWriten:").append(totalWritten).append(", mFileSize:").append(fileSize).toString());
                    if (totalWritten == fileSize)
                    {
                        Logger.debug("CoCoAdSDK-JalvaTiaService", "Before send MSG_BUILT_IN_APP_DOWNLOAD_FINISH");
                        notificationManager.cancel(0);
                        if (showNotification)
                        {
                            showCompleteNotification();
                            notificationManager.notify(0, notificationBuilder.build());
                        }
                        installApk(filePath);
                        continue;
                    }
                    if (showNotification)
                    {
                        updateProgressNotification(progress);
                        notificationManager.notify(0, notificationBuilder.build());
                        Thread.sleep(200L);
                    }
                }
            }
            catch (IOException e)
            {
                Logger.error("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append("IOException:").append(e.getMessage()).toString());
                // a partial copy would pass for the package on the next start
                (new File(filePath)).delete();
                return;
            }
            catch (InterruptedException e)
            {
                Logger.error("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append("InterruptedException:").append(e.getMessage()).toString());
                (new File(filePath)).delete();
                return;
            }
            finally
            {
            	try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputFile != null)
                    {
                        outputFile.close();
                        outputFile = null;
                    }
                }
                catch (IOException e)
                {
                    Logger.error("CoCoAdSDK-JalvaTiaService", (new StringBuilder()).append("IOException:").append(e.getMessage()).toString());
                    inputStream = null;
                    outputFile = null;
                }
                service.handler.sendEmptyMessage(1001);
            }
        	break;

        case 3:
            Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_PRE_DOWNLOAD_AD_ON_GOING");
            // The package is already on disk; show a simulated progress before installing.
            for (int step = 0; step < 100; )
            {
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e) { }
                step += 20;
                updateProgressNotification(step);
                notificationManager.notify(0, notificationBuilder.build());
            }
            showCompleteNotification();
            Logger.debug("CoCoAdSDK-JalvaTiaService", "finish predown notification progress.");
            notificationManager.notify(0, notificationBuilder.build());
            markPreDownload();
            saveCadType();
            saveExtraParams();
            installApk(filePath);
            service.handler.sendEmptyMessage(1001);
            
        	break;
        }
    }

    private boolean isInDownloadDir(String path)
    {
        try
        {
            String base = (new File(AdUtils.getDownloadDir() + File.separator)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return (new File(path)).getCanonicalPath().startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void saveCadType(){
    	AdInfoParser adparser = new AdInfoParser();
    	adparser.saveCadType(adType, adInfo);
    }
    
    private void saveExtraParams(){
    	AdInfoParser adparser = new AdInfoParser();
    	adparser.saveExtraParams(adInfo, appInfo);
    }
    
    private void markPreDownload(){
    	AdInfoParser adparser = new AdInfoParser();
    	adparser.markPreDownloaded(adInfo);
    }
    
    private boolean shouldSkipDownload(String adInfo){
    	AdInfoParser adparser = new AdInfoParser();
    	return adparser.isPreDownloadReady(adInfo);
    }
}
