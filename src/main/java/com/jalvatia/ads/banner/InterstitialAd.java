/*
 * Drives a full-screen ad of type ADTYPE_FULL through load, show, dismiss and release, using the
 * state BaseAd shares (bannerView, adReady, loading, handler, stats). handleResponse builds a new
 * BannerView for each response, and onPageLoaded marks it ready. The show methods attach it to a
 * ViewGroup or an activity window, report the show and clear adReady. onError stores a failed load
 * in pendingError; the next show call reports it, starts a new load and may fall back to a
 * pre-downloaded ad. dismiss detaches the view and loads the next ad unless reloading was
 * disabled.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.ads.AdHost;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.request.AdRequestBase;
import com.jalvatia.report.ReportData;

public final class InterstitialAd extends BaseAd {

    private static final String TAG = InterstitialAd.class.getName();

    /**
     * Ad info from the last onPageLoaded, sent with each show report from show and showScaled.
     */
    private String responseData = null;
    /**
     * Set by onError and by the no-network checks in the show methods; cleared by onAdReceived and
     * release. While it is set, a show call reports it and reloads instead of displaying.
     */
    private PBException pendingError = null;
    // When set, dismiss() does not load the next ad.
    private boolean reloadDisabled = false;

    // Rotates through the pre-downloaded ads.
    private static int predownIndex = 0;

    /**
     * -1 means unset. applyViewSettings passes these two to a new view only when both have been
     * set.
     */
    private int closeMode = -1;
    private int displayTime = -1;

    public InterstitialAd(AdHost hoster, Activity ac) {
        super(hoster, ac, null, null);
    }

    @Override
    public void onAdReceived() {
        // A successful load clears any stored error, so the next show call displays instead of
        // retrying.
        pendingError = null;
    }

    @Override
    public void onError(PBException e) {
        adReady = false;
        // Kept for the next show call, which reports it, reloads and picks a fallback by its code.
        pendingError = e;
    }

    @Override
    public void release() {
        // The view is destroyed before the shared flags are reset and BaseAd releases its own
        // state.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }

        pendingError = null;
        adReady = false;
        loading = false;
        super.release();
    }

    /**
     * The checks run in a fixed order. An active load with no ready ad throws 2006. A stored error
     * is reported and retried. A lost network stores a 2000 error without throwing. Then a ready
     * or loading ad is attached. Anything else posts a 2005 error to the handler instead of
     * throwing.
     */
    public void show(ViewGroup container, String pid) throws PBException {
        // Returns silently when no activity is held, with no exception and no report.
        if (activity == null) {
            return;
        }

        // Example: adReady false with loading true throws 2006, while adReady false with loading
        // false falls through to the later checks.
        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006,
                    "Ad is not ready");
        }

        if (pendingError != null) {
            // A 2000 error is not reported as a failure; it only increments clickCount (see
            // handleError).
            handleError(pendingError);
            // The reload is started before the retry, so a pre-downloaded ad can be shown while a
            // new network ad loads.
            loadAd(request);

            retryInGroup(pendingError, container, pid);

            return;
        }

        // Runs only when no error is stored. It stores a new 2000 error, so the next show call
        // takes the branch above and reloads.
        if (!AdUtils.isNetworkConnected(activity)) {
            adReady = false;
            pendingError = new PBException(
                    2000, "no network connected");
            reportError(pendingError);

            return;
        }

        // This also shows while a load is still running, so bannerView must be non-null here.
        if (isAdReady() || loading) {
            bannerView.attachToGroup(container);
            // notifyShown clears adReady, so the same load is not shown again until onPageLoaded
            // sets it.
            notifyShown(pid);

            stats.reportShow(getAdType(), responseData, pid);

            return;
        }

        PBException ex = new PBException(2005,
                "ad is close or not loadAd");
        // Posted to the handler rather than thrown, so the caller sees no exception.
        handler.obtainMessage(10007, ex).sendToTarget();
    }

    /**
     * Follows the same steps as show, but first validates scale and replaces the held activity,
     * then attaches to that activity's window.
     */
    public void showScaled(Activity ac, double scale, String pid) throws PBException {
        if (ac == null) {
            return;
        }

        // Example: 0.5 and 1.0 pass; 0.4 or 1.1 throw 2007 before the activity is replaced.
        if (scale < 0.5 || scale > 1) {
            throw new PBException(2007,
                    "scale is out of bound ,must between 0.5 ~ 1.0");
        }

        activity = ac;

        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006,
                    "Ad is not ready");
        }

        if (pendingError != null) {
            handleError(pendingError);
            loadAd(request);

            retryScaled(pendingError, ac, scale, pid);

            return;
        }

        if (!AdUtils.isNetworkConnected(activity)) {
            adReady = false;
            pendingError = new PBException(
                    2000, "no network connected");
            reportError(pendingError);
            return;
        }

        if (isAdReady() || loading) {
            bannerView.attachToWindow(activity, scale);
            notifyShown(pid);

            stats.reportShow(getAdType(), responseData, pid);

            return;
        }

        PBException ex = new PBException(2005,
                "ad is close or not loadAd");
        handler.obtainMessage(10007, ex).sendToTarget();
    }

    /**
     * Shows a local image resource by id in a new view at scale 0.9, with no network load. The
     * early return checks the held activity before act replaces it.
     */
    public void showInnerAd(Activity act, int id) {
        if (activity == null) {
            return;
        }

        activity = act;

        // Once this view replaces bannerView, any earlier loaded ad is no longer counted as ready.
        adReady = false;
        bannerView = new BannerView(activity, 6, handler);
        applyViewSettings();
        bannerView.showLocalImage(id);
        bannerView.attachToWindow(activity, 0.9f);

        reportDisplay(id);
    }

    /**
     * Shows the next pre-downloaded ad in the given activity's window. adReady is cleared even
     * when preparePreDownloadAd finds nothing to show.
     */
    public void showInActivity(Activity ac, double scale, String pid) {
        adReady = false;
        if (!preparePreDownloadAd())
            return;

        bannerView.attachToWindow(ac, scale);
        notifyShown(pid);
    }

    /**
     * Same as showInActivity, but attaches to the container.
     */
    public void showInGroup(ViewGroup container, String pid) {
        adReady = false;
        if (!preparePreDownloadAd())
            return;

        bannerView.attachToGroup(container);
        notifyShown(pid);
    }

    /**
     * Picks the next pre-downloaded ad in rotation, builds a view for it and reports its display.
     * Returns false with no activity, with no pre-downloaded ads, or when the picked ad has
     * another type.
     */
    private boolean preparePreDownloadAd() {
        if (activity == null) {
            return false;
        }

        if (preDownloadApps == null || preDownloadApps.size() == 0) {
            Logger.info(TAG, "no predown ads.");
            return false;
        }

        int size = preDownloadApps.size();
        // predownIndex is static, so all instances share the rotation, and it advances even when
        // the entry is rejected below. Example: with 3 ads, successive calls use 0, 1, 2, 0.
        int index = (predownIndex % size);
        predownIndex++;

        PreDownloadData data = preDownloadApps.get(index);

        if (data.getAdType() != getAdType()) {
            return false;
        }

        bannerView = new BannerView(activity, 7, handler);
        applyViewSettings();
        bannerView.setPreDownloadAd(data);

        stats.reportEvent(getAdType(), AdRequestBase.EVENT_TYPE_DISPLAY_SUCCESS, data.getAdId(), ReportData.REPORT_TYPE_AD_SHOW);

        return true;
    }

    private void applyViewSettings() {
        if ((bannerView != null) && (displayTime != -1) && (closeMode != -1)) {
            bannerView.setDisplayTime(displayTime);
            bannerView.setCloseMode(closeMode);
        }
    }

    @Override
    protected void handleResponse(AdResponse ad) {
        // Without an activity the response is dropped. Otherwise a new view gets the stored
        // settings before loadAdData.
        if (activity == null) {
            return;
        }

        if (bannerView != null) {
            bannerView = null;
        }
        bannerView = new BannerView(activity, 5, handler);
        applyViewSettings();
        bannerView.loadAdData(ad);
    }

    @Override
    protected void onPageLoaded(String adInfo) {
        // Stores adInfo for later show reports and marks the ad ready.
        this.responseData = adInfo;
        this.adReady = true;

        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
        }

        // Example: requestTime 1000 and now 1800 report a load time of 800 ms.
        stats.reportLoaded(adInfo, System.currentTimeMillis()
                - requestTime, getAdType());
        handler.sendEmptyMessage(10004);
    }

    @Override
    protected int getAdType() {
        return AdRequestBase.ADTYPE_FULL;
    }

    /**
     * Detaches the current view, then starts the next load unless disableReload has set reloadDisabled.
     */
    @Override
    public void dismiss() {

        if (bannerView != null) {
            bannerView.detach();

        }
        if (!reloadDisabled) {
            super.loadAd(request);
        }
        handler.sendEmptyMessage(10006);
    }

    /**
     * Only sets reloadDisabled, so dismiss() no longer loads the next ad.
     */
    public void disableReload() {
        reloadDisabled = true;
    }

    /**
     * Applies only while a view exists. With no view, the mode is neither applied nor stored for
     * later views.
     */
    public void setCloseMode(int mode) {
        if (bannerView != null) {
            bannerView.setCloseMode(mode);
            this.closeMode = mode;
        }
    }

    /**
     * Like setCloseMode: ignored and not stored when there is no view.
     */
    public void setDisplayTime(int sec) {
        if (bannerView != null) {
            bannerView.setDisplayTime(sec);
            this.displayTime = sec;
        }
    }

    /**
     * Shared after-attach step: notifies the handler, clears adReady, records startTime and asks
     * the client for ready pre-downloaded ads.
     */
    private void notifyShown(String pid){
        handler.sendEmptyMessage(10005);
        adReady = false;
        startTime = System.currentTimeMillis();

        if (client != null) {
            client.getPreDownloadReadyAds();
        }
    }

    /**
     * Code 2000 is counted in clickCount rather than reported; every other code is sent to stats
     * as a failure.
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

    private void reportDisplay(int id) {
        stats.reportDisplayEvent(getAdType(), AdRequestBase.EVENT_TYPE_CACHE_AD_DISPLAY,
                2, id, ReportData.REPORT_TYPE_AD_SHOW);

    }

    /**
     * Falls back to a pre-downloaded ad for codes 2001 and 1006 to 1009. Code 2000 and every other
     * code show nothing.
     */
    private void retryScaled(PBException ex, Activity ac, double scale, String pid) {
        int code = ex.getErrorCode();
        if (code == 2001) {
            showInActivity(ac, scale, pid);
            return;
        } else if (code == 2000) {
            return;
        }

        if (code == 1006
                || code == 1007
                || code == 1008
                || code == 1009) {
            showInActivity(ac, scale, pid);
        }
    }

    /**
     * Same code rules as retryScaled, but attaches the fallback to the container.
     */
    private void retryInGroup(PBException ex, ViewGroup container, String pid) {
        int code = ex.getErrorCode();
        if (code == 2001) {
            showInGroup(container, pid);
            return;
        } else if (code == 2000) {
            return;
        }

        if (code == 1006
                || code == 1007
                || code == 1008
                || code == 1009) {
            showInGroup(container, pid);
        }
    }
}
