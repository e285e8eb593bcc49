package com.jalvatia.ads.banner;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

class BrowserBackKeyListener implements OnKeyListener {
	final FullScreenBrowser browser;

	BrowserBackKeyListener(FullScreenBrowser browser) {
		this.browser = browser;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back events are consumed so the activity never receives them; other keys pass through.
		// One press acts once, on its key-up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() != KeyEvent.ACTION_UP)
				return true;
			if (browser.browser.canGoBack()) {
				browser.browser.goBack();
			} else {
				// 关闭悬浮窗口
				browser.close();
			}
			return true;
		}
		return false;
	}
}
