package com.config;

import android.content.Context;
import android.util.Log;

import com.c.a.a.r;

import org.apache.http.HttpEntity;

/**
 * HTTP请求的客户端.
 */
public class ConfigHttpClient {
    
    private static final String TAG = "CocoaConfig "
            + ConfigHttpClient.class.getSimpleName();
    
    private static com.c.a.a.a_2 client;
    
    private static String baseUrl = null;
    static {
        if (DebugFlags.debug) {
            baseUrl = "http://t.conf.sdk.example";
            baseUrl = "http://192.168.10.160:3000";
        } else {
            baseUrl = "http://stats.sdk.example";
        }
        client = new com.c.a.a.a_2();
    }
    
    /**
     * 发送参数请求
     * 
     * @param url
     * @param params
     * @param handler
     */
    public static void postRequest(String url, r params,
                                   com.c.a.a.f handler) {
        client.a(buildUrl(url), params, handler);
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
                                  HttpEntity entity, com.c.a.a.f handler) {
        client.a(context, buildUrl(url), entity, "application/json",
                handler);
    }
    
    private static String buildUrl(String url) {
        String result = baseUrl + url;
        Log.d(TAG, result);
        return result;
    }
}
