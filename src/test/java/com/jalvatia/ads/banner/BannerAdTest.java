/*
 * Checks the banner end to end: the request it sends, the page it loads and the report after
 * display, timed refresh, hiding, pausing while the screen is off, stopping after destroy, failure
 * codes with a fallback to a pre-downloaded ad, and the built-in and cached-app banners. make()
 * builds an AdView in the Activity and reaches its BannerAd through reflection, and load() writes
 * the answer before loadAd sends the request. Messages sent to banner.handler act as the service's
 * replies: message 1 carries downloaded apps, message 2 pre-downloaded ads.
 */
package com.jalvatia.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.AdView;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The banner. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends AdTestBase {

	AdView view;
	BannerAd banner;

	void make() throws Exception {
		view = new AdView(activity);
		activity.setContentView(view);
		// the window shows (Robolectric leaves an added view's window invisible)
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		// The AdView's controller is private and is read by reflection for page() and the handler.
		banner = (BannerAd) field(view, "adController");
		view.setPublisherId("p1");
		view.setAdListener(listener);
	}

	void load(String answer) throws Exception {
		write("adtype1.json", answer);
		make();
		view.loadAd(new AdRequest());
	}

	@Test
	public void bannerLoadsShowsAndReportsItsDisplay() throws Exception {
		load(ad(1, "320x50", ""));
		AdWebView web = page(banner);

		// The first ad request carries the publisher id, OS, device type, orientation and a bt
		// parameter of any value.
		assertTrue(line("adtype=1", "evt=1", "pid=p1", "os=Android", "dt=Android", "ori=1").contains("&bt="));
		assertEquals(1, adRequests(1));
		// The answer's html body is loaded as data into the web view, and that view is the one
		// inside the AdView's tree.
		assertEquals("<html>ad1</html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(find(view, AdWebView.class) == web);
		waitFor(() -> reported("adtype=1", "evt=4", "aid=101"));
		// Exactly receive then present, with nothing else.
		assertEquals(Arrays.asList("receive", "present"), events);
		assertTrue(view.isReady());
		// the banner's load also asks the service for the ready pre-downloaded ads
		waitFor(() -> BaseAd.preDownloadApps != null);

		// the same banner view given a second answer loads it into its one web view
		AdResponse again = new AdResponse();
		again.parse(ad(1, "320x50", ""));
		// A second answer loaded into the same BannerView must not add another child beside the
		// web view.
		banner.bannerView.loadAdData(again);
		assertEquals(1, ((ViewGroup) web.getParent()).getChildCount());
	}

	@Test
	public void refreshesHidesPausesAndStops() throws Exception {
		load(ad(1, "320x50", ""));
		// With an interval of 10 and a display time of 60, the refresh comes at 30 s: no request
		// by 29 s, the second by 30 s.
		view.setRequestInterval(10);
		view.setDisplayTime(60);
		page(banner);
		View container = (View) field(banner, "container");

		idle(29000);
		assertEquals(1, adRequests(1));
		idle(1000);
		// Waits for the second request and its new web view; page() has not yet been called for
		// it.
		waitFor(() -> adRequests(1) == 2 && banner.bannerView.webView != last);
		// the second page never finishes: hidden 60 s after the first was shown
		idle(30000);
		assertEquals(View.GONE, container.getVisibility());
		assertTrue(events.contains("dismiss"));
		// The second page is still the newest web view, so this finishes it.
		page(banner);

		// While the screen is off, 30 s more brings no request; the sleep lets any background send
		// land before the count.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(30000);
		Thread.sleep(300);
		assertEquals(2, adRequests(1));
		// After unlock, the third request arrives within the next 30 s.
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(30000);
		waitFor(() -> adRequests(1) == 3);
		page(banner);
		// After destroy, 120 s (four times the refresh seen) brings no further request.
		view.destroy();
		idle(120000);
		Thread.sleep(300);
		assertEquals(3, adRequests(1));
	}

	@Test
	public void failedAnswersReachListenerAndFallBackToPreDownload() throws Exception {
		write("adtype1.json", "{\"result\":false,\"err\":1007,\"ver\":1}");
		make();
		// the service's answer with the ready pre-downloaded ads
		banner.handler.obtainMessage(2, preDownloaded(1)).sendToTarget();
		view.loadAd(new AdRequest());
		waitFor(() -> events.contains("failed 1007"));
		waitFor(() -> events.contains("present"));
		// The fallback's label shows the pre-download text, and its report names the package as
		// aid with pred=1.
		assertEquals("点击下载安装", find(view, TextView.class).getText().toString());
		waitFor(() -> reported("adtype=1", "evt=4", "aid=com.pre", "pred=1"));

		events.clear();
		// An empty answer fails with 2002.
		write("adtype1.json", "");
		banner.loadAd(new AdRequest());
		waitFor(() -> events.contains("failed 2002"));

		try {
			// An AdView made from the application context and an attribute set throws 2008.
			new AdView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
			fail();
		} catch (PBException e) {
			assertEquals(2008, e.getErrorCode());
		}
	}

	@Test
	public void innerCacheAndPreDownloadBanners() throws Exception {
		make();
		// Without the inner-ad switch, loadInnerAd shows no image.
		view.loadInnerAd();
		assertEquals(null, find(view, ImageView.class));

		// With the switch on, a new AdView shows the built-in image and reports ctp=2.
		config(EngineConfig.CONFIG_INNER_AD, "1");
		make();
		view.loadInnerAd();
		assertTrue(find(view, ImageView.class).getDrawable() != null);
		waitFor(() -> reported("adtype=1", "evt=40", "ctp=2", "aid=4"));

		// A readable downloaded app is sent as message 1; loadCacheAd then shows it with the
		// downloaded label and reports ctp=4 with its package.
		apk("cached.apk", "com.cached");
		DownloadedAppInfo app = new DownloadedAppInfo();
		app.setPackageName("com.cached");
		app.setFileName("cached.apk");
		banner.handler.obtainMessage(1, new ArrayList<DownloadedAppInfo>(Collections.singletonList(app))).sendToTarget();
		idle(0);
		view.loadCacheAd();
		assertEquals("您已下载", find(view, TextView.class).getText().toString());
		waitFor(() -> reported("adtype=1", "evt=40", "ctp=4", "pkg=com.cached"));
	}
}
