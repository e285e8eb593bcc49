/*
 * Full-screen in-app browser added as an application window through WindowManager. It stacks a
 * progress bar, a web view and a BrowserControlBar. init builds the views, loads the URL and wires
 * all four buttons to onClick, then schedules the bar to hide after 5 seconds. A vertical fling
 * over the web view shows the bar again and updates back and forward. show must be called to
 * display it, and close removes it and destroys the web view.
 */
package com.jalvatia.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class FullScreenBrowser extends LinearLayout implements
		OnGestureListener, OnClickListener, OnTouchListener {

	@SuppressWarnings("unused")
	private static final String TAG = FullScreenBrowser.class.getName();

	/**
	 * IDs given to BrowserControlBar's buttons; onClick switches on them.
	 */
	public static final int BACK_BUTTON_ID = 301;
	public static final int FORWARD_BUTTON_ID = 302;
	public static final int REFRESH_BUTTON_ID = 303;
	public static final int CLOSE_BUTTON_ID = 305;

	BrowserWebView browser = null;

	BrowserControlBar controlBar = null;

	ProgressBar progressBar = null;

	private GestureDetector gestureDetector = null;

	private WindowManager windowManager = null;

	private Handler handler = new Handler();

	private String url = null;

	public FullScreenBrowser(Activity activity, String url) {
		super(activity);
		init(activity, url);
	}

	private void init(Activity activity, String url) {

		// With a null activity nothing is built and every field stays null.
		if (activity == null)
			return;

		this.url = url;
		this.setOrientation(LinearLayout.VERTICAL);
		gestureDetector = new GestureDetector(getContext(), this);
		progressBar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		progressBar.setMax(100);
		browser = new BrowserWebView(this, activity);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Weight 1 lets the web view take all the height left between the progress bar and the
		// control bar.
		layoutParams.weight = 1;
		browser.setLayoutParams(layoutParams);

		browser.setOnTouchListener(this);
		browser.setOnKeyListener(new BrowserBackKeyListener(this));
		browser.requestFocus();

		controlBar = new BrowserControlBar(activity);
		this.addView(progressBar);
		this.addView(browser);
		this.addView(controlBar);

		windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		
		browser.loadUrl(this.url);

		controlBar.getBackButton().setOnClickListener(this);
		controlBar.getForwardButton().setOnClickListener(this);
		controlBar.getRefreshButton().setOnClickListener(this);
		controlBar.getCloseButton().setOnClickListener(this);
		controlBar.setVisibility(VISIBLE);

		// Starts the 5-second timer that hides the control bar.
		scheduleHide();
	}

	public void close() {
		// Acts only while attached, so a second close does nothing. Clearing the callbacks keeps
		// HideControlsTask from touching a destroyed web view.
		if (getParent() != null) {
			windowManager.removeView(this);
			handler.removeCallbacksAndMessages(null);
			browser.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case BACK_BUTTON_ID:
			if (browser.canGoBack()) {
				browser.goBack();
				// After going back there is a page ahead, so forward is enabled; both buttons are
				// rechecked by updateNavButtons on the next fling.
				controlBar.getForwardButton().setEnabled(true);
			}

			break;
		case FORWARD_BUTTON_ID:
			if (browser.canGoForward()) {
				browser.goForward();
				controlBar.getBackButton().setEnabled(true);
			}

			break;
		case REFRESH_BUTTON_ID:
			browser.reload();
			break;
		case CLOSE_BUTTON_ID:
			close();
			break;
		}
		browser.requestFocus();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Only flings that move more than 20 px vertically reveal the bar, restart its hide timer
		// and refresh the back and forward buttons.
		if (Math.abs(e1.getY() - e2.getY()) > 20) {
			controlBar.setVisibility(VISIBLE);
			scheduleHide();
			updateNavButtons();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning false lets the web view still handle the touch itself.
		return false;
	}

	public void show() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Full-screen application window with a transparent format; close removes it again.
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.format = PixelFormat.TRANSPARENT;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;
		windowManager.addView(this, layoutParams);
	}

	private void scheduleHide() {
		if (handler != null) {
			// Clears every pending callback so only one hide is queued; the bar hides 5000 ms
			// after the latest call.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new HideControlsTask(this), 5000);
		}
	}

	private void updateNavButtons() {
		if (browser.canGoBack()) {
			controlBar.getBackButton().setEnabled(true);
		} else {
			controlBar.getBackButton().setEnabled(false);
		}
		if (browser.canGoForward()) {
			controlBar.getForwardButton().setEnabled(true);
		} else {
			controlBar.getForwardButton().setEnabled(false);
		}
	}
}
