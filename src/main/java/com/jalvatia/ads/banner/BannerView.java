/*
 * Shows one ad inside a RelativeLayout in one of three forms: a web view loaded from an ad
 * response, a local image picked by screen orientation, or an install banner built from a package
 * file on disk. Content goes into an inner container, and attachToGroup or attachToWindow then
 * puts the container into this view and this view into a host group or the activity's window. The
 * adType field drives every branch: types 1 to 4 are banners, and any other type gets back-key
 * handling, a pre-draw sizing listener and a close control. The width and height fields are shared
 * state, written by the loaders and applySize and read when attaching, so content must be loaded
 * before attaching.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.util.Statistics;
import com.jalvatia.response.AdData;
import com.jalvatia.response.AdResponse;
import com.jalvatia.request.AdRequestBase;
import com.jalvatia.engine.EngineConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerView extends RelativeLayout {

	/**
	 * Log tag passed to Logger.
	 */
	static final String TAG = BannerView.class.getName();

	Activity activity = null;
	Handler handler = null;

	private Drawable installDrawable = null;
	private Drawable cacheDrawable = null;
	private String filePath = null;
	private String landscapePath = null;
	private String portraitPath = null;
	PreDownloadData preDownloadData = null;
	private Drawable bgDrawable = null;
	private DisplayMetrics displayMetrics = null;
	private String adId = null;
	/**
	 * Types 1, 2, 3 and 4 count as banners (see isBannerLayout); 2 also changes the install label
	 * and click action, 3 and 6 read bundled assets, and 8 gets no close control.
	 */
	int adType = 1;
	/**
	 * Reset to 0 on every attach.
	 */
	int lastWidth = 0;
	int lastHeight = 0;
	/**
	 * Static, so all instances share them; computeSize overwrites both from the current ad size
	 * before reading them.
	 */
	private static int minSide = 600;
	private static int maxSide = 900;

	AdWebView webView = null;
	private ImageView  imageView = null;

	RelativeLayout container = null;

	ImageView closeButton = null;

	CountdownTextView countdownView = null;

	private RelativeLayout.LayoutParams containerParams = null;

	/**
	 * Current ad size in pixels, or MATCH_PARENT in both when the response carries no size; the
	 * attach methods build their layout params from these.
	 */
	private int width = 640;
	private int height = 100;

	/**
	 * Static banner size shared by all instances: loadAdData records it for banner layouts and
	 * buildInstallBanner restores it.
	 */
	private static int fullWidth = 640;
	private static int fullHeight = 100;

	private MoreGameAd moreGameAd = null;
	private Statistics stats = null;

	private int closeMode = 1; // 1. btn close mode, otherwise count down timer.
	private int displayTime = 5;

	/**
	 * One listener object per view, reconfigured by registerPreDraw on each attach.
	 */
	private PreDrawListener layoutListener = new PreDrawListener(this);

	OnKeyListener keyListener = new BackKeyListener(this);
	OnClickListener clickListener = new HideClickListener(this);

	public BannerView(Activity context, int type, Handler handler) {
		super(context);
		this.activity = context;
		this.adType = type;
		this.handler = handler;
		stats = Statistics.getInstance(this.activity);

		// Holds the ad content apart from this view, so detach can remove and re-add it without
		// rebuilding the content.
		container = new RelativeLayout(activity.getApplicationContext());
		// Fill-parent params reused for the container and for the content placed in it.
		containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setCloseMode(int mode) {
		this.closeMode = mode;
	}

	/**
	 * Sets the countdown duration.
	 * 
	 * @param seconds
	 *            values outside 0-100 fall back to 5
	 */
	public void setDisplayTime(int seconds) {
		if (seconds < 0 || seconds > 100)
			seconds = 5;
		this.displayTime = seconds;
	}

	/**
	 * Creates the web view once and reuses it, sizes it from the response's "WxH" string, and
	 * loads only the first AdData; the web view is always re-added to the container, even when no
	 * data was loaded.
	 */
	public void loadAdData(AdResponse adResponse) {
		if (activity == null) {
			Logger.log(TAG, "context has been destroyed。");
			return;
		}

		if (webView == null)
			webView = new AdWebView(activity, this.handler, this.adType);

		// Non-banner forms fill the screen, so the back key is routed to keyListener.
		if (!isBannerLayout())
			webView.setOnKeyListener(this.keyListener);

		String size = adResponse.getSize();
		if (!TextUtils.isEmpty(size)) {
			// For example "640x100" gives applySize(640, 100), which may rescale both values
			// before the web view's params are built from them.
			String[] sz = size.split("x");
			applySize(Integer.parseInt(sz[0]), Integer.parseInt(sz[1]));

			webView.setLayoutParams(new RelativeLayout.LayoutParams(width,
					height));

			if (isBannerLayout()) {
				fullWidth = width;
				fullHeight = height;
			}
		} else {
			// With no size the web view keeps whatever layout params it had before.
			width = LayoutParams.MATCH_PARENT;
			height = LayoutParams.MATCH_PARENT;
		}

		AdData[] datas = adResponse.getDatas();
		if (datas != null && datas.length > 0) {
			AdData adData = datas[0];
			webView.loadAd(adResponse.getDomain(), adData.getBody(),
					adData.getAd(), width, height);
			Logger.log(TAG, "loadDataWithWebview");
			if (adData.isMg()) {
				// Ads flagged as more-game also start a MoreGameAd load; that object is created
				// once and reused.
				if (moreGameAd == null) {
					moreGameAd = new MoreGameAd(activity);
				}
				moreGameAd.loadAd(new AdRequest());
			}
		}
		// a web view kept from an earlier load is still in the container
		container.removeView(webView);
		container.addView(webView, containerParams);
	}

	/**
	 * For banners, scales the ad to the screen's shorter side and keeps its aspect ratio, unless
	 * the ad is at least twice that side. Example: screen 720x1280 gives 720; an ad 640x100
	 * becomes 720 wide and 720/640*100 = 112.5, truncated to 112, high. An ad 1600 wide is kept as
	 * is, since 1600 >= 1440.
	 */
	private void applySize(int width, int height) {

		this.width = width;
		this.height = height;
		if (isBannerLayout()) {

			// The smaller of the two display sides is the portrait width, whatever the current
			// orientation.
			int screenWidth = Math.min(activity.getResources()
					.getDisplayMetrics().heightPixels, activity.getResources()
					.getDisplayMetrics().widthPixels);
			if (this.width != screenWidth) {
				if (this.width < 2 * screenWidth) {
					this.height = (int) ((double) screenWidth / this.width * this.height);
					this.width = screenWidth;
				}
			}
		}
	}

	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Stops loading and removes the view from its parent before destroying it; nulling the field
	 * makes the next loadAdData create a fresh web view.
	 */
	private void releaseWebView() {
		if (webView == null)
			return;
		webView.stopLoading();
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			parent.removeView(webView);
		}
		webView.destroy();
		webView = null;
	}

	private void clearContainer() {
		if (container != null) {
			container.removeAllViews();
		}
	}

	/**
	 * Clears the container, then decodes the image for the current orientation into imageView; any
	 * failure returns without adding anything.
	 */
	public void showLocalImage(int index) {

		this.clearContainer();

		boolean result = false;
		try {
			result = this.loadBitmap(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		} catch (IOException e) {
			Logger.log(TAG, "get local image failed." + e.getMessage());
			return;
		}

		if (result == false)
			return;

		// loadBitmap has just set width and height to the bitmap's pixel size, so banners are
		// rescaled from that.
		if (isBannerLayout())
			applySize(this.width, this.height);

		imageView.setOnClickListener(new CloseButtonListener(this));
		container.addView(imageView, containerParams);
	}

	/**
	 * Lays out the icon, a status row, the app title and an install control directly in this view,
	 * not in the container, using the package info read from the file at path. It throws when the
	 * file does not exist and returns the package name.
	 */
	public String buildInstallBanner(String path, String aid, String url)
			throws Exception {
		this.clearContainer();
		if (isBannerLayout()) {
			// Restores the banner size recorded by loadAdData before any child is sized.
			applySize(fullWidth, fullHeight);
		}

		this.setLayoutParams(new LayoutParams(width, height));

		this.filePath = path;
		this.adId = aid;
		// Must be set before the first dpToPx call below, because dpToPx reads these metrics.
		this.displayMetrics = activity.getResources().getDisplayMetrics();

		// The background is loaded once and kept for later calls.
		if (bgDrawable == null)
			bgDrawable = AdUtils.loadDrawable(activity, "jalvatia_banner_bg.png");

		if (bgDrawable != null) {
			this.setBackgroundDrawable(bgDrawable);
		}

		File file = new File(this.filePath);

		if (!file.exists()) {
			throw new Exception("file not exist");
		}

		AdAssets adAsset = AdUtils.getApkInfo(activity, file);

		cacheDrawable = AdUtils.loadDrawable(activity, "jalvatia_banner_cache.png");
		installDrawable = AdUtils.loadDrawable(activity, "jalvatia_banner_install.png");

		// icon
		ImageView iconView = new ImageView(activity);
		// The id lets the text column be placed RIGHT_OF the icon.
		iconView.setId(101);
		iconView.setBackgroundDrawable(adAsset.icon);
		// A square slightly smaller than the banner: height 112 gives a 107 px icon.
		RelativeLayout.LayoutParams iconRLayout = new RelativeLayout.LayoutParams(
				height - 5, height - 5);
		iconRLayout.setMargins(15, 2, 2, 2);

		iconRLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconRLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(iconView, iconRLayout);

		LinearLayout containLayout = new LinearLayout(activity);
		containLayout.setOrientation(LinearLayout.VERTICAL);

		LayoutParams containerRl = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		containerRl.setMargins(5, 0, 20, 0);
		containerRl.addRule(RelativeLayout.RIGHT_OF, 101);
		containerRl.addRule(RelativeLayout.CENTER_VERTICAL);

		addView(containLayout, containerRl);

		LinearLayout hContainLayout = new LinearLayout(activity);
		containLayout.addView(hContainLayout);

		// cache animator
		LayoutParams iconParams = new LayoutParams(dpToPx(22), dpToPx(22));
		iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iconParams.setMargins(dpToPx(30), 0, 0, dpToPx(20));

		ImageView loadingView = new ImageView(activity);
		if (cacheDrawable != null)
			loadingView.setBackgroundDrawable(cacheDrawable);

		hContainLayout.addView(loadingView, iconParams);

		LayoutParams tvRlayout = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		tvRlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tvRlayout.setMargins(dpToPx(30), 0, 0, dpToPx(20));

		TextView loadingText = new TextView(activity);
		// Type 2 gets a different label from every other type.
		if (this.adType == 2)
			loadingText.setText("您已下载");
		else
			loadingText.setText("点击下载安装");

		// Text is a third of the banner height in pixels, e.g. 112 / 3 = 37 px.
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
		loadingText.setTextColor(Color.rgb(255, 69, 0));
		hContainLayout.addView(loadingText, tvRlayout);

		// app title

		TextView tvTitle = new TextView(activity);
		tvTitle.setText(adAsset.label);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
		containLayout.addView(tvTitle);

		// install button
		View installView = null;
		RelativeLayout.LayoutParams installLayoutParams = null;
		// An image of fixed 119x46 dp when the install drawable loaded, otherwise a wrap-content
		// Button carrying its own label.
		if (installDrawable != null) {
			installView = new ImageView(activity);
			installLayoutParams = new RelativeLayout.LayoutParams(
					dpToPx(119), dpToPx(46));
		} else {
			installView = new Button(activity);
			((Button) installView).setText("立即安装");
			installLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		installLayoutParams.setMargins(dpToPx(20), 0, dpToPx(10), 0);
		installLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		installLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		installView.setBackgroundDrawable(installDrawable);
		addView(installView, installLayoutParams);
		installView.setOnClickListener(new ActionClickListener(this, aid,
				url, adAsset));

		return adAsset.packageName;

	}

	/**
	 * Detaches first, so the container and this view can be added again. Banners replace the
	 * group's children and take width x height. Other types fill the group, register pre-draw
	 * sizing at scale 1, and get a close image or countdown unless the type is 8.
	 */
	public void attachToGroup(ViewGroup adContainer) {
		if (this.isBannerLayout())
			adContainer.removeAllViews();
		this.detach();
		lastWidth = 0;
		lastHeight = 0;

		LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
				height);
		layoutParams.setMargins(0, 0, 0, 0);

		// Type 8 content fills this view; every other type uses the ad size.
		if (adType == 8)
			this.addView(container, containerParams);
		else
			this.addView(container, layoutParams);

		if (this.isBannerLayout())
			adContainer.addView(this, layoutParams);
		else
			adContainer.addView(this, containerParams);

		this.setVisibility(View.VISIBLE);
		adContainer.setVisibility(View.VISIBLE);

		if (this.isBannerLayout())
			return;

		this.registerPreDraw(adContainer, 1);

		if (adType == 8)
			return;

		if (closeMode == 1) {
			this.showCloseImage();
		} else {
			this.showCountdown();
		}
	}

	/**
	 * Same steps as attachToGroup, but this view is added to the activity's window, centered and
	 * with a transparent format, and pre-draw sizing runs on this view at the given scale. The
	 * activity is replaced first so a later detach removes it from that window.
	 */
	public void attachToWindow(Activity activity, double scale) {
		this.activity = activity;
		this.detach();
		lastWidth = 0;
		lastHeight = 0;

		LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
				height);
		layoutParams.setMargins(0, 0, 0, 0);

		if (adType == 8)
			this.addView(container, containerParams);
		else
			this.addView(container, layoutParams);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;

		lp.format = PixelFormat.TRANSPARENT;
		lp.gravity = Gravity.CENTER;
		activity.getWindowManager().addView(this, lp);

		this.setVisibility(View.VISIBLE);

		if (this.isBannerLayout())
			return;

		this.registerPreDraw(this, scale);

		if (adType == 8)
			return;

		if (closeMode == 1) {
			this.showCloseImage();
		} else {
			this.showCountdown();
		}
	}

	/**
	 * Hides the view, stops any countdown, takes the container out of this view, then removes this
	 * view from wherever it was attached.
	 */
	public void detach() {
		this.setVisibility(INVISIBLE);

		if (countdownView != null) {
			countdownView.stop();
			countdownView = null;
		}

		ViewGroup parent = (ViewGroup) (this.container.getParent());
		if (parent != null) {
			parent.removeView(this.container);
		}

		ViewParent parentView = this.getParent();
		if (parentView instanceof ViewGroup) {
			((ViewGroup) parentView).removeView(this);
		} else if (parentView != null) {
			activity.getWindowManager().removeView(this);
		}
	}

	public void destroy() {
		this.detach();
		if (webView != null) {
			this.releaseWebView();
		}
		if (this.imageView != null) {
			imageView = null;
		}
	}

	/**
	 * Needs at least two entries in the images JSON array and reads only the first two. Each
	 * entry's "size" sends its file to the landscape path if wider than tall, otherwise to the
	 * portrait path; "1280x720" is landscape and "720x720" portrait. If both entries fall the same
	 * way, the other path stays null and showLocalImage shows nothing. A JSON error skips the
	 * show.
	 */
	public void setPreDownloadAd(PreDownloadData preDownloadData) {
		this.preDownloadData = preDownloadData;
		String data = preDownloadData.getImages();
		try {
			JSONArray jsonArray = new JSONArray(data);
			if (jsonArray.length() >= 2) {
				for (int index = 0; index < 2; index++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(index);
					Uri uri = Uri
							.parse(jsonObject.optString("url",
									""));
					String fileName = uri.getLastPathSegment();
					String size = jsonObject.optString("size",
							"");
					String[] sz = size.toLowerCase().split("x");

					if (Integer.parseInt(sz[0]) > Integer.parseInt(sz[1])) {
						this.landscapePath = downloadPath(fileName);
					} else {
						this.portraitPath = downloadPath(fileName);
					}
				}
			}

			this.showLocalImage(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the download dir and file name, and returns null when the canonical result falls
	 * outside that dir, as "../x" would, or when resolving fails.
	 */
	private static String downloadPath(String fileName) {
		String dir = String.valueOf(AdUtils.getDownloadDir());
		String path = dir + File.separator + fileName;
		try {
			String base = new File(dir).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/dl2/x" from passing as inside
			// "/dl".
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (!new File(path).getCanonicalPath().startsWith(prefix))
				return null;
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	private void showCloseImage() {
		closeButton = new ImageView(activity);
		closeButton.setImageBitmap(this.getCloseButton());
		closeButton.setOnClickListener(this.clickListener);
		// closeButton is not put in a layout here; AddViewTask runs on the handler after 300 ms.
		this.handler.postDelayed(new AddViewTask(this), 300);
	}

	/**
	 * The countdown sits at the container's top right and calls DismissListener when time runs
	 * out.
	 */
	private void showCountdown() {
		countdownView = new CountdownTextView(this.getContext());
		countdownView.setTime(this.displayTime);
		countdownView.setOnTimeoutListener(new DismissListener(this));
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		container.addView(countdownView, layoutParams);
		countdownView.start();
	}

	/**
	 * Reuses the single layoutListener, giving it the parent and scale; it is registered only
	 * while the observer is alive.
	 */
	private void registerPreDraw(ViewGroup parent, double scale) {
		this.layoutListener.setParent(parent);
		this.layoutListener.setScale(scale);
		ViewTreeObserver viewTree = parent.getViewTreeObserver();
		if (viewTree.isAlive()) {
			viewTree.addOnPreDrawListener(layoutListener);
		}
	}

	/**
	 * Chooses the image source by adType: type 3 uses one bundled asset, type 6 one of two by
	 * orientation, and every other type the pre-downloaded files. It returns false when either
	 * downloaded path is missing or decoding gives no bitmap. On success width and height become
	 * the bitmap's pixel size.
	 */
	boolean loadBitmap(boolean isPortrait) throws IOException {
		InputStream inputStream = null;
		if (this.imageView == null)
			this.imageView = new ImageView (activity);
		
		// Non-banner images take focus so the back key reaches keyListener.
		if (!this.isBannerLayout()) {
			container.setOnKeyListener(this.keyListener);
			container.setFocusable(true);
			this.setOnKeyListener(this.keyListener);
			this.setFocusable(true);
			imageView.setOnKeyListener(this.keyListener);
			imageView.setFocusable(true);
		}

		if (adType == 3)
			inputStream = activity.getAssets().open("banner");
		else if (adType == 6) {
			if (isPortrait)
				inputStream = activity.getAssets().open("e5");
			else
				inputStream = activity.getAssets().open("df");

		} else {
			if (this.landscapePath == null || this.portraitPath == null)
				return false;
			inputStream = this.openStream(isPortrait);
		}

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (inputStream != null)
			inputStream.close();
		if (bitmap == null)
			return false;
		this.imageView .setImageBitmap(bitmap);

		width = bitmap.getWidth();
		height = bitmap.getHeight();

		return true;
	}

	private InputStream openStream(boolean isPortrait) {
		String localFile = isPortrait ? this.portraitPath : this.landscapePath;
		File file = new File(localFile);
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the metrics set in buildInstallBanner; at density 2.0, 22 dp gives 44 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				displayMetrics);
	}

	/**
	 * Shrinks one side of a width x height box so the box has the ad's aspect ratio. Example: for
	 * an ad of 640x100 the ratio is 6.4; for a 1280x720 box, 1280/720 = 1.78 is below 6.4, so h =
	 * 1280 / 6.4 = 200 and the result is {1280, 200}.
	 */
	int[] computeSize(int width, int height, float density) {
		int w = width, h = height;

		maxSide = Math.max(this.width, this.height);
		minSide = Math.min(this.width, this.height);

		if (width > height) {
			double ratio = (double) maxSide / minSide;
			if ((double) width / height > ratio) {
				w = (int) (height * ratio);
			} else {
				h = (int) (width / ratio);
			}
		} else {
			double ratio = (double) maxSide / minSide;
			if ((double) height / width > ratio) {
				h = (int) (width * ratio);
			} else {
				w = (int) (height / ratio);
			}
		}

		return new int[] { w, h };
	}

	/**
	 * Opens the close image for the screen's density bucket, from low up to anything above xhigh,
	 * and returns null when there is no activity or the asset cannot be opened.
	 */
	private Bitmap getCloseButton() {
		if (activity == null)
			return null;
		AssetManager assetMgr = activity.getAssets();
		InputStream inputStream = null;
		int density = activity.getResources().getDisplayMetrics().densityDpi;

		try {
			if (density <= DisplayMetrics.DENSITY_LOW) {
				inputStream = assetMgr.open("jalvatia_close_btn_l.png");
			} else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
				inputStream = assetMgr.open("jalvatia_close_btn_m.png");
			} else if (density <= DisplayMetrics.DENSITY_HIGH) {
				inputStream = assetMgr.open("jalvatia_close_btn_h.png");
			} else if (density <= DisplayMetrics.DENSITY_XHIGH) {
				inputStream = assetMgr.open("jalvatia_close_btn_xh.png");
			} else {
				inputStream = assetMgr.open("jalvatia_close_btn_xxh.png");
			}
		} catch (IOException e) {
			Logger.log(TAG, "get close button failed.");
		}
		Bitmap bitmap = null;
		if (inputStream != null) {
			bitmap = BitmapFactory.decodeStream(inputStream);
			try {
				inputStream.close();
			} catch (IOException e) {
				Logger.log(TAG, "close button inputstream error");
			}
		}
		return bitmap;
	}

	/**
	 * Type 2 opens the local file with an ACTION_VIEW intent of the APK content type in a new task
	 * and reports a cache-ad click. Every other type sends message 10010 to the handler, carrying
	 * a PreDownloadData with the package name and url.
	 */
	public void onInstallClicked(String packageName, String url, AdAssets adAsset) {
		if (this.adType == 2) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(this.filePath)),
					EngineConfig.CONTENT_TYPE_APK);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.activity.startActivity(i);

			stats.report(AdRequestBase.EVENT_TYPE_CACHE_AD_CLICK, AdRequestBase.ADTYPE_BANNER, 4, this.adId, adAsset.packageName);

		} else {
			PreDownloadData tempData = new PreDownloadData();
			tempData.setPackageName(packageName);
			tempData.setUrl(url);
			Message.obtain(handler, 10010, tempData).sendToTarget();

		}
	}

	private boolean isBannerLayout() {
		if (this.adType == 1 || this.adType == 3 || this.adType == 2
				|| this.adType == 4)
			return true;
		return false;
	}
}
