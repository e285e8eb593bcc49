package com.jalvatia.ads.banner;

/**
 * Receives the coin sum of a points query.
 */
interface PointsCallback {

	void onPointsChanged(double points);
}
