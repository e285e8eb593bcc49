/*
 * Handles the upload of stored event history. On HTTP 200 it deletes the history entry it was
 * given. On failure it keeps the entry for a later start. When the request finishes, it leaves the
 * pending set.
 */
package com.config;

import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.HttpURLConnection;

import org.apache.http.Header;

final class HistoryResponseHandler extends AsyncHttpResponseHandler {
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        Log.d(StatisticsManager.TAG, "HTTP history onSuccess statusCode = " + statusCode);
        // Any other success status, such as 204, leaves the history in place.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers,
                  byte[] errorResponse, Throwable e) {
        Log.d(StatisticsManager.TAG, "HTTP history onFailure");
    }
    
    @Override
    public void onFinish() {
        ConfigHttpClient.pending.remove(this);
    }
    
    final SharedPreferences prefs;
    final String key;
    
    HistoryResponseHandler(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }
    
}
