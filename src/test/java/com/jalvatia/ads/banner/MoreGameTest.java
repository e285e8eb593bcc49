package com.jalvatia.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.ads.MoreGameButton;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.exception.PBException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More games and MoreGameButton. */
@RunWith(RobolectricTestRunner.class)
public class MoreGameTest extends AdTestBase {

	/**
	 * The public ad under test; make() replaces it with a new one each time it runs.
	 */
	MoreGameAd game;
	/**
	 * The delegate behind the ad; its bannerView is what the assertions check for placement.
	 */
	MarketAd market;

	/**
	 * Writes the answer before constructing MoreGameAd, then reads the delegate through
	 * MoreGameAd.class rather than through the game instance.
	 */
	void make() throws Exception {
		write("adtype3.json", ad(3, "320x480", ""));
		game = new MoreGameAd(activity);
		market = (MarketAd) field(MoreGameAd.class, "delegate");
		game.setAdListener(listener);
	}

	@Test
	public void moreGamesLoadShowAndDismiss() throws Exception {
		make();
		game.loadAd(new AdRequest());
		page(market);
		assertTrue(reported("adtype=3", "evt=1"));
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The later show report must carry sf=2, taken from this value.
		game.setSourceFrom(2);
		game.show(decor, "m1");
		idle(0);
		BannerView shown = market.bannerView;
		// The banner goes straight into the decor view passed to show, not into a child of it.
		assertTrue(shown.getParent() == decor);
		waitFor(() -> reported("adtype=3", "evt=4", "placeid=m1", "sf=2", "aid=103"));

		game.dismiss();
		idle(0);
		assertNull(shown.getParent());
		// Exactly these three events, in this order, so no failure event was raised on the way.
		assertEquals(Arrays.asList("receive", "present", "dismiss"), events);

		// after destroy, the next Activity's more games work through the service again
		game.destroy();
		// A fresh Activity and a fresh ad; the report with placeid=m2 shows the second ad loaded
		// and showed after the first was destroyed.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		make();
		game.loadAd(new AdRequest());
		page(market);
		game.show((ViewGroup) activity.getWindow().getDecorView(), "m2");
		waitFor(() -> reported("adtype=3", "evt=4", "placeid=m2"));
	}

	@Test
	public void showStartsLoadThrowsWhileLoadingAndReportsStoredFailure() throws Exception {
		make();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Clearing the decor makes the child count below measure only what show adds.
		decor.removeAllViews();
		// Show with no ad loaded starts one load, which is the single adtype 3 request, and adds
		// nothing to the decor.
		game.show(decor, "m");
		waitFor(() -> market.bannerView != null);
		assertEquals(1, adRequests(3));
		assertEquals(0, decor.getChildCount());
		try {
			// A second show before the first load has been presented must throw with code 2006.
			game.show(decor, "m");
			fail();
		} catch (PBException e) {
			assertEquals(2006, e.getErrorCode());
		}

		write("adtype3.json", "{\"result\":false,\"err\":1008,\"ver\":1}");
		game.loadAd(new AdRequest());
		waitFor(() -> events.contains("failed 1008"));
		game.show(decor, "m");
		// Showing after a failed load reports both the stored load error 1008 and 2006.
		waitFor(() -> reported("adtype=3", "evt=5", "err=1008") && reported("adtype=3", "evt=5", "err=2006"));
		// Three requests: the first show, the explicit loadAd, and the load this last show starts
		// again.
		waitFor(() -> adRequests(3) == 3);
	}

	@Test
	public void buttonBadgeOncePerDayClickAndScale() throws Exception {
		write("adtype3.json", ad(3, "320x480", ""));
		MoreGameButton button = new MoreGameButton(activity, "b1");
		button.setAdListener(listener);
		market = (MarketAd) field(MoreGameAd.class, "delegate");
		// The first button created starts with its badge on.
		assertTrue((Boolean) field(button, "showBadge"));
		page(market);

		button.performClick();
		idle(0);
		assertTrue(windows().contains(market.bannerView));
		// Clicking presents the banner in a window and clears the badge.
		assertFalse((Boolean) field(button, "showBadge"));
		assertEquals(Arrays.asList("receive", "present"), events);
		// A second button, even with another id, starts without a badge once the first has been
		// clicked.
		assertFalse((Boolean) field(new MoreGameButton(activity, "b2"), "showBadge"));
		try {
			// A scale of 0.5 on the button is refused with code 2007.
			button.setScale(0.5f);
			fail();
		} catch (PBException e) {
			assertEquals(2007, e.getErrorCode());
		}
	}

	@Test
	public void switchedOffMoreGamesOpenTheBundledMarket() throws Exception {
		// With both more-game switches at "0", each show path must open the bundled market APK
		// instead of the banner.
		config(EngineConfig.CONFIG_BUTTON_MORE_GAME, "0");
		config(EngineConfig.CONFIG_BANNER_MORE_GAME, "0");
		make();
		game.loadAd(new AdRequest());
		page(market);
		Application app = RuntimeEnvironment.getApplication();
		// Pass 0 uses showFloatView and pass 1 uses moregameFromBanner; each must start one
		// install intent.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				game.showFloatView(activity, 0.9, "m");
			} else {
				// Waits for the service's worker from the first install to end before the second
				// request.
				waitFor(() -> field(service, "workerThread") == null);
				game.moregameFromBanner(activity);
			}
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			// getNextStartedActivity consumes the intent, so the next pass's peek waits for a new
			// one.
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(EngineConfig.CONTENT_TYPE_APK, install.getType());
			assertTrue(install.getData().getPath().endsWith(EngineConfig.DEFAULT_BUILT_IN_FILE_NAME));
		}
		// Neither path showed the banner or sent a present event.
		assertFalse(windows().contains(market.bannerView));
		assertFalse(events.contains("present"));
	}
}
