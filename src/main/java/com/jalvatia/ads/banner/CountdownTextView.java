/*
 * Text view that counts down from remainingSeconds. start schedules a TickTimerTask right away and
 * then every 1000 ms on a Timer. tickTask is a CountdownTick, which draws each second and calls
 * the listener once the count reaches zero.
 */
package com.jalvatia.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Timer;

public class CountdownTextView extends TextView{

	
	TimeoutListener listener = null;//计时监听

	String unitText = "秒";
	
	/**
	 * Set by setTime before start; CountdownTick decrements it.
	 */
	int remainingSeconds = 15;//剩余秒数
	private Timer timer = null;
	
	Handler handler = new Handler();
	
	Runnable tickTask = new CountdownTick(this);
	
	public CountdownTextView(Context context) {
		super(context);
		setBackgroundColor(Color.argb(220, 34, 34, 34));
		setTextColor(Color.WHITE);
		setTextSize(16);
		setPadding(20, 5, 20, 5);
		setGravity(Gravity.CENTER);
	}
	public void setTime(int time){
		remainingSeconds = time;
	}
	public void setOnTimeoutListener(TimeoutListener listener){
		this.listener = listener;
	}
	public void start() {
		timer = new Timer();
		timer.schedule(new TickTimerTask(this), 0, 1000);
	}
	public void stop() {
		// After stop, both handler and listener are null.
		this.timer.cancel();
		timer = null;
		listener = null;
		handler.removeCallbacks(tickTask);
		handler = null;
	}
}
