package com.config;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * HTTP请求的客户端.
 */
public class ConfigHttpClient {
    
    private static final String TAG = "CocoaConfig "
            + ConfigHttpClient.class.getSimpleName();
    
    private static AsyncHttpClient client;
    
    /**
     * 1.4.4 delivers answers through a weak reference to the handler, which may be collected
     * before its answer arrives; each handler is held here until its onFinish.
     */
    static final Set<AsyncHttpResponseHandler> pending = Collections
            .synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
    
    private static String baseUrl = null;
    static {
        if (DebugFlags.debug) {
            baseUrl = "http://t.conf.sdk.example";
            baseUrl = "http://192.168.10.160:3000";
        } else {
            baseUrl = "http://stats.sdk.example";
        }
        client = new AsyncHttpClient();
    }
    
    /**
     * 发送参数请求
     * 
     * @param url
     * @param params
     * @param handler
     */
    public static void postRequest(String url, RequestParams params,
                                   AsyncHttpResponseHandler handler) {
        pending.add(handler);
        client.post(buildUrl(url), params, handler);
    }
    
    /**
     * 发送JSON实体请求
     * 
     * @param context
     * @param url
     * @param entity
     * @param handler
     */
    public static void postEntity(Context context, String url,
                                  HttpEntity entity, AsyncHttpResponseHandler handler) {
        pending.add(handler);
        client.post(context, buildUrl(url), entity, "application/json",
                handler);
    }
    
    private static String buildUrl(String url) {
        String result = baseUrl + url;
        Log.d(TAG, result);
        return result;
    }
}
