/*
 * Shared base for report requests: subclasses give the URL and HTTP method and may set a body
 * entity, while this class keeps the report row ids the request carries. createBaseJson copies the
 * fields from AdRequestBase.commonParams into a JSON object, toQueryString encodes a Bundle as
 * &key=value pairs, and toJsonObject delegates to JsonConverter.
 */
package com.jalvatia.report.request;

import android.os.Bundle;

import com.jalvatia.util.Logger;
import com.jalvatia.report.JsonConverter;
import com.jalvatia.request.AdRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    private final static String TAG = BaseRequest.class.getSimpleName();
    abstract public String getUrl();
    abstract public String getMethod();
    protected HashMap<String,String> params = new HashMap<String,String>();
    private HttpEntity entity;
    /**
     * Row ids in the order added; duplicates are kept.
     */
    private LinkedList<Long> ids = new LinkedList<Long>();
    public HashMap<String,String> getParams(){
        return params;
    }
    public HttpEntity getEntity() {
        return entity;
    }
    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public void addIds(Long... newIds){
        if(newIds == null)
            return;
        // Each entry is unboxed to long, so entries must not be null.
        for(long id : newIds)
            this.ids.add(id);
    }

    /**
     * Returns a new array on each call, so changing it does not touch the stored list.
     */
    public Long[] getIds(){
        Long[] array = new Long[ids.size()];
        for(int i=0; i<ids.size(); i++)
            array[i] = ids.get(i);
       return array;
    }

    public JSONObject createBaseJson() {
        JSONObject json = new JSONObject();
        try {
            Bundle normalParams = new Bundle();
            AdRequestBase.commonParams(normalParams);
            Set<String> keys = normalParams.keySet();
            for (String key : keys) {
                json.put(key, normalParams.getString(key));
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "build normal json params error", e);
        }
        return json;
    }

    /**
     * Every pair gets a leading &, so the result can be appended after an existing query; an empty
     * Bundle gives an empty string.
     */
    public String toQueryString(Bundle bundle) {
        StringBuilder queryBuilder = new StringBuilder();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            String value = bundle.getString(key);
            queryBuilder.append("&");
            queryBuilder.append(encodeParam(key, value));
        }
        return queryBuilder.toString();
    }

    /**
     * A null value is sent as empty, e.g. pid with null becomes pid=; keys and values are encoded
     * as UTF-8.
     */
    private String encodeParam(String key, String value) {
        if (value == null) {
            value = "";
        }
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    protected JSONObject toJsonObject(Object object) {
        JsonConverter converter = new JsonConverter();
        return converter.toJson(object);
    }
}
