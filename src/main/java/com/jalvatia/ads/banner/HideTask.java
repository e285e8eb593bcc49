package com.jalvatia.ads.banner;

//隐藏广告
final class HideTask implements Runnable {

		final BannerAd ad;
		/**
		 * BannerAd posts this displayTime seconds after each result; it calls dismiss().
		 */
		HideTask(BannerAd ad){
			this.ad = ad;
		}
		
		public void run() {
			this.ad.dismiss();
		}
		
	}
