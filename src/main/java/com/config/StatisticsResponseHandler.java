package com.config;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 即时事件的发送结果：失败时存为历史.
 */
final class StatisticsResponseHandler extends AsyncHttpResponseHandler {
    
    @SuppressWarnings("unchecked")
    @Override
    public void onFailure(int statusCode, Header[] headers,
                  byte[] errorResponse, Throwable e) {
        Log.d(StatisticsManager.TAG, "HTTP event onFailure statusCode = " + statusCode);
        StatisticsManager.saveEvent((String) payload.get("appId"),
                (HashMap<String, Object>) payload.get("event"));
    }
    
    @Override
    public void onFinish() {
        ConfigHttpClient.pending.remove(this);
    }
    
    final Map<String, Object> payload;
    
    StatisticsResponseHandler(Map<String, Object> payload) {
        this.payload = payload;
    }
    
}
