package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.PointsChangeListener;

/**
 * 积分墙
 */

public class OfferWallAd implements AdHost {

    /**
     * One delegate is shared by all OfferWallAd instances and created only by the first.
     */
    private static com.jalvatia.ads.banner.OfferWallAd delegate = null;

    /**
     * OfferWallAd 积分墙，一个 Activity 对应一个 OfferWallAd {@link Activity }
     *
     * @param activity Activity
     */
    public OfferWallAd(Activity activity) {
        // The class lock ensures a single delegate. Each new instance rebinds it to its activity,
        // so the latest one wins.
        synchronized (OfferWallAd.class) {
            if (delegate == null) {
                delegate = new com.jalvatia.ads.banner.OfferWallAd(this, activity);
            }
            delegate.setActivity(activity);
        }
    }

    /**
     * 加载广告
     *
     * @param adReq {@link AdRequest 广告请求}
     */
    synchronized public void loadAd(AdRequest adReq) {
        delegate.loadAd(adReq);
    }

    /**
     * 设置事件监听器
     *
     * @param adListener 积分墙事件监听器
     */
    public void setAdListener(AdListener adListener) {
        delegate.setAdListener(adListener);
    }

    /**
     * 是否有广告展示
     *
     * @return true 有广告，false 无广告
     */
    public boolean isReady() {
        return delegate.isAdReady();
    }


    /**
     * 展示积分墙
     *
     * @param decorView
     * @throws PBException
     */
    public void show(android.view.ViewGroup decorView, String placementID) throws PBException {
        delegate.show(decorView, placementID);
    }

    /**
     * 展示一个浮框广告
     *
     * @param activity Activity
     * @param scale    浮框缩放率
     * @param placementID 广告位ID
     * @throws PBException 错误码  详情参考 @see PBException
     */
    public void showFloatView(Activity activity, double scale, String placementID) throws PBException {
        delegate.showScaled(activity, scale, placementID);
    }

    /**
     * 查询积分
     */
    public double queryPoints(){
        return delegate.queryPoints();
    }

    /**
     * 手动关闭积分墙
     */
    public void dismiss() {
        delegate.dismiss();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Releases the delegate shared by every OfferWallAd. The field keeps the released object
        // for later constructors.
        delegate.release();
    }

    /**
     * 设置开发者 ID
     *
     * @param pid 用于识别开发者
     */
    public void setPublisherId(String pid) {
        delegate.setPublisherId(pid);
    }

    /**
     * 设置积分墙积分变化的监听器
     *
     * @param pointsListener 积分变化监听事件
     */
    public void setPointsChangeListener(PointsChangeListener pointsListener) {
        delegate.setPointsListener(pointsListener);
    }
}
