/*
 * Hides the browser's control bar and gives focus back to its web view; FullScreenBrowser posts it
 * from scheduleHide.
 */
package com.jalvatia.ads.banner;

import android.view.View;

class HideControlsTask implements Runnable {

	final FullScreenBrowser browser;

	HideControlsTask(FullScreenBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		browser.controlBar.setVisibility(View.GONE);
		browser.browser.requestFocus();
	}

}
