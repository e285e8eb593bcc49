/*
 * Reload step posted by BannerAd; it does nothing until a request is stored.
 */
package com.jalvatia.ads.banner;

import com.jalvatia.util.Logger;

 final class RepeatLoadTask implements Runnable {
		final BannerAd ad;
		RepeatLoadTask(BannerAd banner){
			this.ad = banner;
		}
		@Override
		public void run() {
			if(ad.request != null) {
				// A load relies on onAdReceived or onError to post this task again. When repeats
				// are off or the banner is hidden, it reposts itself after refreshInterval seconds
				// so the checks continue.
				if(ad.repeatEnabled && !ad.hidden) {
					ad.loadAd(ad.request);
					Logger.debug(BannerAd.TAG, "Banner:begin repeat load ad"); 
				} else {
					ad.handler.removeCallbacks(this);
					ad. handler.postDelayed(this, ad.refreshInterval * 1000);				
					Logger.debug(BannerAd.TAG, "Banner: didn't need repeat load ad for been hidden");
				}
			}
		}
	}
