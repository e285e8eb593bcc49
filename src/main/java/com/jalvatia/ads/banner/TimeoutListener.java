package com.jalvatia.ads.banner;

/**
 * Told by CountdownTextView when its count reaches zero.
 */
interface TimeoutListener {

	void onTimeout();
}
