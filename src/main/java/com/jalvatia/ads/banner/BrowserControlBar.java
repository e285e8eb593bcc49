/*
 * Builds a 39 dp bar of four equally wide image buttons (back, forward, refresh, close) for
 * FullScreenBrowser, which reads them through the getters and attaches its click listener. Each
 * button carries one of FullScreenBrowser's ID constants, so one onClick switch there can tell
 * them apart. Each button's image is a StateListDrawable built from named assets. Pressed,
 * disabled and normal states therefore show different pictures without any code reacting to state
 * changes.
 */
package com.jalvatia.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.jalvatia.util.AdUtils;

public class BrowserControlBar extends LinearLayout {
	
	/**
	 * Back and forward start disabled; FullScreenBrowser enables them when its web view has
	 * history in that direction.
	 */
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton closeButton;
	
	/**
	 * Filled at the start of initViews. dpToPx depends on it, so it must be set before any size is
	 * computed.
	 */
	private DisplayMetrics displayMetrics = null;
	
	public BrowserControlBar(Context context) {
		super(context);
		initViews(context);
	}
	
	private int dpToPx(int dp) {
		
		// The cast truncates toward zero: 39 dp at density 1.5 is 58.5 px, which becomes 58.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	private void initViews(Context context) {
		displayMetrics = getResources().getDisplayMetrics();
		setVisibility(VISIBLE);
		// Black at alpha 200 of 255, so the page shows faintly through the bar.
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		// Height is fixed at 39 dp. getControllerViewHeight repeats the same number, so change
		// both together.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(39)));
		
		//back button
		backButton = new ImageButton(context);
		backButton.setId(FullScreenBrowser.BACK_BUTTON_ID);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setScaleType(ScaleType.CENTER_INSIDE);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setImageDrawable(getBackDrawable());
		// Non-focusable buttons let focus stay on the web view, which FullScreenBrowser requests
		// again after each click.
		backButton.setFocusable(false);
		// MATCH_PARENT width with weight 1 on each of the four buttons splits the bar into equal
		// quarters.
		LayoutParams backParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		backParams.weight = 1;
		backParams.gravity = Gravity.CENTER;
		this.addView(backButton, backParams);
		// Starts disabled, so the disabled image shows until the web view has history.
		backButton.setEnabled(false);
		
		//forward button
		forwardButton = new ImageButton(context);
		forwardButton.setId(FullScreenBrowser.FORWARD_BUTTON_ID);
		forwardButton.setPadding(0, 0, 0, 0);
		forwardButton.setScaleType(ScaleType.CENTER_INSIDE);
		forwardButton.setBackgroundColor(Color.TRANSPARENT);
		forwardButton.setImageDrawable(getForwardDrawable());
		forwardButton.setFocusable(false);
		LayoutParams forwardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		forwardParams.weight = 1;
		forwardParams.gravity = Gravity.CENTER;
		this.addView(forwardButton, forwardParams);
		forwardButton.setEnabled(false);
		
		//refreash button
		refreshButton = new ImageButton(context);
		refreshButton.setId(FullScreenBrowser.REFRESH_BUTTON_ID);
		refreshButton.setPadding(0, 0, 0, 0);
		refreshButton.setScaleType(ScaleType.CENTER_INSIDE);
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		refreshButton.setImageDrawable(getRefreshDrawable());
		refreshButton.setFocusable(false);
		LayoutParams refreshParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		refreshParams.weight = 1;
		refreshParams.gravity = Gravity.CENTER;
		// Refresh and close stay enabled from the start.
		this.addView(refreshButton, refreshParams);
		
		//close button
		closeButton = new ImageButton(context);
		closeButton.setId(FullScreenBrowser.CLOSE_BUTTON_ID);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setScaleType(ScaleType.CENTER_INSIDE);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(getCloseDrawable());
		closeButton.setFocusable(false);
		LayoutParams closeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		closeParams.weight = 1;
		closeParams.gravity = Gravity.CENTER;
		this.addView(closeButton, closeParams);
	}
	
