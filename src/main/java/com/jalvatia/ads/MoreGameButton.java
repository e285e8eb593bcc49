/*
 * An image button that opens a floating more-games ad when clicked and draws a badge with a digit
 * in its top-right corner on the first construction each day. setup, run by every constructor,
 * loads the built-in recommended icon and badge bitmap scaled for screen density, pads the button
 * so the badge fits, and creates a MoreGameAd with this button as listener before starting a load.
 * The button passes the ad's listener callbacks on to the caller's listener. Any image set through
 * a setImage method or an XML src marks the button as custom, which stops layout from putting in
 * the recommended icon.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.util.PrefStore;
import com.jalvatia.listener.AdListener;

import java.util.Calendar;

/**
 * 更多游戏按钮
 */

public class MoreGameButton extends ImageButton implements View.OnClickListener, AdListener {

    /**
     * 日志 TAG
     */
    private static final String TAG = MoreGameButton.class.getSimpleName();

    /**
     * Badge digit size in dp; onDraw converts it to pixels with dpToPx.
     */
    private int textSize = 16;
    /**
     * 浮框缩放率
     */
    private float scale = 0.9f;
    private DisplayMetrics displayMetrics = null;
    /**
     * Half the scaled badge size, set in setup and used as top and right padding and for the badge
     * rectangle in onDraw.
     */
    private int iconHalfWidth = 10;
    private int iconHalfHeight = 10;
    private Activity activity = null;
    /**
     * Caller's listener, which receives the callbacks this button gets as the ad's listener.
     */
    private AdListener listener = null;
    /**
     * Wraps the static MarketAd shared by every MoreGameAd, so destroying one button releases the
     * ad behind all of them.
     */
    private MoreGameAd moreGameAd = null;
    private String placementId = null;
    /**
     * 是否设置了自定义图片
     */
    private boolean hasCustomImage = false;
    /**
     * 是否显示小红标
     */
    private boolean showBadge = false;
    /**
     * 小红标摆放rect
     */
    private Rect badgeRect = null;
    /**
     * Built-in icon that applyLayoutImage puts in when no custom image is set.
     */
    private Drawable recommendedDrawable = null;
    private Bitmap badgeBitmap = null;
    /**
     * Reused on every draw; the text style is set on it just before the digit is drawn.
     */
    private Paint paint = null;

    /**
     * Programmatic creation: no image counts as custom until a setImage method is called.
     */
    public MoreGameButton(Activity activity, String placementID) throws PBException {
        super(activity);
        this.setup(activity, placementID);
    }

