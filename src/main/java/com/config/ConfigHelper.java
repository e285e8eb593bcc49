/*
 * Static facade over the single ConfigManager. It stores group values through the manager and
 * reads synced config values from its preferences. While ConfigApi.init has not yet set the
 * manager, it logs a warning and returns the caller's default.
 */
package com.config;

import android.util.Log;

public class ConfigHelper {
    
    protected static ConfigManager manager = null;
    
    protected static final String TAG = "CocoaConfig "
            + ConfigHelper.class.getSimpleName();
    
    protected static void saveConfig(String appId, String key, String value) {
        if (null == manager) {
            Log.w(TAG, "CocoaConfigManager not init.");
            return;
        }
        Log.d(TAG, "target key = " + key);
        manager.saveConfig(appId, key, value);
    }
    
    protected static String getString(String appId, String key,
                                       String defValue) {
        if (null == manager) {
            Log.w(TAG, "CocoaConfigManager not init.");
            return defValue;
        }
        return manager.prefs().getString(buildKey(appId, key), defValue);
    }
    
    protected static boolean getBoolean(String appId, String key,
                                        boolean defValue) {
        if (null == manager) {
            Log.w(TAG, "CocoaConfigManager not init.");
            return defValue;
        }
        // Values are stored as strings, and only "true" or "false" after trimming are accepted, so
        // " TRUE " or "1" returns defValue.
        String v = manager.prefs().getString(buildKey(appId, key), null);
        if (null == v || v.trim().length() <= 0) {
            return defValue;
        }
        if (v.trim().equals("true")) {
            return true;
        } else if (v.trim().equals("false")) {
            return false;
        } else {
            return defValue;
        }
    }
    
    protected static void addListener(String appId, ConfigListener listener) {
        if (null == manager) {
            Log.w(TAG, "CocoaConfigManager not init.");
            return;
        }
        manager.addListener(appId, listener);
    }
    
    /**
     * Prefixes the key with the app id and an underscore, e.g. app id a1 and key ui.color give
     * a1_ui.color, the form the response handler caches values under. The preferences lookup only
     * feeds the debug log and does not change the result.
     */
    protected static String buildKey(String appId, String key) {
        String keyForAppId = appId + "_" + key;
        if (null != manager) {
            String value = manager.prefs().getString(keyForAppId, null);
            Log.d(TAG, "getKeyForAppId=" + keyForAppId + ",    value=" + value);
        }
        return keyForAppId;
    }
    
}
