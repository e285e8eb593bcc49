package com.jalvatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvatia.engine.JalvaTiaService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServiceStandIn;

/**
 * Runs ExampleActivity under Robolectric against the stand-in on stubs/data, doing what Android
 * would do for the host: bind the SDK's service, finish each web view's page load (and run a
 * page's onload link), and run the main looper. The stand-in prints each request it receives, the
 * activity each listener call, and the web views the ad body they are given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.PageLoadingWebView.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		File data = new File("target/example-data");
		data.mkdirs();
		new File(data, "requests.log").delete();
		for (File f : new File("stubs/data").listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServiceStandIn standIn = AdServiceStandIn.start(data, 80);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent("com.jalvatia.service").setPackage(app.getPackageName());
			JalvaTiaService service = Robolectric.setupService(JalvaTiaService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, JalvaTiaService.class), service.onBind(intent));

			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			// until the interstitial shows (at most 15 s), then 2 s more for its reports
			long end = System.currentTimeMillis() + 15000;
			while (!activity.interstitialShown && System.currentTimeMillis() < end) {
				runLooper(20);
			}
			runLooper(2000);
		} finally {
			standIn.stop();
		}
	}

	private static void runLooper(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A WebView that finishes each page it is given, as Android's would, and prints its body. */
	@Implements(WebView.class)
	public static class PageLoadingWebView extends ShadowWebView {
		@RealObject
		WebView web;

		@Implementation
		protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding,
				String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			System.out.println("web view given: " + data);
			final boolean onload = data.contains("coco://onload");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					getWebViewClient().onPageFinished(web, baseUrl);
					if (onload) {
						getWebViewClient().shouldOverrideUrlLoading(web, "coco://onload");
					}
				}
			});
		}
	}
}
