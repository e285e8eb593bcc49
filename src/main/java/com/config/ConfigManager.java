/*
 * Singleton that holds per-app config listeners and syncs each app's targeting values with the
 * server. A main-thread Handler posts the sync runnable two seconds after construction. syncAll
 * checks shouldSync once, then sends one /target/query request per app that has a listener.
 * ConfigResponseHandler writes the answer into this manager's preferences and notifies the
 * listener.
 */
package com.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * App配置项的管理类.
 */
public class ConfigManager {
    
    /**
     * 处理同步的Handler.
     */
    Handler handler = null;
    
    /**
     * 每app key与Listener的映射.
     */
    Map<String, ConfigListener> listeners = new HashMap<String, ConfigListener>();
    
    /**
     * 已注册的TargetInfo管理类.
     */
    private TargetInfo store = null;
    
    /**
     * App的上下文.
     */
    private Context context = null;
    
    /**
     * 多少时间（毫秒）同步一次.
     */
    static int interval = 15 * 60 * 1000;
    
    /**
     * 同步的最小间隔.
     */
    private static int syncInterval = 1 * 60 * 1000;
    
    static final String TAG = "CocoaConfig "
            + ConfigManager.class.getSimpleName();
    
    private static ConfigManager instance = null;
    
    static {
        // Debug builds shorten the interval to five minutes and the minimum gap between syncs to
        // one second.
        if (DebugFlags.debug) {
            interval = 5 * 60 * 1000;
            syncInterval = 1 * 1000;
            Log.d(TAG, "use debug interval:" + interval);
        }
    }
    
    /**
     * Only the first caller's Context is kept; later calls return the existing manager whatever
     * context they pass.
     */
    protected static ConfigManager getInstance(Context context) {
        if (null == instance) {
            instance = new ConfigManager(context);
        }
        return instance;
    }
    
    private ConfigManager(Context context) {
        this.context = context;
        this.store = TargetInfo.getInstance(context);
        handler = new Handler(Looper.getMainLooper());
        
        // syncRunnable is set by a field initializer, which runs before this constructor body, so
        // it already exists when it is posted here.
        handler.postDelayed(syncRunnable, 2 * 1000);
    }
    
    private Runnable syncRunnable = new SyncRunnable(this);
    
    protected void setInterval(int value) {
        Log.d(TAG, "use custom interval:" + value);
        interval = value;
    }
    
    /**
     * Only apps with a registered listener are synced, and a single shouldSync check gates all of
     * them.
     */
    protected void syncAll() {
        if (!shouldSync()) {
            return;
        }
        Iterator<String> keys = listeners.keySet().iterator();
        while (keys.hasNext()) {
            String appId = keys.next();
            Log.d(TAG, "sync timer appId = " + appId);
            syncApp(appId);
        }
    }
    
    protected void saveConfig(String appId, String key, String value) {
        store.putGroupInfo(appId, key, value);
    }
    
    /**
     * The package name collected by TargetInfo is the default identifier. A per-app appIdentifier
     * value overrides it and is then removed from the group, so it is sent only as its own
     * parameter. The stored server timestamp, empty before the first success, is sent back with
     * each query.
     */
    protected void syncApp(String appId) {
        String appIdentifier = store.getAppInfo().get("appIdentifier");
        Map<String, String> groupInfo = store.getGroupInfo(appId);
        
        String groupAppIdentifier = groupInfo
                .get(ConfigKey.appIdentifier.name());
        if (null != groupAppIdentifier) {
            appIdentifier = groupAppIdentifier;
        }
        groupInfo = store.getGroupInfo(appId);
        groupInfo.remove(ConfigKey.appIdentifier.name());
        
        RequestParams params = new RequestParams();
        params.put("appId", appId);
        params.put("timestamp", prefs().getString("timestamp", ""));
        params.put("sdk_version", "1.0.1");
        params.put("appIdentifier", appIdentifier);
        params.put("targetGroup", groupInfo);
        ConfigHttpClient.postRequest("/target/query", params,
                new ConfigResponseHandler(this));
    }
    
    /**
     * The first three calls per process always allow a sync and leave sync_time untouched. After
     * that a sync is allowed when no sync_time is stored, or when more than syncInterval has
     * passed; in the second case each check also stores the current time. With a one-minute gap, a
     * check 30 s after the stored time returns false and moves that time forward.
     */
    private boolean shouldSync() {
        long timestamp = System.currentTimeMillis();
        long sync_time = prefs().getLong("sync_time", 0);
        int syncTimes = 3;
        if (syncAttempts < syncTimes) {
            syncAttempts++;
            return true;
        }
        if (sync_time == 0) {
            return true;
        }
        boolean toSync = false;
        try {
            if ((timestamp - sync_time) > syncInterval) {

                toSync = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = edit();
        editor.putLong("sync_time", timestamp);
        editor.commit();
        Log.d(TAG, "sync=" + (toSync ? "true" : "false"));
        return toSync;
    }
    
    /**
     * 保存一项数值.
     */
    protected SharedPreferences.Editor edit() {
        return prefs().edit();
    }
    
    /**
     * 取某项数值对象.
     */
    protected SharedPreferences prefs() {
        return context.getSharedPreferences("cocoa_data_config", Context.MODE_PRIVATE);
    }
    
    /**
     * Keeps one listener per app id; a second call for the same id replaces the first.
     */
    protected void addListener(String appId, ConfigListener listener) {
        listeners.put(appId, listener);
        Iterator<String> keys = listeners.keySet().iterator();
        while (keys.hasNext()) {
            Log.d(TAG, "add listener for appId=" + keys.next());
        }
    }
    
    /**
     * Static, so the three free sync attempts are counted across the whole process, not per
     * manager.
     */
    private static int syncAttempts = 0;
}
