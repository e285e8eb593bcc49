package com.jalvatia.util;

import android.content.Context;

/**
 * Called once per process (by the service and by the ads) before any request is built.
 */
public class ContextHelper {

	/**
	 * @param userAgent the browser user agent sent as "ua"; null takes the system's
	 */
	public static void init(Context context, String userAgent) {
		DeviceInfo.init(context, userAgent);
	}
}
