/*
 * Drives an offer wall ad of type ADTYPE_OFFERWALL on BaseAd's shared state, and adds two
 * background queries. show and showScaled keep MarketAd's guard order and attach the view built in
 * handleResponse. A show records the place id and, when a PointsChangeListener is set, starts a
 * PointsTask thread. That thread sums task coins via queryPoints and hands the total to the
 * listener through OfferWallPointsCallback. fetchTasks starts an OfferWallTask thread, which
 * fetches the task list and posts it to the handler.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jalvatia.ads.AdHost;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpClient;
import com.jalvatia.listener.PointsChangeListener;
import com.jalvatia.listener.StringListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.response.TaskInfo;
import com.jalvatia.response.TaskResponse;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.request.AdRequestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferWallAd extends BaseAd {
    static final String TAG = OfferWallAd.class.getName();

    private String responseData = null;
    private PBException error = null;
    /**
     * Read by OfferWallPointsCallback on the query thread. While it is null, a show starts no
     * points query.
     */
    PointsChangeListener pointsListener = null;
    /**
     * Place id of the last show, sent with OfferWallTask's show reports; null before any show.
     */
    String placeId = null;


    public OfferWallAd(AdHost hoster, Activity ac) {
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

    /**
     * There is no "closed or not loaded" branch. Once past the checks, bannerView is attached
     * directly, so it must exist.
     */
    public void show(ViewGroup container, String pid) throws PBException {
        // Example: adReady false with loading true throws 2006; with loading false and no error, a
        // load starts instead.
        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006, "ad is not ready.");
        }

        // Starts a load and returns, so the caller must show again once it has loaded.
        if (!isAdReady() && !loading && error == null) {
            loadAd(request);
            return;
        }

        if (error != null) {
            handleError(error);
            adReady = false;
            loadAd(request);
            return;
        }

        // Skipped when no activity is held, so the view is then attached without a network check.
        if (activity != null && !AdUtils.isNetworkConnected(activity)) {
            error = new PBException(2000, "Network is not connected 。");
            reportError(error);

            return;
        }

        bannerView.attachToGroup(container);

        notifyShown(pid);
    }

    /**
     * Validates scale and replaces the held activity, then runs show's checks before attaching to
     * the window. Example: 0.75 passes, 1.2 throws 2007.
     */
    public void showScaled(Activity ac, double scale, String pid) throws PBException {
        if (ac == null) {
            return;
        }

        if (scale < 0.5 || scale > 1) {
            throw new PBException(2007, "Parameter \"scale\" is out of bound ,must between 0.5 ~ 1.0");
        }

        activity = ac;

        if (!isAdReady() && loading) {
            reportNotReady();
            throw new PBException(2006, "ad is not ready.");
        }

        if (!isAdReady() && !loading && error == null) {
            loadAd(request);
            return;
        }

        if (error != null) {
            handleError(error);
            adReady = false;
            loadAd(request);
            return;
        }

        if (!AdUtils.isNetworkConnected(activity)) {
            error = new PBException(2000, "Network is not connected 。");
            reportError(error);

            return;
        }

        bannerView.attachToWindow(activity, scale);

        notifyShown(pid);
    }

    @Override
    protected void handleResponse(AdResponse ad) {
        if (activity == null) {
            return;
        }

        // The previous view is dropped without a detach.
        if (bannerView != null) {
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
        stats.reportLoaded(this.responseData, System.currentTimeMillis() - requestTime, getAdType());
    }

    @Override
    protected void reportLoadTime(String url, String ads) {
        // startTime is set by notifyShown, so the duration counts from the last show.
        stats.reportDuration(System.currentTimeMillis() - startTime, url, ads);
    }

    @Override
    protected int getAdType() {
        return AdRequestBase.ADTYPE_OFFERWALL;
    }

    @Override
    public void dismiss() {

        if (bannerView != null) {
            bannerView.detach();

        }

        handler.sendEmptyMessage(10006);
    }

    public void setPointsListener(PointsChangeListener listener) {
        this.pointsListener = listener;
    }

    /**
     * Builds a task-list request on the calling thread and runs it on a new thread. The result
     * arrives later through the handler, with action echoed back as the callback id, and lis gets
     * the ad text when there is any.
     */
    public void fetchTasks(String extraParams, final String action, StringListener lis) {
        AdRequest request = new AdRequest();
        request.setAdType(AdRequestBase.ADTYPE_OFFERWALL_TASK);
        request.setPublisherId(getPublisherId());
        request.setAppVersion(getAppVersion());
        request.setVersion(1);

        OfferWallTask task = new OfferWallTask(this, request,  extraParams,  lis, action);
        new Thread(task).start();

    }

    /**
     * Returns the "ad" string of the first "datas" entry, or "" when that key is absent. Returns
     * null when result is false, "datas" has no entry or the text is not valid JSON.
     */
    final String parseAdJson(String json) {
        try {
            JSONObject jb = new JSONObject(json);
            boolean result = jb.optBoolean("result", false);

            if (!result) {
                return null;
            }

            // A missing "datas" key, a non-array value or an empty array throws JSONException and
            // ends in the null return. Example: {"result":true,"datas":[{"ad":"x"}]} gives "x".
            JSONArray array = jb.getJSONArray("datas");
            JSONObject ad = (JSONObject) array.get(0);
            return ad.optString("ad", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The pid is kept as placeId and sent with later task reports. A points query starts only when
     * a listener is set.
     */
    private void notifyShown(String pid) {
        handler.sendEmptyMessage(10005);
        startTime = System.currentTimeMillis();
        placeId = pid;
        if (pointsListener != null) {
            notifyPointsListener();
        }
    }

    /**
     * Runs the query on its own thread; the callback reads pointsListener only when the total
     * arrives.
     */
    private void notifyPointsListener() {
        PointsCallback pc = new OfferWallPointsCallback(this);
        startPointsQuery(pc);
    }

    // Sums the coins of the wall's tasks; 0.0 on any failure.
    public double queryPoints() {
        // Makes a blocking request and asks only for tasks with status "2"; PointsTask calls this
        // from a background thread.
        WallQueryRequest request = new WallQueryRequest();
        request.setAdType(AdRequestBase.ADTYPE_OFFERWALL_TASK);
        request.setPid(getPublisherId());
        request.setAppVersion(getAppVersion());
        request.setTaskStatus("2");

        String url = request.getUrl() + request.getGetMethodUrl();
        try {
            HttpClient client = HttpClient.getInstance(activity);
            String response = client.request(String.class, url, "GET", null);

            TaskResponse taskRes = new TaskResponse();
            taskRes.parse(response);

            if (!taskRes.isResult()) {
                return 0.0;
            }

            TaskInfo[] tasks = taskRes.getTasks();

            if (tasks == null || tasks.length == 0) {
                return 0.0;
            }

            // Example: tasks with 10, 5.5 and 0 coins give 15.5.
            double sum = 0.0;
            for (TaskInfo task : tasks) {
                sum += task.getCoins();
            }
            return sum;
        } catch (Exception e) {
            Logger.info(TAG, "moregame getmore failed:" + (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
            return 0.0;
        }
    }

    private void startPointsQuery(PointsCallback p) {
        PointsTask task = new PointsTask(this, p);
        new Thread(task).start();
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
