package com.jalvatia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.AdView;
import com.jalvatia.ads.InterstitialAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

/**
 * A host app's Activity: a banner at the top, and an interstitial shown as soon as it is ready.
 */
public class ExampleActivity extends Activity {

	InterstitialAd interstitial;
	boolean interstitialShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);

		AdView banner = new AdView(this);
		banner.setPublisherId("demo");
		banner.setAdListener(new Printer("banner"));
		banner.loadAd(new AdRequest());
		layout.addView(banner);

		interstitial = new InterstitialAd(this);
		interstitial.setPublisherId("demo");
		interstitial.setAdListener(new Printer("interstitial") {
			@Override
			public void onReceiveAd() {
				super.onReceiveAd();
				try {
					interstitial.showFloatView(ExampleActivity.this, 0.9, "example");
				} catch (PBException e) {
					System.out.println("interstitial: show failed " + e.getErrorCode());
				}
			}

			@Override
			public void onPresentScreen() {
				super.onPresentScreen();
				interstitialShown = true;
			}
		});
		interstitial.loadAd(new AdRequest());
	}

	static class Printer implements AdListener {
		final String ad;

		Printer(String ad) {
			this.ad = ad;
		}

		public void onReceiveAd() {
			System.out.println(ad + ": onReceiveAd");
		}

		public void onFailedToReceiveAd(PBException e) {
			System.out.println(ad + ": onFailedToReceiveAd " + e.getErrorCode());
		}

		public void onPresentScreen() {
			System.out.println(ad + ": onPresentScreen");
		}

		public void onDismissScreen() {
			System.out.println(ad + ": onDismissScreen");
		}
	}
}
