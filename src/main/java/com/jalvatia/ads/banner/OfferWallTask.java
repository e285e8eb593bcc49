/*
 * Fetches an offer wall task list on a background thread and hands it to the owner's handler. The
 * message data holds the raw body under "result" and the caller's id under "callback". The URL is
 * the request's GET URL, with extraParams added after '&' when non-empty. A non-empty "ad" string
 * from the body also goes to the StringListener, and a show report is sent with the owner's
 * placeId.
 */
package com.jalvatia.ads.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpClient;
import com.jalvatia.listener.StringListener;
import com.jalvatia.util.Logger;
import com.jalvatia.request.AdRequestBase;

class OfferWallTask implements Runnable {

    final OfferWallAd owner;
    final AdRequest request;
    final String extraParams;
    final StringListener callback;
    final String callbackId;

    OfferWallTask(OfferWallAd ad, AdRequest request, String param, StringListener callback, String callbackId) {
        owner = ad;
        this.request = request;
        this.extraParams = param;
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        String httpUrl = request.getUrl() + request.getGetMethodUrl();

        if (!TextUtils.isEmpty(extraParams)) {
            httpUrl += "&" + extraParams;
        }

        String data = null;
        try {
            HttpClient client = HttpClient.getInstance(owner.activity);
            data = client.request(String.class, httpUrl, "GET", null);

            String ads = owner.parseAdJson(data);
            if (!TextUtils.isEmpty(ads)) {
                callback.onText(ads);
            }

            // Reported even when ads is null or empty, and extraParams is appended even when
            // empty. Example: ads "x" and extraParams "k=1" give "x&k=1".
            String adInfo = ads + "&" + extraParams;
            owner.stats.reportShow(AdRequestBase.ADTYPE_OFFERWALL_TASK, adInfo, owner.placeId);

        } catch (PBException e) {
            Logger.info(OfferWallAd.TAG, "offerwall get task failed:" + (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
            data = "{\"result\":false,\"err\":2001,\"ver\":1}";
            String param = extraParams + "&" + "adtype" + "=" + AdRequestBase.ADTYPE_OFFERWALL_TASK;
            owner.stats.reportFailure(e.getErrorCode(), e.getErrorMsg(), param);
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("result", data);
        bundle.putString("callback", callbackId);
        msg.setData(bundle);
        msg.what = 10003;
        owner.handler.sendMessage(msg);
    }
}