    public MoreGameButton(Context context, AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    /**
     * MoreGameButton
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     * @throws Exception 错误
     */
    public MoreGameButton(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);
        // A non-Activity context fails with error 2008 before setup runs.
        if (context instanceof Activity == false) {
            throw new PBException(2008, "context is not type of Activity.");
        }
        String placementID = null;
        // A failed read leaves placementID null; the stack trace is printed and setup continues.
        try {
            placementID = AdUtils.getStringAttribute("placementID", context, attrs, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setup((Activity) context, placementID);
        // Assigned after super and setup, so it replaces whatever the overridden image setters
        // recorded during construction.
        this.hasCustomImage = this.hasCustomImageAttribute(attrs);
    }

    /**
     * setup
     * @param activity activity
     * @param placementID placementID
     * @throws PBException 错误
     */
    private void setup(Activity activity, String placementID) throws PBException {
        this.activity = activity;
        this.paint = new Paint();
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        this.placementId = placementID;

        // Both loaded assets are cast to BitmapDrawable, so each must load as one or setup throws
        // ClassCastException.
        recommendedDrawable = AdUtils.loadDrawable(activity, "jalvatia_recommended.png");
        /**
         * 适应不同分辨率，无默认推荐图标的时候，预先显示一个内置icon
         */
        recommendedDrawable = scaleForDensity(((BitmapDrawable) recommendedDrawable).getBitmap());
        badgeBitmap = ((BitmapDrawable) AdUtils.loadDrawable(activity, "jalvatia_icon_new.png")).getBitmap();
        // Scaled with the same density rule as the icon; the bitmap is taken back out because
        // onDraw draws it directly.
        badgeBitmap = ((BitmapDrawable) scaleForDensity(badgeBitmap)).getBitmap();
        iconHalfWidth = badgeBitmap.getWidth() / 2;
        iconHalfHeight = badgeBitmap.getHeight() / 2;
        // E.g. a 40x40 badge gives 20 px of top and right padding, while onDraw's badge square
        // covers the top 40 and right 40 px, so the badge overlaps the image by half its size.
        setPadding(0, iconHalfHeight, iconHalfWidth, 0);

        // A new wrapper each time, but the MarketAd behind it is shared; its constructor points it
        // at this activity.
        this.moreGameAd = new MoreGameAd(activity);
        this.moreGameAd.setAdListener(this);
        this.moreGameAd.loadAd(new AdRequest());

        /**
         * 检测当天是否有请求过更多游戏按钮，没有则显示小红标
         */
        this.showBadge = !isShownToday();
        // isShownToday also stores today's date, so only the first button built on a given day
        // shows the badge.
        this.invalidate();

        /**
         * 监听点击功能
         */
        this.setOnClickListener(this);

    }

    /**
     * 检查 XML 属性中是否设置了自定义的 src 图片
     *
     * @param attrs attrs
     */
    private boolean hasCustomImageAttribute(AttributeSet attrs) {
        // Null attrs means programmatic creation, so there is no XML src.
        if (attrs == null)
            return false;

        TypedArray a = getResources().obtainAttributes(attrs, new int[] { android.R.attr.src });
        if (a == null)
            return false;

        if (a.length() == 0) {
            a.recycle();
            return false;
        }
        // The platform's default button drawables don't count as custom. When src holds no
        // resource id, getResourceId returns defStyle, which also counts as not custom.
        int defStyle = android.R.drawable.btn_default;
        int defStyleSmall = android.R.drawable.btn_default_small;
        int src = a.getResourceId(0, defStyle);

        if ((src == defStyle) || (src == defStyleSmall)) {
            a.recycle();
            return false;
        }

        a.recycle();
        return true;
    }

    /**
     * 注册自定定的 bitmap 的图片
     *
     * @param bitmap 设置的图片
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.hasCustomImage = true;
    }

    /**
     * 注册自定定的 Drawable 的图片
     *
     * @param drawable 定的图片
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        this.hasCustomImage = true;
    }

    /**
     * 注册自定定的 资源id 的图片
     *
     * @param resourceId 资源id
     */
    @Override
    public void setImageResource(int resourceId) {
        super.setImageResource(resourceId);
        this.hasCustomImage = true;
    }

    /**
     * 注册自定定的 state 的图片
     *
     * @param state 图片状态
     * @param merge 是否与基础状态合并
     */
    @Override
    public void setImageState(int[] state, boolean merge) {
        super.setImageState(state, merge);

        this.hasCustomImage = true;
    }

    /**
     * 注册自定定的 uri 的图片
     *
     * @param uri uri资源路径
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.hasCustomImage = true;
    }

    /**
     * 显示推荐图标
     *
     * @param changed 是否有变化
     * @param left left
     * @param top top
     * @param right right
     * @param bottom bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // View size in pixels from the layout bounds.
        int width = right - left;
        int height = bottom - top;

        applyLayoutImage(width, height);
    }

    /**
     * 未设置自定义图片时，填充默认推荐图标
     *
     * @param width 宽度
     * @param height 高度
     */
    private void applyLayoutImage(int width, int height) {
        width = width > 0 ? width : 90;
        height = height > 0 ? height : 90;

        // setImageDrawable is overridden to set hasCustomImage, so once the first layout has put
        // in the icon, later layouts leave the image alone.
        if (hasCustomImage == false) {
            if (recommendedDrawable != null) {
                setScaleType(ScaleType.FIT_CENTER);
                setImageDrawable(recommendedDrawable);
            }
        }
        // Clears the button's background on every layout, so only the image and badge show.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 当天是否已显示过小红标，未显示过时记录当天日期
     *
     * @return true 当天已显示过，false 当天未显示过
     */
    private boolean isShownToday() {
        // The year and its day (1 to 366); the stored default 0 never matches, so the first run
        // shows the badge.
        Calendar today = Calendar.getInstance();
        int currentDate = today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR);
        PrefStore prefStore = new PrefStore(activity);
        int lastDate = prefStore.getInt("today-moregame", 0);
        // Storing the date here means a second call on the same day returns true.
        if (lastDate != currentDate) {
            prefStore.putInt("today-moregame", currentDate);
            return false;
        }
        return true;
    }

    /**
     * 释放资源
     */
    @Override
    public void onDetachedFromWindow() {
        Logger.debug(TAG, "onDetachFromWindow");
        // destroy releases the MarketAd shared with every other MoreGameAd holder.
        destroy();
        super.onDetachedFromWindow();
    }

    /**
     * 释放
     */
    public void destroy() {
        // moreGameAd is set in setup, so this needs construction to have finished.
        this.moreGameAd.destroy();
    }

    /**
     * 设置广告事件监听器
     *
     * @param listener 事件监听器
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
        if (this.moreGameAd != null) {
            this.moreGameAd.setAdListener(listener);
        }
    }

    /**
     * 设置浮框缩放率
     *
     * @param scale 缩放大小
     * @throws PBException 错误异常
     */
    public void setScale(float scale) throws PBException {
        // The allowed range is (0.5, 1]: 0.5 itself throws error 2007, and 1.0 is accepted.
        if (scale <= .5 || scale > 1) {
            throw new PBException(2007, "Parameter \"scale\" is out of bound,must between 0.5 and 1.0.");
        }
        this.scale = scale;
    }

    /**
     * 点击事件监听
     *
     * @param view 点击View
     */
    @Override
    public void onClick(View view) {
        try {
            // On success the badge is cleared and a redraw requested; on PBException the badge
            // stays and only the error code is logged.
            this.moreGameAd.showFloatView(this.activity, this.scale == 0 ? 0.9f : this.scale, placementId);
            this.showBadge = false;
            this.invalidate();
        } catch (PBException e) {
            Logger.debug(TAG, "show moregame ad failed:" + e.getErrorCode());
        }
    }

    /**
     * Uses the screen's display metrics, e.g. 16 dp at density 2.0 gives 32 px.
     */
    private int dpToPx(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.displayMetrics);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        // Rebuilt on every draw as the top-right square twice the half sizes, e.g. width 200 with
        // a 40x40 badge gives left 160, top 0, right 200, bottom 40.
        this.badgeRect = new Rect(width - this.iconHalfWidth * 2, 0, width, this.iconHalfHeight * 2);
        if (this.showBadge && this.badgeBitmap != null && this.badgeRect != null) {
            if (canvas != null && !this.badgeBitmap.isRecycled()) {
                // The source rectangle is the whole bitmap, so it is stretched to fit badgeRect.
                Rect rect = new Rect(0, 0, this.badgeBitmap.getWidth(), this.badgeBitmap.getHeight());
                canvas.drawBitmap(this.badgeBitmap, rect, this.badgeRect, this.paint);
                this.paint.setColor(Color.WHITE);
                this.paint.setTextAlign(Paint.Align.LEFT);
                this.paint.setTextSize(dpToPx(this.textSize));
                this.paint.setAntiAlias(true);
                // Math.random()*10 truncates to 0 to 9 and 0 becomes 1, so the digit is 1 to 9 and
                // can change on each redraw.
                int r = (int) (Math.random() * 10);
                String text = String.valueOf(r);
                if (text.equals("0")) {
                    text = "1";
                }
                float[] widthF = new float[1];
                this.paint.getTextWidths(text, widthF);
                // Centres the digit horizontally by its measured width; for the baseline, half the
                // glyph width is added to half the bitmap height to drop the text roughly to the
                // middle.
                float x = this.badgeRect.left + this.badgeBitmap.getWidth() / 2 - widthF[0] / 2;
                float y = this.badgeBitmap.getHeight() / 2 + widthF[0] / 2;
                canvas.drawText(text, x, y, this.paint);
            }
        }
    }

    @Override
    public void onReceiveAd() {
        if (this.listener != null) {
            this.listener.onReceiveAd();
        }
    }

    @Override
    public void onFailedToReceiveAd(PBException exception) {
        if (this.listener != null) {
            this.listener.onFailedToReceiveAd(exception);
        }
    }

    @Override
    public void onPresentScreen() {
        if (this.listener != null) {
            this.listener.onPresentScreen();
        }
    }

    @Override
    public void onDismissScreen() {
        if (this.listener != null) {
            this.listener.onDismissScreen();
        }
    }

    /**
     * At 240 dpi or less the bitmap keeps its size; up to 320 dpi it doubles, above that it
     * triples, e.g. a 20x20 asset becomes 40x40 at 320 dpi and 60x60 at 480 dpi.
     */
    private Drawable scaleForDensity(Bitmap bmp) {
        Drawable result = null;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= 120) {
            result = new BitmapDrawable(bmp);
        } else if (densityDpi <= 160) {
            result = new BitmapDrawable(bmp);
        } else if (densityDpi <= 240) {
            result = new BitmapDrawable(bmp);
        } else if (densityDpi <= 320) {
            result = scaleBitmap(bmp, 2.0f);
        } else {
            result = scaleBitmap(bmp, 3.0f);
        }
        return result;
    }

    /**
     * Scales an drawable.
     *
     * @param bitmap Bitmap to scale
     * @param scale Size to scale to
     * @return Scaled bitmap
     */
    private static Drawable scaleBitmap(Bitmap bitmap, float scale) {
        // Bitmap.createBitmap with a scale matrix and filtering returns a new bitmap, e.g. scale 2
        // turns 30x20 into 60x40.
        Bitmap bitmapOrig = bitmap;
        int width = bitmapOrig.getWidth();
        int height = bitmapOrig.getHeight();
        float scaleWidth = scale;
        float scaleHeight = scale;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(resizedBitmap);
    }
}
