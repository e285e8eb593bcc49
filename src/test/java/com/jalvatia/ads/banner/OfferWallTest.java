package com.jalvatia.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer wall, its points and its task list. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest extends AdTestBase {

	/**
	 * The adtype 6 answer; tests compare the callback URL with it character for character, so the
	 * page receives the answer text as it was served.
	 */
	static final String TASKS = "{\"result\":true,\"err\":0,\"ver\":1,\"datas\":[{\"ad\":\"aid=601&adtype=6\"}]}";

	com.jalvatia.ads.OfferWallAd wall;
	OfferWallAd delegate;
	/**
	 * Written by the points listener and polled by waitFor; volatile makes the write visible to
	 * the polling thread, and -1 differs from 15.5, so the wait cannot pass before the listener
	 * runs.
	 */
	volatile double points = -1;

	AdWebView load() throws Exception {
		write("adtype5.json", ad(5, "320x480", ""));
		write("adtype6.json", TASKS);
		// Two tasks worth 10 and 5.5 coins; the tests expect a total of 15.5.
		write("wall.json", "{\"result\":true,\"err\":0,\"ver\":1,\"tasks\":[{\"id\":201,\"coins\":10},{\"id\":202,\"coins\":5.5}]}");
		wall = new com.jalvatia.ads.OfferWallAd(activity);
		delegate = (OfferWallAd) field(com.jalvatia.ads.OfferWallAd.class, "delegate");
		wall.setPublisherId("p1");
		wall.setAdListener(listener);
		wall.loadAd(new AdRequest());
		waitFor(() -> delegate.bannerView != null);
		return delegate.bannerView.webView;
	}

	@Test
	public void wallShowsSumsPointsAndHandsTasksToItsPage() throws Exception {
		AdWebView web = load();
		page(delegate);
		assertTrue(reported("adtype=5", "evt=1", "pid=p1"));
		wall.setPointsChangeListener(p -> points = p);
		wall.show((ViewGroup) activity.getWindow().getDecorView(), "w1");
		// Show runs a points query whose answer reaches the listener as the 15.5 sum.
		waitFor(() -> points == 15.5);
		// The query is a GET to /core/wall/query carrying taskstat=2.
		assertTrue(requests().contains("GET /core/wall/query?") && requests().contains("taskstat=2"));

		// Simulates the page opening the scheme URL; the callback name cb and tid=1 are taken from
		// its query.
		open(web, "coco://task?callback=cb&tid=1");
		waitFor(() -> ("javascript:cb(" + TASKS + ")").equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(reported("adtype=6", "evt=1", "ver=1", "tid=1"));
		// The web view keeps the first task's ad string.
		assertEquals("aid=601&adtype=6", web.extraInfo);
		// The show report joins placeid w1 from show with aid 601 from the fetched task.
		waitFor(() -> reported("adtype=6", "evt=4", "placeid=w1", "aid=601"));
		assertTrue(events.contains("present"));

		// an answer without tasks still reaches the page
		String none = "{\"result\":true,\"err\":0,\"ver\":1}";
		write("adtype6.json", none);
		open(web, "coco://task?callback=cb2&tid=2");
		// Even an answer with no datas array is passed back through the callback as it is.
		waitFor(() -> ("javascript:cb2(" + none + ")").equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void pointsAreZeroWhenTheQueryFailsOrTheWallIsEmpty() throws Exception {
		load();
		// queryPoints returns the sum directly, with no listener needed.
		assertEquals(15.5, wall.queryPoints(), 0);
		new File(data, "wall.json").delete();
		// With wall.json gone the query fails and the result is 0.
		assertEquals(0.0, wall.queryPoints(), 0);
		write("wall.json", "{\"result\":true,\"err\":0,\"ver\":1,\"tasks\":[]}");
		// An empty task list also sums to 0.
		assertEquals(0.0, wall.queryPoints(), 0);
	}

	@Test
	public void showErrorsAndFailedTaskFetch() throws Exception {
		load();
		try {
			// load() waited only for the banner view, not for page(), so show before the page is
			// ready throws code 2006.
			wall.show((ViewGroup) activity.getWindow().getDecorView(), "w");
			fail();
		} catch (PBException e) {
			assertEquals(2006, e.getErrorCode());
		}
		try {
			// A scale of 1.1 is refused with code 2007.
			wall.showFloatView(activity, 1.1, "w");
			fail();
		} catch (PBException e) {
			assertEquals(2007, e.getErrorCode());
		}

		AdWebView page = page(delegate);
		standIn.stop();
		open(page, "coco://task?callback=cb&tid=1");
		// The page still gets a callback, carrying result false and err 2001.
		waitFor(() -> "javascript:cb({\"result\":false,\"err\":2001,\"ver\":1})".equals(shadowOf(page).getLastLoadedUrl()));
		// The failure is also stored as a report with err 2001 and adtype 6.
		waitFor(() -> stored("err=2001") && stored("adtype=6"));
	}
}
