package com.jalvatia.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import com.jalvatia.TestSupport;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.AdView;
import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.util.AdUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The coco:// links of an ad page and the full-screen browser. */
@RunWith(RobolectricTestRunner.class)
public class AdPageActionsTest extends AdTestBase {

	static final String APK = "http%3A%2F%2Fservice.example%2Fdemo.apk%23pkg%3Dcom.demo%26dlappv%3D3";

	Application app;
	AdView view;
	BannerAd banner;

	/**
	 * Builds a banner in the Activity from a type-1 answer with extra appended to its data item,
	 * loads it and returns its finished web view; it also sets app, view and banner for the test.
	 */
	AdWebView banner(String extra) throws Exception {
		app = RuntimeEnvironment.getApplication();
		write("adtype1.json", ad(1, "320x50", extra));
		view = new AdView(activity);
		activity.setContentView(view);
		// The AdView's BannerAd is private, so it is read by reflection for page() and the
		// assertions.
		banner = (BannerAd) field(view, "adController");
		view.setAdListener(listener);
		view.loadAd(new AdRequest());
		return page(banner);
	}

	void downloadable() throws Exception {
		Files.write(new File(data, "demo.apk").toPath(), new byte[64 * 1024]);
		TestSupport.archive(new File(AdUtils.getDownloadDir(), "demo.apk"), "com.demo");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Setting the shadow sends nothing, so the broadcast is what tells registered connectivity
		// receivers of the change.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The installer started for a downloaded file. */
	void installerFor(String name) throws Exception {
		// The install starts from background work, so it is waited for; getNextStartedActivity
		// then consumes it, so a later call sees only a later start.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith("/" + name));
	}

	@Test
	public void clickOnApkLinkReportsAndDownloadsIt() throws Exception {
		AdWebView web = banner("");
		downloadable();
		// The click's report and the download both run off the main thread, so each is waited for
		// before the installer is checked.
		open(web, "coco://click?aid=101&durl=" + APK);
		waitFor(() -> reported("evt=10", "aid=101", "adtype=1"));
		waitFor(() -> requests().contains("GET /demo.apk"));
		installerFor("demo.apk");
	}

	@Test
	public void browserMoreGamesH5AndClose() throws Exception {
		// The type-3 answer is written before anything loads, so the more-games page awaited below
		// has an answer to load.
		write("adtype3.json", ad(3, "320x480", ""));
		AdWebView web = banner(",\"mg\":true");
		open(web, "coco://click?aid=101&durl=http://service.example/page.html");
		// When durl is a plain page and not an APK, the click opens it with an Activity intent
		// instead of downloading.
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://service.example/page.html", browse.getDataString());

		page((MarketAd) field(MoreGameAd.class, "delegate"));
		open(web, "coco://openmoregame");
		assertTrue(windows().contains(((MarketAd) field(MoreGameAd.class, "delegate")).bannerView));
		assertTrue(banner.hidden);

		// The redirect is percent-encoded; the browser must load it decoded, with its query kept.
		open(web, "coco://openh5?redirect=http%3A%2F%2Fservice.example%2Fh5.html%3Fa%3D1");
		// The H5 browser is the window that was added last.
		FullScreenBrowser h5 = (FullScreenBrowser) windows().get(windows().size() - 1);
		ShadowWebView browser = shadowOf(h5.browser);
		assertEquals("http://service.example/h5.html?a=1", browser.getLastLoadedUrl());
		// The shadow WebView records calls but loads nothing, so history entries are pushed by
		// hand for the back button to use.
		browser.pushEntryToHistory("http://service.example/h5.html?a=1");
		browser.pushEntryToHistory("http://service.example/next.html");
		h5.controlBar.getBackButton().performClick();
		h5.controlBar.getRefreshButton().performClick();
		assertEquals(1, browser.getGoBackInvocations());
		assertEquals(1, browser.getReloadInvocations());
		assertTrue(h5.controlBar.getForwardButton().isEnabled());
		// the WebView hands the Back key to its OnKeyListener: a press (down and up) goes back one page, or closes
		browser.pushEntryToHistory("http://service.example/other.html");
		// A View has no public getter for its OnKeyListener, so it is read from the View's own
		// listener holder fields.
		View.OnKeyListener keys = (View.OnKeyListener) field(field(h5.browser, "mListenerInfo"), "mOnKeyListener");
		for (int i = 0; i < 2; i++) {
			assertTrue(windows().contains(h5));
			keys.onKey(h5.browser, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			keys.onKey(h5.browser, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		// The two presses added one goBack to the button's one and removed the window, so one
		// press went back and the other closed the browser.
		assertEquals(2, browser.getGoBackInvocations());
		assertFalse(windows().contains(h5));

		open(web, "coco://close");
		assertEquals(View.GONE, ((View) field(banner, "container")).getVisibility());
		assertTrue(events.contains("dismiss"));
	}

	@Test
	public void taskClickAppsInstallStartAndShowMore() throws Exception {
		AdWebView web = banner("");
		downloadable();
		// extraInfo must reach the task click's report as tid=5.
		web.extraInfo = "tid=5";
		open(web, "coco://taskclick?aid=101&evt=11&durl=" + APK);
		waitFor(() -> reported("evt=11", "aid=101", "tid=5"));
		installerFor("demo.apk");

		open(web, "coco://apps");
		waitFor(() -> BaseAd.downloadedApps != null && BaseAd.downloadedApps.size() == 1);
		open(web, "coco://install?packagename=com.demo");
		installerFor("demo.apk");

		ComponentName main = new ComponentName("com.demo", "com.demo.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		open(web, "coco://start?packagename=com.demo");
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		open(web, "coco://start?packagename=com.absent");
		assertNull(shadowOf(activity).getNextStartedActivity());

		open(web, "coco://showmore?page=2");
		waitFor(() -> reported("evt=9", "page=2", "aid=101"));
		// Show-more sends its own report, and neither page=2 nor the task's tid=5 appear on a
		// click report.
		assertFalse(reported("evt=10", "page=2") || reported("evt=10", "tid=5"));
	}

	@Test
	public void interstitialPageWithoutOnloadTimesOut() throws Exception {
		write("adtype2.json", ad(2, "320x480", ""));
		com.jalvatia.ads.InterstitialAd ad = new com.jalvatia.ads.InterstitialAd(activity);
		ad.setAdListener(listener);
		ad.loadAd(new AdRequest());
		page((InterstitialAd) field(com.jalvatia.ads.InterstitialAd.class, "delegate"));
		// 14.9 s after the page finished nothing has failed yet; 100 ms more reaches 15 s and the
		// load fails with 2004.
		idle(14900);
		assertTrue(events.isEmpty());
		idle(100);
		assertTrue(events.contains("failed 2004"));
		// Showing the failed ad reports the same code, as err=2004 with adtype=2 and evt=5.
		ad.show(null, "p");
		waitFor(() -> reported("adtype=2", "evt=5", "err=2004"));
	}
}
