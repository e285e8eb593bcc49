package com.jalvatia.ads;

/**
 * 广告的宿主：AdView、InterstitialAd、MoreGameAd、OfferWallAd 把自己交给它们的广告控制器。
 */
public interface AdHost {
}
