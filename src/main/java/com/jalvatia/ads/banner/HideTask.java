package com.jalvatia.ads.banner;

//隐藏广告
final class HideTask implements Runnable {

		final BannerAd adView;
		/**
		 * BannerAd posts this displayTime seconds after each result; it calls dismiss().
		 */
		HideTask(BannerAd adView){
			this.adView = adView;
		}
		
		public void run() {
			this.adView.dismiss();
		}
		
	}
