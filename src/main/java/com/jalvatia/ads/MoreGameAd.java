package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.ads.banner.MarketAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

/**
 * 更多游戏
 */

public class MoreGameAd implements AdHost {

    /**
     * Shared by all MoreGameAd instances, including those created by MoreGameButton. Only the
     * first constructor creates it.
     */
    private static MarketAd delegate = null;

    /**
     * 构造方法，一个 {@link Activity} 对应一个 MoreGameAd
     * @param activity 展示的 Activity
     */
    public MoreGameAd(Activity activity) {
        // The class lock ensures one MarketAd. Every new instance rebinds it to the newest
        // activity.
        synchronized (MoreGameAd.class) {
            if (delegate == null) {
                delegate = new MarketAd(this, activity);
            }
            delegate.setActivity(activity);
        }
    }

    /**
     * 获取广告
     * @param adReq 广告请求
     */
    synchronized public void loadAd(AdRequest adReq) {
        delegate.loadAd(adReq);
    }

    /**
     * 广告监听器
     * @param adListener 广告监听者
     */
    public void setAdListener(AdListener adListener) {
        delegate.setAdListener(adListener);
    }

    /**
     * 是否有广告
     * @return true 有广告, false 无广告
     */
    public boolean isReady() {
        return delegate.isAdReady();
    }

    /**
     * 展示原生更多游戏
     *
     * @param decorView DecorView
     * @throws PBException 错误异常
     */
    public void show(ViewGroup decorView, String placementID) throws PBException {
        delegate.show(decorView, placementID);
    }

    /**
     * 展示一个浮框广告
     *
     * @param activity Activity
     * @param scale    浮框缩放率
     * @param placementID
     * @throws PBException 错误码  详情参考 @see PBException
     */
    public void showFloatView(Activity activity, double scale, String placementID) throws PBException {
        delegate.showWithScale(activity, scale, placementID);
    }

    /***
     * Banner 按钮调起
     *
     * @param activity Activity
     * @throws PBException 错误码  详情参考 @see PBException
     */
    public void moregameFromBanner(Activity activity) throws PBException {
        delegate.showDefault(activity);
    }

    /**
     * 手动关闭广告
     */
    public void dismiss() {
        delegate.dismiss();
    }

    /**
     * 请在 Activity 的 onDestroy() 中调用此方法.
     */
    public void destroy() {
        // Releases the shared MarketAd for every holder. The field keeps it, and the next
        // constructor registers it with the service again (setActivity).
        delegate.release();
    }

    /**
     * 设置开发者id
     * @param pid publisherId
     */
    public void setPublisherId(String pid) {
        if (delegate != null)
            delegate.setPublisherId(pid);
    }
    
    /**
     * 设置源
     * 
     * @param src
     */
    public void setSourceFrom(int src) {
        delegate.setSourceFrom(src);
    }
}
