package com.jalvatia.ads.banner;

import java.util.TimerTask;

/**
 * Runs on the countdown's timer thread and hands each tick to the view's handler.
 */
class TickTimerTask extends TimerTask {
	final CountdownTextView tv;

	TickTimerTask(CountdownTextView tv) {
		this.tv = tv;
	}

	@Override
	public void run() {
		tv.handler.post(tv.tickTask);
	}

}
