/*
 * Runs the blocking queryPoints on its own thread and passes the total, 0.0 on any failure, to the
 * callback when one is set.
 */
package com.jalvatia.ads.banner;

class PointsTask implements Runnable {
    final PointsCallback callback;
    final OfferWallAd owner;

    PointsTask(OfferWallAd ad, PointsCallback c) {
        owner = ad;
        callback = c;
    }

    public void run() {
        double points = owner.queryPoints();
        if (callback != null)
            callback.onPointsChanged(points);
    }
}
