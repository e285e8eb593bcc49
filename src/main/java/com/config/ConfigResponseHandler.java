/*
 * Handles the answer to a /target/query sync. Every item of every group in the config object is
 * cached in the manager's preferences under appId_group.item, and the server timestamp and sync
 * time are saved. The app's listener is told only after the commit. A failure only records the
 * sync time.
 */
package com.config;

import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

class ConfigResponseHandler extends JsonHttpResponseHandler {
    
    @Override
    public void onSuccess(JSONObject response) {
        Log.d(ConfigManager.TAG, "onSuccess");
        try {
            SharedPreferences.Editor editor = manager.edit();
            // A missing config, timestamp or appId, or an item that is not an object, throws and
            // is caught below, so nothing from this response is committed.
            JSONObject cfg = response.getJSONObject("config");
            String timestamp = response.getString("timestamp");
            String appId = response.getString("appId");
            Iterator<?> plist = cfg.keys();
            while (plist.hasNext()) {
                String name = (String) plist.next();
                JSONArray array = cfg.getJSONArray(name);
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject data = (JSONObject) array.get(i);
                    // e.g. group ui with item {name: color, value: red} for app id a1 is stored as
                    // a1_ui.color = red.
                    String key = name + "." + data.get("name");
                    String targetKey = ConfigHelper.buildKey(appId, key);
                    Log.d(ConfigManager.TAG, "cache key=" + targetKey + ",value="
                            + data.getString("value"));
                    editor.putString(targetKey, data.getString("value"));
                }
            }
            if (null != timestamp && timestamp.trim().length() > 0) {
                editor.putString("timestamp", timestamp);
            }
            editor.putLong("sync_time", System.currentTimeMillis());
            editor.commit();
            ConfigListener listener = manager.listeners
                    .get(appId);
            // cfg cannot be null here because getJSONObject throws instead, so the listener runs
            // whenever one is registered for the returned appId.
            if (null != cfg && null != listener) {
                listener.onConfigChanged();
            }
        } catch (Exception e) {
            Log.e(ConfigManager.TAG, e.getMessage());
        }
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString,
                  Throwable e) {
        Log.e(ConfigManager.TAG, "onFailure statusCode = " + statusCode);
        SharedPreferences.Editor editor = manager.edit();
        // Recording the time on failure too makes later shouldSync checks measure from this
        // attempt.
        editor.putLong("sync_time", System.currentTimeMillis());
        editor.commit();
    }
    
    @Override
    public void onFinish() {
        // Releases the reference ConfigHttpClient held for this request.
        ConfigHttpClient.pending.remove(this);
    }
    
    final ConfigManager manager;
    
    ConfigResponseHandler(ConfigManager manager) {
        this.manager = manager;
    }
}
