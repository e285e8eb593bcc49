package com.jalvatia.checker;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs each registered Checker on the main thread: once when it is registered, then once a day
 * until it is unregistered.
 */
public class CheckerManager {

	private static final long INTERVAL = 24 * 60 * 60 * 1000L;

	private final Handler handler;

	public CheckerManager(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void registerChecker(final Checker checker) {
		// already registered: its daily run is pending
		if (handler.hasMessages(0, checker))
			return;
		handler.postAtTime(new Runnable() {
			public void run() {
				checker.check();
				handler.postAtTime(this, checker, SystemClock.uptimeMillis() + INTERVAL);
			}
		}, checker, SystemClock.uptimeMillis());
	}

	public void unregisterChecker(Checker checker) {
		handler.removeCallbacksAndMessages(checker);
	}
}
