/*
 * Sends one GET for a prepared parameter request, whose address is the builder's base URL followed
 * by its built query string, and ignores the response and any failure.
 */
package com.jalvatia.engine;

import android.content.Context;

import com.jalvatia.http.HttpClient;
import com.jalvatia.request.ParamUrlBuilder;

final class BeaconTask implements Runnable {
    final ParamUrlBuilder request;
    final Context context;

    BeaconTask(ParamUrlBuilder request, Context context) {
        this.request = request;
        this.context = context;
    }

    public void run() {
        String path = request.getBaseUrl() + request.buildUrl();
        try {
            // The response body is discarded; only sending the request matters.
            HttpClient.getInstance(context).request(String.class, path, "GET", null);
        } catch
 (Exception e) {
        }
    }
}