	public ImageButton getForwardButton() {
		return forwardButton;
	}
	
	public ImageButton getBackButton() {
		return backButton;
	}
	
	public ImageButton getRefreshButton() {
		return refreshButton;
	}
	
	public ImageButton getCloseButton() {
		return closeButton;
	}
	
	/**
	 * Recomputes the same 39 dp used for the bar's layout height.
	 */
	public int getControllerViewHeight() {
		return dpToPx(39);
	}
	
	/**
	 * StateListDrawable uses the first listed state set the view matches, so order matters.
	 * Pressed entries come before selected and focused, and the disabled entry comes before the
	 * empty set. The empty set matches anything, so it must stay last. Example: a disabled button
	 * that is not pressed, selected or focused gets the disable image, but a disabled focused one
	 * gets the unselected image.
	 */
	private Drawable getBackDrawable() {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_back_selected.png"));
		// A minus sign negates an attribute, so this entry needs pressed and not focused.
		sld.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },AdUtils.loadDrawable(getContext(), "jalvatia_browser_back_selected.png"));
		sld.addState(new int[] { android.R.attr.state_selected }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_back_unselected.png"));
		sld.addState(new int[] { android.R.attr.state_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_back_unselected.png"));
		sld.addState(new int[] { -android.R.attr.state_enabled }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_back_disable.png"));
		// Each addState loads its own Drawable through AdUtils.loadDrawable, so the same asset is
		// loaded several times.
		sld.addState(new int[] {}, AdUtils.loadDrawable(getContext(),"jalvatia_browser_back_unselected.png"));
		return sld;
	}
	
	/**
	 * Same state order as getBackDrawable, using the forward assets.
	 */
	private Drawable getForwardDrawable() {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_forward_selected.png"));
		sld.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },AdUtils.loadDrawable(getContext(), "jalvatia_browser_forward_selected.png"));
		sld.addState(new int[] { android.R.attr.state_selected }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_forward_unselected.png"));
		sld.addState(new int[] { android.R.attr.state_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_forward_unselected.png"));
		sld.addState(new int[] { -android.R.attr.state_enabled }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_forward_disable.png"));
		sld.addState(new int[] {}, AdUtils.loadDrawable(getContext(),"jalvatia_browser_forward_unselected.png"));
		return sld;
	}
	
	/**
	 * Same state order as getBackDrawable, using the refresh assets.
	 */
	private Drawable getRefreshDrawable() {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_refresh_selected.png"));
		sld.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },AdUtils.loadDrawable(getContext(), "jalvatia_browser_refresh_selected.png"));
		sld.addState(new int[] { android.R.attr.state_selected }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_refresh_unselected.png"));
		sld.addState(new int[] { android.R.attr.state_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_refresh_unselected.png"));
		sld.addState(new int[] { -android.R.attr.state_enabled }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_refresh_disable.png"));
		sld.addState(new int[] {}, AdUtils.loadDrawable(getContext(),"jalvatia_browser_refresh_unselected.png"));
		return sld;
	}
	/**
	 * Same state order as getBackDrawable, using the close assets.
	 */
	private Drawable getCloseDrawable() {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_close_selected.png"));
		sld.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },AdUtils.loadDrawable(getContext(), "jalvatia_browser_close_selected.png"));
		sld.addState(new int[] { android.R.attr.state_selected }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_close_unselected.png"));
		sld.addState(new int[] { android.R.attr.state_focused }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_close_unselected.png"));
		sld.addState(new int[] { -android.R.attr.state_enabled }, AdUtils.loadDrawable(getContext(), "jalvatia_browser_close_disable.png"));
		sld.addState(new int[] {}, AdUtils.loadDrawable(getContext(),"jalvatia_browser_close_unselected.png"));
		return sld;
	}
	
}
