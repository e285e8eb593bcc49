package com.jalvatia.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interstitial. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdTestBase {

	com.jalvatia.ads.InterstitialAd ad;
	InterstitialAd inter;
	ViewGroup decor;

	void load(String answer) throws Exception {
		write("adtype2.json", answer);
		ad = new com.jalvatia.ads.InterstitialAd(activity);
		// The public ad keeps its delegate in a static field, read here for page() and handler
		// messages; decor is the window root passed to show().
		inter = (InterstitialAd) field(com.jalvatia.ads.InterstitialAd.class, "delegate");
		decor = (ViewGroup) activity.getWindow().getDecorView();
		ad.setPublisherId("p1");
		ad.setAdListener(listener);
		ad.loadAd(new AdRequest());
	}

	/** Its page loads and tells coco://onload. */
	AdWebView ready() throws Exception {
		AdWebView web = page(inter);
		assertFalse(ad.isReady());
		open(web, "coco://onload");
		assertTrue(ad.isReady());
		return web;
	}

	@Test
	public void interstitialLoadsShowsClosesAndReloads() throws Exception {
		load(ad(2, "320x480", ""));
		ready();
		assertTrue(reported("adtype=2", "evt=1", "pid=p1"));
		assertEquals(Arrays.asList("receive"), events);

		View content = decor.findViewById(android.R.id.content);
		// The ad view becomes a direct child of the decor, and the Activity's content stays
		// attached.
		ad.show(decor, "place1");
		BannerView shown = inter.bannerView;
		assertTrue(shown.getParent() == decor && content.isAttachedToWindow());
		waitFor(() -> reported("adtype=2", "evt=4", "placeid=place1", "aid=102"));
		idle(300);
		shown.closeButton.performClick();
		idle(0);
		// Closing removes the ad view and leaves the content in place; with reload on, a second
		// type-2 request follows.
		assertNull(shown.getParent());
		assertTrue(decor.findViewById(android.R.id.content) == content);
		assertEquals(Arrays.asList("receive", "present", "dismiss"), events);
		waitFor(() -> adRequests(2) == 2);
	}

	@Test
	public void closesByCountdownPageAndDismissReloadingUnlessTurnedOff() throws Exception {
		load(ad(2, "320x480", ""));
		ready();
		// With close mode 2 and a display time of 1, the countdown shows its one-second text, then
		// the ad dismisses itself and reloads.
		ad.setCloseMode(2);
		ad.setDisplayTime(1);
		ad.show(decor, "p");
		CountdownTextView countdown = inter.bannerView.countdownView;
		waitFor(() -> "1秒".equals(countdown.getText().toString()));
		waitFor(() -> events.contains("dismiss"));
		waitFor(() -> adRequests(2) == 2);

		// The reloaded page must become ready before the second show.
		AdWebView web = ready();
		ad.setCloseMode(1);
		// This keeps adRequests at 2 after the next close.
		ad.donotReloadAfterClose();
		ad.show(decor, "p");
		BannerView shown = inter.bannerView;
		open(web, "coco://close");
		assertNull(shown.getParent());
		ad.dismiss();
		idle(0);
		// Any reload would come from background work, so it gets time before the count is checked.
		Thread.sleep(300);
		assertEquals(3, events.stream().filter("dismiss"::equals).count());
		assertEquals(2, adRequests(2));
	}

	@Test
	public void showErrorsAndPreDownloadFallback() throws Exception {
		load(ad(2, "320x480", ""));
		// Showing before the page is ready throws 2006 and the failed show is reported;
		// showFloatView throws 2007.
		try {
			ad.show(decor, "p");
			fail();
		} catch (PBException e) {
			assertEquals(2006, e.getErrorCode());
		}
		try {
			ad.showFloatView(activity, 0.3, "p");
			fail();
		} catch (PBException e) {
			assertEquals(2007, e.getErrorCode());
		}
		waitFor(() -> reported("adtype=2", "evt=5", "err=2006"));

		// The ready pre-downloaded ad is queued as the service's reply before the failing load, so
		// show() still has something to display.
		inter.handler.obtainMessage(2, preDownloaded(2)).sendToTarget();
		write("adtype2.json", "{\"result\":false,\"err\":1006,\"ver\":1}");
		ad.loadAd(new AdRequest());
		waitFor(() -> events.contains("failed 1006"));
		ad.show(decor, "p");
		idle(0);
		assertTrue(find(decor, ImageView.class).getDrawable() != null);
		assertTrue(events.contains("present"));
		waitFor(() -> reported("adtype=2", "evt=5", "err=1006") && reported("adtype=2", "evt=4", "aid=301", "pred=1"));

		events.clear();
		write("adtype2.json", ad(2, "320x480", ""));
		ad.loadAd(new AdRequest());
		ready();
		// No active network on either the Activity's or the application's connectivity manager,
		// whichever one the SDK asks.
		for (Context c : new Context[] { activity, RuntimeEnvironment.getApplication() }) {
			shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// The decor is emptied so a child count of 0 shows that show() added nothing.
		decor.removeAllViews();
		ad.show(decor, "p");
		assertEquals(0, decor.getChildCount());
		assertFalse(events.contains("present"));
		// Without network the report is not sent, so it is looked for among the stored reports.
		waitFor(() -> stored("err=2000"));
	}

	@Test
	public void innerAndPreDownloadedAdsAndDestroy() throws Exception {
		load(ad(2, "320x480", ""));
		ready();
		ad.showInnerAd(activity);
		// The built-in ad is the window added last.
		BannerView inner = (BannerView) windows().get(windows().size() - 1);
		assertTrue(find(inner, ImageView.class).getDrawable() != null);
		waitFor(() -> reported("adtype=2", "evt=40", "ctp=2", "aid=4"));

		inter.handler.obtainMessage(2, preDownloaded(2)).sendToTarget();
		idle(0);
		// The pre-downloaded ad is shown as a window; destroy() removes it and leaves the ad not
		// ready.
		ad.showPreAd(activity, 0.8);
		BannerView pre = inter.bannerView;
		assertTrue(windows().contains(pre));
		ad.destroy();
		assertFalse(windows().contains(pre));
		assertFalse(ad.isReady());

		// the next Activity's interstitial works through the service again
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		load(ad(2, "320x480", ""));
		ready();
		ad.show(decor, "again");
		waitFor(() -> reported("adtype=2", "evt=4", "placeid=again"));
	}
}
