/*
 * Forwards a points total from the query thread to the owner's PointsChangeListener, reading it
 * when the total arrives; a null listener drops it.
 */
package com.jalvatia.ads.banner;

import com.jalvatia.listener.PointsChangeListener;

class OfferWallPointsCallback implements PointsCallback {
    final OfferWallAd owner;

    OfferWallPointsCallback(OfferWallAd owner) {
        this.owner = owner;
    }

    @Override
    public void onPointsChanged(double points) {
        PointsChangeListener listener = owner.pointsListener;
        if (listener != null)
            listener.onPointsChanged(points);
    }

}
