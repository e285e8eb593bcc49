package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

/**
 * 插屏
 *
 */

public class InterstitialAd implements AdHost {
    /**
     * One delegate is shared by every InterstitialAd in the process. It is created by the first
     * instance and keeps that instance as its host.
     */
    private static com.jalvatia.ads.banner.InterstitialAd delegate = null;

    /**
     * 构造方法，一个 {@link Activity} 对应一个 InterstitialAd
     *
     * @param activity Activity
     */
    public InterstitialAd(Activity activity) {
        // The class lock lets concurrent constructors create only one delegate. Each new instance
        // rebinds it to its own activity, so the most recently constructed activity wins.
        synchronized (InterstitialAd.class) {
            if (delegate == null) {
                delegate = new com.jalvatia.ads.banner.InterstitialAd(this, activity);
            }
            delegate.setActivity(activity);
        }
    }

    /**
     * 加载插屏广告
     *
     * @param adReq 广告请求
     */
    public void loadAd(AdRequest adReq) {
        delegate.loadAd(adReq);
    }

    /**
     * 设置广告监听
     *
     * @param listener 广告监听者
     */
    public void setAdListener(AdListener listener) {
        delegate.setAdListener(listener);
    }

    /**
     * 是否有广告
     *
     * @return true 有广告, false 无广告
     */
    public boolean isReady() {
        return delegate.isAdReady();
    }

    /**
     * 展示插屏
     *
     * @param decorView DecorView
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
     * @throws PBException 错误码  详情参考 @see PBException
     */
    public void showFloatView(Activity activity, double scale, String placementID) throws PBException {
        delegate.showScaled(activity, scale, placementID);
    }

    /**
     * 手动加载内嵌广告
     *
     * @param activity Activity
     */
    public void showInnerAd(Activity activity) {
        delegate.showInnerAd(activity, 4);
    }

    /**
     * 手动加载缓存广告
     *
     * @param activity Activity
     * @param scale
     */
    public void showPreAd(Activity activity, double scale) {
        delegate.showInActivity(activity, scale, "");
    }

    /**
     * 手动关闭插屏广告
     */
    public void dismiss() {
        delegate.dismiss();
    }

    /**
     * 请在 Activity 的 onDestroy() 中调用此方法
     */
    public void destroy() {
        // Releases the shared delegate, which affects every InterstitialAd. The static field keeps
        // it, and the next constructor registers it with the service again (setActivity).
        delegate.release();
    }

    /**
     * 设置开发者 id
     *
     * @param pid publisherId
     */
    public void setPublisherId(String pid) {
        delegate.setPublisherId(pid);
    }
    
    /**
     * 关闭广告时不重新请求
     */
    public void donotReloadAfterClose(){
    	delegate.disableReload();
    }
    
    /**
     * 设置插屏广告的关闭模式
     */
    public void setCloseMode(int mode){
    	delegate.setCloseMode(mode);
    }
    
    /**
     * 设置插屏广告延迟显示时间,单位s
     */
    public void setDisplayTime(int seconds){
    	delegate.setDisplayTime(seconds);
    }
    
}
