package com.jalvatia.ads.banner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.TestSupport;
import com.jalvatia.database.ReportDao;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.report.ReportData;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.util.AdUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.AdServiceStandIn;

/** The host's part for the ads' tests: stand-in, bound service, an Activity, page loads and links. */
abstract class AdTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	AdServiceStandIn standIn;
	JalvaTiaService service;
	Activity activity;
	/**
	 * The web view that page() finished last, so the next page() call waits for a newer one.
	 */
	AdWebView last;
	/**
	 * Listener callbacks in arrival order as short strings, e.g. "failed 2004"; the list is
	 * copy-on-write so a waitFor check can iterate a snapshot while a callback appends.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	final AdListener listener = new AdListener() {
		public void onReceiveAd() {
			events.add("receive");
		}

		public void onFailedToReceiveAd(PBException e) {
			events.add("failed " + e.getErrorCode());
		}

		public void onPresentScreen() {
			events.add("present");
		}

		public void onDismissScreen() {
			events.add("dismiss");
		}
	};

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		standIn = TestSupport.start(data);
		service = TestSupport.bindService();
		// Static state of the banner package's ads, which TestSupport.reset does not clear because
		// the field names differ; each field is set to its type's empty value: ints to 0, booleans
		// to false, references to null.
		for (String[] f : new String[][] { { "BannerAd", "requestCount" }, { "BannerAd", "cacheEnabled" },
				{ "BaseAd", "downloadedApps" }, { "BaseAd", "preDownloadApps" }, { "InterstitialAd", "predownIndex" } }) {
			Field field = Class.forName("com.jalvatia.ads.banner." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? false : null);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * One successful answer with a single html item; its ad parameters read aid=10 followed by the
	 * type, so type 1 gives aid=101 and type 2 gives aid=102. extra goes inside the item's object
	 * and so must begin with a comma.
	 */
	static String ad(int adType, String size, String extra) {
		return "{\"result\":true,\"err\":0,\"ver\":1,\"size\":\"" + size + "\",\"domain\":\"http://service.ads.example/\","
				+ "\"datas\":[{\"type\":\"html\",\"body\":\"<html>ad" + adType + "</html>\",\"ad\":\"aid=10" + adType
				+ "&adtype=" + adType + "\"" + extra + "}]}";
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
	}

	String requests() throws Exception {
		return TestSupport.requests(data);
	}

	/** Ad requests (evt=1) of the given type so far. */
	int adRequests(int adType) throws Exception {
		// Each line is wrapped in & with ? turned to &, so every parameter has & on both sides:
		// "GET /core/url?evt=1&adtype=1" becomes "&GET /core/url&evt=1&adtype=1&", which matches
		// &evt=1& but never evt=10 or evt=11.
		int n = 0;
		for (String line : requests().split("\n")) {
			String q = "&" + line.replace('?', '&') + "&";
			n += line.startsWith("GET /core/url?") && q.contains("&evt=1&") && q.contains("&adtype=" + adType + "&") ? 1 : 0;
		}
		return n;
	}

	/** The first signed GET to /core/url holding all the given parameters, or null. */
	String line(String... params) throws Exception {
		// Matching works as in adRequests; the first line in log order is returned, and with no
		// params this is any /core/url line.
		for (String line : requests().split("\n")) {
			String q = "&" + line.replace('?', '&') + "&";
			boolean all = line.startsWith("GET /core/url?");
			for (String p : params) {
				all &= q.contains("&" + p + "&");
			}
			if (all) {
				return line;
			}
		}
		return null;
	}

	boolean reported(String... params) throws Exception {
		return line(params) != null;
	}

	void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
		TestSupport.waitFor(c);
	}

	void idle(long ms) {
		// Runs main-looper tasks that fall due within ms on the shadow clock; background threads
		// are not waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the ad's page to be built, then finishes its load as the WebView would. */
	AdWebView page(BaseAd ad) throws Exception {
		// The web view must be new and not the one finished last, so after a reload this returns
		// the fresh page.
		waitFor(() -> ad.bannerView != null && ad.bannerView.webView != null && ad.bannerView.webView != last);
		last = ad.bannerView.webView;
		// The shadow WebView loads nothing, so the page's finish is delivered to the ad's client
		// by hand, and idle(0) runs what that posted.
		shadowOf(last).getWebViewClient().onPageFinished(last, "http://service.ads.example/");
		idle(0);
		return last;
	}

	/** A link the page navigates to. */
	void open(AdWebView web, String url) {
		// The link goes straight to the client's override hook; its return value is not checked,
		// and idle(0) runs what the handling posted.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle(0);
	}

	static Object field(Object owner, String name) throws Exception {
		// Finds the field on the owner's class or the nearest superclass that declares it; a Class
		// owner means a static field, read with no instance. If no class declares the name, the
		// climb stops at Object and getDeclaredField throws.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (type.getSuperclass() != null && !java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(x -> x.getName().equals(name))) {
			type = type.getSuperclass();
		}
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** A remote config switch as the config sync stores it. */
	void config(String key, String value) {
		// The key is stored as the config id, an underscore and the key in the cocoa_data_config
		// preferences; commit writes it before returning, so the next ad reads it.
		activity.getSharedPreferences("cocoa_data_config", Context.MODE_PRIVATE).edit()
				.putString(EngineConfig.CONFIG_ID + "_" + key, value).commit();
	}

	/** An APK in the download folder that the package manager can read, as Android would parse it. */
	File apk(String name, String packageName) throws Exception {
		File file = new File(AdUtils.getDownloadDir(), name);
		// Sixteen bytes are enough, because the package manager answers from the archive info
		// registered below and does not read the file.
		Files.write(file.toPath(), new byte[16]);
		TestSupport.archive(file, packageName);
		return file;
	}

	/** A ready pre-downloaded ad of the type, its APK and both images in the download folder. */
	ArrayList<PreDownloadData> preDownloaded(int type) throws Exception {
		// The APK and both images sit in the download folder under the names their URLs end in,
		// land.png for 400x240 and port.png for 240x400; the ad's parameters carry aid=301 and
		// pred=1.
		apk("pre.apk", "com.pre");
		Files.copy(activity.getAssets().open("df"), new File(AdUtils.getDownloadDir(), "land.png").toPath());
		Files.copy(activity.getAssets().open("e5"), new File(AdUtils.getDownloadDir(), "port.png").toPath());
		String images = "[{\"url\":\"http://service.example/land.png\",\"size\":\"400x240\"},"
				+ "{\"url\":\"http://service.example/port.png\",\"size\":\"240x400\"}]";
		return new ArrayList<PreDownloadData>(Collections.singletonList(new PreDownloadData(new JSONObject("{\"type\":"
				+ type + ",\"url\":\"http://service.example/pre.apk#pkg=com.pre\",\"ad\":\"aid=301&pred=1&adtype="
				+ type + "\",\"images\":" + images + "}"))));
	}

	/** A report the service holds (not sent yet, or failed). */
	boolean stored(String part) {
		// Pending, in-progress and failed rows are all checked, so a report that could not be sent
		// is still found.
		for (int status : new int[] { ReportData.REPORT_STATUS_PENDING, ReportData.REPORT_STATUS_PROGRESS,
				ReportData.REPORT_STATUS_FAILED }) {
			for (ReportData r : new ReportDao().queryByStatus(status)) {
				if (r.url.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	List<View> windows() {
		// The views added to the Activity's window manager, in the order they were added.
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first with the root before its children; returns the first view of the type in
		// child order, or null.
		if (type.isInstance(root)) {
			return (T) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
