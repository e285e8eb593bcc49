/*
 * Performs one GET for an ad on whatever thread runs it and reports the outcome to a
 * RequestListener. A non-empty place id from the ad is copied into the request before the URL is
 * built from getUrl() plus getGetMethodUrl(). An empty body becomes PBException 2002, and a parsed
 * response whose result is false passes on its own error code. A thrown PBException is passed
 * through, and any other exception is wrapped as 2001. Both catch branches always clear the ad's
 * loading flag; the other failure branches clear it only when a listener is set.
 */
package com.jalvatia.ads.banner;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpClient;
import com.jalvatia.listener.RequestListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.Logger;

/**
 * Runs one ad request. A parsed response with result true goes to onSuccess; every other outcome
 * ends in onFailure or stops silently.
 */
public class AdFetchTask implements Runnable {
    private static final String TAG = AdFetchTask.class.getName();
    private AdRequest request;
    private RequestListener listener;
    private BaseAd adInstance;
    private Context context;

    public AdFetchTask(Context ctx, AdRequest request, BaseAd ads, RequestListener l) {
        context = ctx;
        this.request = request;
        adInstance = ads;
        listener = l;
    }

    @Override
    public void run() {
        // Replaces any place id already in the request. A null or empty id leaves the request as
        // it was.
        String pid = adInstance.getPlaceId();
        if (!TextUtils.isEmpty(pid)) {
            request.setPlaceId(pid);
        }

        String httpUrl = request.getUrl() + request.getGetMethodUrl();
        try {
            HttpClient client = HttpClient.getInstance(context);
            String response = client.request(String.class, httpUrl, "GET", null);

            if (TextUtils.isEmpty(response)) {
                Logger.debug(TAG, "[[response]]: null");
                if (null != listener) {
                    listener.onFailure(new PBException(2002, "return null"));
                    adInstance.setLoading(false);
                }
            } else {
                Logger.debug(TAG, "[[response]]:" + response);
                AdResponse adResponse = new AdResponse();
                // isResult and getErrorCode below read what parse filled in, so parse must run
                // first.
                adResponse.parse(response);
                if (adResponse.isResult()) {
                    if (null != listener) {
                        listener.onSuccess(adResponse);
                    }
                } else {
                    if (null != listener) {
                        // Forwards the server's own error code with an empty message.
                        listener.onFailure(new PBException(adResponse.getErrorCode(), ""));
                        adInstance.setLoading(false);
                    }
                }
            }
        } catch (final PBException e) {
            e.printStackTrace();
            adInstance.setLoading(false);
            if (null != listener)
                listener.onFailure(e);
        } catch (final Exception e) {
            adInstance.setLoading(false);
            e.printStackTrace();
            if (null != listener)
                listener.onFailure(new PBException(2001, e.getMessage()));
        }

    }

}
