/*
 * Sends statistics events as JSON to /event/vendor/<appId>. Events are instead kept in a per-app
 * JSON list in preferences when realtime mode is off or the request body cannot be built. start
 * stores the Context that every other method uses, sends a start event, then uploads any stored
 * history in one request, which HistoryResponseHandler deletes on success.
 */
package com.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * 事件统计管理器.
 */
public class StatisticsManager {
    
    /**
     * 发送历史数据.
     */
    private static void sendHistory(String appId) {
        String key = historyKey(appId);
        SharedPreferences prefs = context.getSharedPreferences("cocoa_data_statistics",
                Context.MODE_PRIVATE);
        String history = prefs.getString(key, null);
        if (null == history || history.trim().length() <= 0) {
            return;
        }
        // Gson reads the raw list into maps and parses numbers as doubles, so stored timestamps go
        // out in floating-point form.
        List<?> list = gson.fromJson(history, ArrayList.class);
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("appId", appId);
        payload.put("history", list);
        payload.put("timestamp", System.currentTimeMillis());
        payload.put("sdk_version", "1.0.1");
        payload.put("app",
                TargetInfo.getInstance(context).getAppInfo());
        payload.put("device",
                TargetInfo.getInstance(context).getDeviceInfo());
        payload.put("local",
                TargetInfo.getInstance(context).getLocalInfo());
        
        try {
            StringEntity entity = new StringEntity(gson.toJson(payload),
                    "UTF-8");
            ConfigHttpClient.postEntity(context,
                    "/event/vendor/" + appId, entity,
                    new HistoryResponseHandler(prefs, key));
        } catch (Exception e) {
            Log.e(TAG, "HttpEntity error:" + e.getMessage());
        }
    }
    
    protected static void start(String appId, Context context) {
        // Must run before send, saveEvent or sendHistory, which all read this context.
        StatisticsManager.context = context;
        
        // The start event carries only an id and the current time; buildPayload adds the app,
        // device, local and channel data.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("eventId", "cocoa_start");
        event.put("timestamp", System.currentTimeMillis());
        send(StatisticsManager.buildPayload(appId, event, context),
                realtime);
        sendHistory(appId);
    }
    
    /**
     * Null counts as realtime, and so does REALTIME; any other mode name switches to storing
     * events instead of sending them.
     */
    protected static void setMode(String value) {
        if (null != value && !value.equals("REALTIME")) {
            realtime = false;
        } else {
            realtime = true;
        }
    }
    
    protected static Map<String, Object> buildPayload(String appId,
                                                      HashMap<String, Object> event,
                                                      Context context) {
        // The channel comes from the app's group info, where ConfigApi.init stores it, and is
        // added only when it is not blank.
        String channel = TargetInfo.getInstance(context).getGroupInfo(appId).get("channel");
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("appId", appId);
        payload.put("event", event);
        payload.put("sdk_version", "1.0.1");
        payload.put("app",
                TargetInfo.getInstance(context).getAppInfo());
        payload.put("device",
                TargetInfo.getInstance(context).getDeviceInfo());
        payload.put("local",
                TargetInfo.getInstance(context).getLocalInfo());
        if (null != channel && channel.trim().length() > 0) {
            payload.put("channel", channel);
        }
        return payload;
    }
    
    /**
     * With upload off, or if building the entity throws, the event is appended to the stored
     * history instead of being lost.
     */
    private static void send(Map<String, Object> payload, boolean upload) {
        if (upload) {
            try {
                StringEntity entity = new StringEntity(gson.toJson(payload),
                        "UTF-8");
                ConfigHttpClient.postEntity(context, "/event/vendor/"
                        + payload.get("appId"), entity,
                        new StatisticsResponseHandler(payload));
            } catch (Exception e) {
                Log.e(TAG, "HttpEntity error:" + e.getMessage());
                saveEvent((String) payload.get("appId"),
                        (HashMap<String, Object>) payload.get("event"));
            }
        } else {
            saveEvent((String) payload.get("appId"),
                    (HashMap<String, Object>) payload.get("event"));
        }
    }
    
    /**
     * Reads the stored JSON list, appends the event and writes the whole list back, starting a new
     * list when none is stored; e.g. a stored [A] becomes [A, event].
     */
    static void saveEvent(String appId, HashMap<String, Object> event) {
        String key = historyKey(appId);
        SharedPreferences prefs = context.getSharedPreferences("cocoa_data_statistics",
                Context.MODE_PRIVATE);
        String history = prefs.getString(key, null);
        List<Object> list = null;
        if (null != history) {
            list = gson.fromJson(history, ArrayList.class);
        } else {
            list = new ArrayList<Object>();
        }
        list.add(event);
        String data = gson.toJson(list);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        editor.commit();
    }
    
    /**
     * e.g. app id a1 gives a1_history.
     */
    private static String historyKey(String appId) {
        return appId + "_history";
    }
    
    static final String TAG = "CocoaConfig_"
            + StatisticsManager.class.getSimpleName();
    
    /**
     * Starts true, so events are sent at once unless setMode picks another mode.
     */
    private static boolean realtime = true;
    
    private static Context context = null;
    
    private static Gson gson = new Gson();
}
