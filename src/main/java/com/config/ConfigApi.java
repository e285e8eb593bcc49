/*
 * Public entry point for config and statistics. init creates the shared ConfigManager, optionally
 * stores a channel and a report mode, then starts statistics. The other methods forward to
 * ConfigHelper or to the manager.
 */
package com.config;

import android.content.Context;

public class ConfigApi {
    
    protected static final String TAG = "CocoaConfig "
            + ConfigApi.class.getSimpleName();
    
    public static void init(Context context, String appId) {
        init(context, appId, null, null);
    }
    
    /**
     * Order matters: the manager must exist before saveConfig can store the channel, and the mode
     * must be set before start() sends its first event, which it either sends at once or saves
     * depending on that mode.
     */
    public static void init(Context context, String appId, ReportMode mode,
                            String channel) {
        ConfigHelper.manager = ConfigManager
                .getInstance(context);
        
        if (null != channel) {
            ConfigHelper.saveConfig(appId, "channel", channel);
        }
        if (null != mode) {
            StatisticsManager.setMode(mode.name());
        }
        StatisticsManager.start(appId, context);
    }
    
    public static void putConfig(String appId, ConfigKey key, String value) {
        if (null == appId || null == key || null == value) {
            return;
        }
        String name = key.name();
        // appVersion is stored as appVersions, the same name TargetInfo uses for the detected
        // version, so the given value replaces it in the app's group info.
        if (key.name().equals("appVersion")) {
            name = "appVersions";
        }
        ConfigHelper.saveConfig(appId, name, value);
    }
    
    /**
     * 设置同步间隔
     * 
     * @param value
     *            间隔时间（毫秒）
     */
    public static void setSyncInterval(int value) {
        ConfigHelper.manager.setInterval(value);
    }
    
    public static String getString(String appId, String key, String defValue) {
        return ConfigHelper.getString(appId, key, defValue);
    }
    
    public static boolean getBoolean(String appId, String key,
                                     boolean defValue) {
        return ConfigHelper.getBoolean(appId, key, defValue);
    }
    
    public static void addListener(String appId, ConfigListener listener) {
        ConfigHelper.addListener(appId, listener);
    }
    
}
