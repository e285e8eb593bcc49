/*
 * A RelativeLayout that hosts a banner ad. Every constructor ends in initLayout, which builds a
 * transparent FrameLayout, gives it to a BannerAd controller and adds it as the view's child. Most
 * public methods forward straight to that controller, so they rely on initLayout having run.
 * Window visibility decides whether a screen-state broadcast receiver is registered and whether
 * the controller's repeat flag is on. When inflated from XML, the view needs an Activity context,
 * may read placementID and loadAdOnCreate, and starts a load at once when the latter is true.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvatia.ads.banner.BannerAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.listener.AdListener;

/**
 * 广告展示
 */

public class AdView extends RelativeLayout implements AdHost {
    /**
     * 日志TAG
     */
    static final String TAG = AdView.class.getName();

    /**
     * 横幅广告控制
     */
    BannerAd adController = null;

    /**
     * context
     */
    private Context context = null;

    /**
     * 解锁屏的处理
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);

    public AdView(Activity mainActivity) {
        // The superclass gets the application context, while initLayout stores the Activity itself
        // in the context field used for receivers and system services.
        super(mainActivity.getApplicationContext());
        initLayout(mainActivity, null);
    }

    /**
     * AdView
     * 
     * @param mainActivity
     * @param placementID 可选的广告位号
     */
    public AdView(Activity mainActivity, String placementID) {
        super(mainActivity.getApplicationContext());
        initLayout(mainActivity, placementID);
    }

    /**
     * XML inflation path; it throws PBException 2008 when the context is not an Activity.
     */
    public AdView(Context context, AttributeSet attrs) throws PBException {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) throws PBException {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    public boolean isReady() {
        return this.adController.isAdReady();
    }

    public void loadAd(AdRequest adRequest) {
        this.adController.loadAd(adRequest);
    }

    /**
     * 手动加载内嵌广告，但不展示，只供预加载
     */
    public void loadInnerAd() {
        // Passes the same fixed value 4 that InterstitialAd.showInnerAd passes to its delegate.
        this.adController.showInnerAd(4);
    }

    /**
     * 加载缓存广告
     */
    public void loadCacheAd() {
        this.adController.loadCacheAd();
    }
    
    /**
     * 加载预下载应用的广告
     */
    public void loadPreDownAd() {
    	this.adController.loadPreDownAd();
    }

    /**
     * 广告监听器
     * 
     * @param adListener
     */
    public void setAdListener(AdListener adListener) {
        this.adController.setAdListener(adListener);
    }

    /**
     * The screen receiver is registered only while the window is visible and unregistered
     * otherwise. Each change also passes true or false to setRepeatEnabled.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            registerScreenReceiver();
        } else {
            unregisterScreenReceiver();
        }
    }

    /**
     * 设置广告请求间隔
     * 
     * @param interval 时间间隔(s)
     */
    public void setRequestInterval(int interval) {
        this.adController.setRefreshInterval(interval);
    }

    /**
     * 设置延迟显示时间
     * 
     * @param showTime 延迟时间(s)
     */
    public void setDisplayTime(int showTime) {
        this.adController.setDisplayTime(showTime);
    }

    /**
     * 请在 onDestroy() 中调用此方法.
     */
    public void destroy() {
        this.adController.release();
    }

    /**
     * 设置开发者id
     */
    public void setPublisherId(String pid) {
        // Only this forwarding method checks adController for null; the others assume a
        // constructor has run initLayout.
        if (adController != null)
            adController.setPublisherId(pid);
    }

    void initLayout(Activity activity, String placementID) {
        // Kept as the Activity, so registerReceiver, unregisterReceiver and getSystemService run
        // on it rather than on the view's application context.
        context = activity;

        FrameLayout container = new FrameLayout(activity);
        container.setFocusable(false);
        container.setHorizontalScrollBarEnabled(false);
        container.setVerticalScrollBarEnabled(false);
        container.setBackgroundColor(Color.TRANSPARENT);

        // The controller gets this view as host and the container it works in; it must exist
        // before any forwarding method is called.
        adController = new BannerAd(this, activity, placementID, container);
        // Wrap-content sizing makes the container follow its content's size rather than fill the
        // AdView.
        addView(container, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Checks if the keyguard is currently locked.
     * 
     * @return true if the keyguard is on, regardless of secured or not
     */
    final boolean isKeyguardLocked() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    void initFromAttributes(Context context, AttributeSet attrs) throws PBException {
        // Checked before any state is set, so a non-Activity context fails inflation and no
        // controller is built.
        if (!(context instanceof Activity)) {
            throw new PBException(2008, "AdView was initialized with a Context that was not an Activity");
        }

        this.context = context;
        String placementID = null;

        // A failed attribute read is only logged; placementID stays null and the view still
        // initialises without one.
        try {
            placementID = AdUtils.getStringAttribute("placementID", context, attrs, false);
        } catch (Exception exception) {
            Logger.warn(TAG, "parse placementID from xml failed.");
        }

        boolean loadOnCreate = AdUtils.getBooleanAttribute("loadAdOnCreate", context, attrs);

        // initLayout must run before the loadAd call below, since loadAd forwards to the
        // controller it creates.
        initLayout((Activity) context, placementID);

        if (loadOnCreate) {
            loadAd(new AdRequest());
        }
    }

    /**
     * 注册下屏幕事件
     */
    private void registerScreenReceiver() {
        Logger.debug(TAG, "register receiver");

        // Screen off, screen on and user-present broadcasts reach the receiver only while it is
        // registered, that is while the window is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
        // Repeating is switched on only after registerReceiver has returned.
        if (this.adController != null) {
            this.adController.setRepeatEnabled(true);
        }
    }

    /**
     * 反注册屏幕事件监听
     */
    private void unregisterScreenReceiver() {
        // Unregistering a receiver that is not registered throws; that is caught and logged, and
        // setRepeatEnabled(false) is then skipped.
        try {
            Logger.debug(TAG, "unregister receiver");
            context.unregisterReceiver(screenReceiver);

            if (this.adController != null) {
                this.adController.setRepeatEnabled(false);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "unregister receiver failed");
        }

    }
}
