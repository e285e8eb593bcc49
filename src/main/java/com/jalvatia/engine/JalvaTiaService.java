/*
 * Service that apps bind to by Messenger; their messages arrive at ClientMessageHandler through
 * the service's handler. onCreate opens the database, network listener, download and report
 * managers, stats reporter and package-change receiver, then loads the optional remote config,
 * which may register the snapshot checker; onDestroy releases them. It is started as well as bound
 * and returns START_STICKY, and it announces restarts and shutdowns through the
 * ACTION_SERVICE_RESTARTED and ACTION_SERVICE_STOPPED broadcasts that clients listen for.
 */
package com.jalvatia.engine;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.checker.AppSnapshotChecker;
import com.jalvatia.checker.Checker;
import com.jalvatia.checker.CheckerManager;
import com.jalvatia.database.DatabaseManager;
import com.jalvatia.connectivity.NetworkMonitor;
import com.jalvatia.receiver.PackageChangeReceiver;
import com.jalvatia.report.ReportManager;
import com.jalvatia.stats.StatsReporter;
import com.jalvatia.util.ContextHelper;
import com.jalvatia.util.Logger;
import com.config.ConfigApi;
import com.config.ConfigKey;

public class JalvaTiaService extends Service {

    private static final String TAG = "CoCoAdSDK-JalvaTiaService";

	/**
	 * releaseWorkers clears pending work on the handler before quitting the thread and sets both
	 * to null, so calling it twice is harmless.
	 */
	HandlerThread workerThread;
	Handler workerHandler;

    ReportManager reportManager;
    DownloadManager downloadManager;
    private NetworkMonitor networkMonitor;
    private StatsReporter statsReporter;
    private DatabaseManager dataManager;
	/**
	 * Also passed to DownloadManager, so download events and client requests arrive on the same
	 * Handler.
	 */
	Handler handler = new ClientMessageHandler(JalvaTiaService.this);
    private final Messenger messenger = new Messenger(handler);
    private CheckerManager checkerManager;
    private Checker snapshotChecker;
    private PackageChangeReceiver packageReceiver;

	PackageManager packageManager;
	private boolean checkerRegistered = false;


    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate, service package name:" + this.getPackageName());
        super.onCreate();

        dataManager = DatabaseManager.getInstance();
        dataManager.init(JalvaTiaService.this);
        networkMonitor = NetworkMonitor.getInstance(JalvaTiaService.this);
        networkMonitor.startListening();
        downloadManager = DownloadManager
                .getInstance(JalvaTiaService.this, handler);
        downloadManager.initialize();
        downloadManager.setStatusListener(networkMonitor);

        reportManager = ReportManager.getInstance(JalvaTiaService.this);
        ContextHelper.init(JalvaTiaService.this, null);

        statsReporter = StatsReporter.getInstance(JalvaTiaService.this);
        statsReporter.start();

        checkerManager = new CheckerManager(this);
        snapshotChecker = new AppSnapshotChecker(this);

        packageReceiver = new PackageChangeReceiver(this);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        packageManager = getPackageManager();
        
        initRemoteConfig();
    }
    
    /**
     * Nothing below runs unless class com.config.ConfigApi can be loaded. Without this check, the direct
     * calls would fail with NoClassDefFoundError when it is absent.
     */
    private void initRemoteConfig() {
    	// The remote config library is optional; skip when it is absent.
    	try{
			Class.forName("com.config.ConfigApi");
		}
		catch (ClassNotFoundException e) {
			return;
		}
    	
		ConfigApi.init(this, EngineConfig.CONFIG_ID);
        ConfigApi.putConfig(EngineConfig.CONFIG_ID, ConfigKey.appIdentifier, "com.jalvatia.punchboxservice");
        ConfigApi.putConfig(EngineConfig.CONFIG_ID, ConfigKey.appVersion, String.valueOf(EngineConfig.SERVICE_VERSION));

        // Interval in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000, that is two hours.
        ConfigApi.setSyncInterval(2* 60 * 60 * 1000);
        ConfigApi.addListener(EngineConfig.CONFIG_ID, new ServiceCallback(this));
        
        registerCheckerIfEnabled();
    }

    /**
     * Calls ConfigApi directly, so it must only run after the class check in initRemoteConfig has passed.
     * The flag defaults to false. checkerRegistered records whether the checker was registered, so
     * onDestroy unregisters only then.
     */
    final void registerCheckerIfEnabled() {
        checkerRegistered = ConfigApi.getBoolean(EngineConfig.CONFIG_ID, EngineConfig.CONFIG_CHECKER_ENABLED, false);
        if(checkerRegistered) checkerManager.registerChecker(snapshotChecker);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        reportManager.release();
        downloadManager.uninitialize();
        networkMonitor.stopListening();
        dataManager.close();
        statsReporter.stop();
        // The package receiver has to be unregistered here, or Android reports it as leaked when
        // the service is destroyed.
        unregisterReceiver(packageReceiver);
        if(checkerRegistered) checkerManager.unregisterChecker(snapshotChecker);
        releaseWorkers();
    }

    final void releaseWorkers() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
		}

		if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand, service package name:" + this.getPackageName());
        // A null intent comes when the system restarts the sticky service after its process was
        // killed; no restart broadcast is sent then.
        if (intent == null) return START_STICKY;

        // restart_by_me is set by JalvaTiaClient.bindRemoteService(true); clients receiving
        // ACTION_SERVICE_RESTARTED rebind unless they asked for the restart themselves.
        boolean restartByMe = intent.getBooleanExtra("restart_by_me", false);
        if (restartByMe) sendBroadcast(new Intent(EngineConfig.ACTION_SERVICE_RESTARTED));

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg) {
        Logger.debug(TAG, "onBind");
        // Every binding client gets the same messenger; answers go to the replyTo of each incoming
        // message.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind");
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

  /**
   * A RemoteException, such as when the client process has died, is printed and otherwise ignored.
   */
  final void replyWith(Message originalMessage, int reply) {
    final Message replyMessage = Message.obtain(null, reply);
      try {
          originalMessage.replyTo.send(replyMessage);
      } catch (RemoteException e) {
          e.printStackTrace();
      }
  }


	/**
	 * Flag 0 asks for no extra details; NameNotFoundException is the answer for a package that is
	 * not installed.
	 */
	boolean isPackageInstalled(String packageName) {
		try {
			packageManager.getApplicationInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

    /**
     * Replies 1000 to the sender first, then broadcasts ACTION_SERVICE_STOPPED so each client's
     * ClientActionReceiver stops its worker and unbinds; after stopSelf, onDestroy runs once no
     * client is still bound.
     */
    void handleShutdownRequest(Message requestMessage) {
        replyWith(requestMessage, 1000);
        sendBroadcast(new Intent(EngineConfig.ACTION_SERVICE_STOPPED));
      stopSelf();
    }
}
