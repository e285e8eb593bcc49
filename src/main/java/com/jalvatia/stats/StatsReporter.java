package com.jalvatia.stats;

import android.content.Context;
import android.os.SystemClock;

import com.jalvatia.engine.UrlBuilder;
import com.jalvatia.request.AdRequestBase;
import com.jalvatia.request.ParamUrlBuilder;

/**
 * Reports how long the service ran: start() notes the time, stop() sends one signed report with
 * the run's length in seconds ("dur").
 */
public class StatsReporter {

	private static StatsReporter instance;

	private Context context;

	private long startTime;

	public static synchronized StatsReporter getInstance(Context context) {
		if (instance == null) {
			instance = new StatsReporter();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	public void stop() {
		long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
		UrlBuilder.sendRequest(new ParamUrlBuilder(AdRequestBase.PARAMETER_DURATION + "=" + seconds), context);
	}
}
