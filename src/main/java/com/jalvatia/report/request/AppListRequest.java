/*
 * Builds a POST body holding the common device fields from createBaseJson plus the given objects,
 * each converted by JsonConverter, as one JSON array under the type key.
 */
package com.jalvatia.report.request;

import com.jalvatia.util.Logger;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListRequest extends BaseRequest {
    private static final String TAG = AppListRequest.class.getSimpleName();
    private String method = "POST";
    private String url = "http://service.example/core/applist";

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public AppListRequest(String type, Object... datas) {
        // With null or no data no entity is set, so getEntity returns null.
        if(datas == null || datas.length == 0)
            return;
        StringEntity entity;
        String json = buildJson(type, datas);
        Logger.debug(TAG, "upload json data "+json);
        try {
            entity = new StringEntity(json, "UTF-8");
            this.setEntity(entity);
        } catch (UnsupportedEncodingException e) {

        }
    }

    public String buildJson(String type, Object... datas) {
        JSONObject json = createBaseJson();
        // Only the exact type string AppList adds evt with the value 30.
        if("AppList".equals(type))
            try {
                json.put("evt", "30");
            } catch (JSONException e) {
                return null;
            }
        JSONArray array = new JSONArray();
        for (int i = 0; i < datas.length; i++) {
            JSONObject obj = toJsonObject(datas[i]);
            array.put(obj);
        }
        try {
            // putOpt skips the put when type is null, leaving only the base fields.
            json.putOpt(type, array);
        } catch (JSONException e) {
            Logger.debug(TAG, "gen Json error", e);
        }

        return json.toString();
    }
}
