/*
 * Drives an ad of type ADTYPE_RECOMMEND on BaseAd's shared state. Depending on a server flag, the
 * public show methods may install a built-in app through the client instead of showing an ad.
 * handleResponse detaches any old view and loads the response into a new one, and onPageLoaded
 * marks it ready. show or showScaled then attach the view and report the show with the source
 * appended. When nothing is loaded and no error is stored, a show call starts a load and returns;
 * a stored error is reported and triggers a reload with no fallback.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.ads.AdHost;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.request.AdRequestBase;

public final class MarketAd extends BaseAd {


    private static final String TAG = MarketAd.class.getName();

    private String responseData = null;
    /**
     * Set by onError and by the network checks. While set, the next show call reports it and
     * reloads.
     */
    private PBException error = null;
    /**
     * Appended to show reports as sf; it stays 1 until setSourceFrom changes it.
     */
    private int sourceFrom =1;

    public MarketAd(AdHost hoster, Activity ac) {
        super(hoster, ac, null, null);
    }

    @Override
    public void onAdReceived() {
        error = null;

    }

    @Override
    public void onError(PBException e) {
        adReady = true;
        error = e;
    }

    @Override
    public void release() {
        dismiss();
        error = null;
        adReady = false;
        loading = false;
        super.release();
    }

    public void show(ViewGroup container, String pid) throws PBException {

        // A null flag skips this branch and shows normally. Any value other than "1" installs the
        // built-in app (when a client exists) and returns without showing.
        if (buttonMoreGameEnabled != null) {
            if (!buttonMoreGameEnabled.equals("1")) {
                if (client != null) {
                    Logger.info(TAG, "config server:"+buttonMoreGameEnabled);
                    client.installBuiltInApp("com.anzhuoshangdian.market",
                            EngineConfig.DEFAULT_BUILT_IN_FILE_NAME, null,null, getAdType()/* ad_type */,
                            true);
                }
                return;
            }
        }

        // Example: adReady false with loading true throws 2006; with loading false the call goes
        // on to the load branch.
        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006, "Ad is not ready");
        }

        // Nothing ready, nothing loading and no error: a load starts and the call returns, so the
        // caller must call show again once it has loaded.
        if (!isAdReady() && !loading && error == null) {
            loadAd(request);
            return;
        }

        if (error != null) {
            handleError(error);
            // onError leaves adReady true, so it is cleared here before the reload.
            adReady = false;
            loadAd(null);
            return;
        }

        // Skipped when no activity is held, and the code goes on to attach the view.
        if (activity != null && !AdUtils.isNetworkConnected(activity)) {
            error = new PBException(2000,
                    "Network is not connected 。");
            reportError(error);

            return;
        }

        if (!isAdReady() && !loading) {
            PBException ex = new PBException(2005,
                    "Ad is closed or not loadAd");
            handler.obtainMessage(10007, ex).sendToTarget();
            return;
        }

        // Reached only when isAdReady() returns true.
        bannerView.attachToGroup(container);
        notifyShown(pid);
    }

    /**
     * Private; reached through showWithScale and showDefault. Validates scale and replaces the
     * held activity, then follows show's steps, loading with a null request and attaching to the
     * window.
     */
    private void showScaled(Activity ac, double scale, String pid) throws PBException {
        if (ac == null) {
            return;
        }

        if (scale < 0.5 || scale > 1) {
            throw new PBException(2007,
                    "Parameter \"scale\" is out of bound ,must between 0.5 ~ 1.0");
        }

        activity = ac;

        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006, "ad is not ready.");
        }

        if (!isAdReady() && !loading && error == null) {
            loadAd(null);
            return;
        }

        if (error != null) {
            handleError(error);
            adReady = false;
            loadAd(null);
            return;
        }

        if (!AdUtils.isNetworkConnected(activity)) {
            error = new PBException(
                    2000, "Network is not connected 。");
            reportError(error);

            return;
        }

        if (!isAdReady() && !loading) {
            PBException ex = new PBException(2005,
                    "Ad is closed or not loadAd");
            handler.obtainMessage(10007, ex).sendToTarget();
            return;
        }

        bannerView.attachToWindow(activity, scale);
        notifyShown(pid);
    }

    /**
     * Installs the built-in app only when buttonMoreGameEnabled is exactly "0". Null or any other
     * value goes on to showScaled, which can throw.
     */
    public void showWithScale(Activity act, double scale, String pid) throws PBException {

        if ("0".equals(buttonMoreGameEnabled)) {
            if (client != null) {
                Logger.info(TAG, "config server:" + buttonMoreGameEnabled);
                client.installBuiltInApp("com.anzhuoshangdian.market", EngineConfig.DEFAULT_BUILT_IN_FILE_NAME,
                        null,null, getAdType(), true);
            }
        } else {
            showScaled(act,scale, pid);
        }
    }
    /**
     * Gated by bannerMoreGameEnabled. When it is not "0", the ad shows at scale 1.0 with an empty
     * place id.
     */
    public void showDefault(Activity ac) throws PBException {

        if ("0".equals(bannerMoreGameEnabled)) {
            if (client != null) {
                Logger.info(TAG, "config server:" + buttonMoreGameEnabled);
                client.installBuiltInApp("com.anzhuoshangdian.market",
                        EngineConfig.DEFAULT_BUILT_IN_FILE_NAME,
                        null,null,
                        getAdType() /* ad_type */, true);
            }
        } else {
            showScaled(ac, 1.0,"");
        }
    }

    @Override
    protected void handleResponse(AdResponse ad) {
        if (activity == null) {
            return;
        }


        // Unlike InterstitialAd's handleResponse, the old view is detached before it is replaced.
        if (bannerView != null) {
            bannerView.detach();
            bannerView = null;
        }

        bannerView = new BannerView(activity, 8, handler);
        bannerView.loadAdData(ad);
    }

    @Override
    protected void onPageLoaded(String adInfo) {
        handler.sendEmptyMessage(10004);
        this.responseData = adInfo;
        this.adReady = true;
        stats.reportLoaded(adInfo, System.currentTimeMillis()
                - requestTime, getAdType());
    }

    @Override
    protected int getAdType() {
        return AdRequestBase.ADTYPE_RECOMMEND;

    }

    @Override
    public void dismiss() {

        // Only detaches and notifies; unlike InterstitialAd, no reload starts here.
        if (bannerView != null) {
            bannerView.detach();
        }
        handler.sendEmptyMessage(10006);
    }

    public void setSourceFrom(int src) {
        sourceFrom = src;
    }

    /**
     * Unlike InterstitialAd, adReady is left as it is after a show.
     */
    private void notifyShown(String pid){
        handler.sendEmptyMessage(10005);
        startTime = System.currentTimeMillis();

        // Appends the source to the reported data; responseData "a=1" with sourceFrom 1 gives
        // "a=1&sf=1".
        String res = responseData + "&" + "sf" + "=" + sourceFrom;
        stats.reportShow(getAdType(), res, pid);
    }

    /**
     * Code 2000 only increments clickCount; every other code is reported as a failure.
     */
    private void handleError(PBException ex) {

        if (ex.getErrorCode() != 2000) {
            reportError(ex);
        } else {
            ++clickCount;
        }
    }

    private void reportError(PBException ex) {
        int err = ex.getErrorCode();
        String params = "adtype=" + getAdType();
        stats.reportFailure(err, ex.getErrorMsg(), params);
    }

    private void reportNotReady() {
        stats.reportAdNotReady(getAdType());
    }
}
