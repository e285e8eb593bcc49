package com.jalvatia.ads.banner;

//隐藏广告
final class HideTask implements Runnable {

		final BannerAd adView;
		/**
		 * BannerAd posts this preloadDelay seconds after each result; it calls display().
		 */
		HideTask(BannerAd adView){
			this.adView = adView;
		}
		
		public void run() {
			this.adView.display();
		}
		
	}
