package com.jalvatia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalvatia.TestSupport;
import com.jalvatia.connectivity.NetworkMonitor;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.database.AdInfoParser;
import com.jalvatia.database.DatabaseManager;
import com.jalvatia.database.DownloadDao;
import com.jalvatia.database.DownloadDetailDao;
import com.jalvatia.text.NotificationText;
import com.jalvatia.util.AdUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServiceStandIn;

/** The download engine, the built-in app, the downloaded-apps list and pre-download. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * The fragment carries pkg and dlappv; the reports are expected to contain verc=3, taken from
	 * dlappv=3.
	 */
	static final String URL = "http://service.example/demo.apk#pkg=com.demo&dlappv=3";
	static final String AD = "aid=101&adtype=1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	AdServiceStandIn standIn;
	Application app;
	/**
	 * 300 * 1024 = 307200 bytes; the resume test splits this length into four ranges of 76800.
	 */
	byte[] apk = new byte[300 * 1024];
	/**
	 * Filled on the main looper by Collector and read by reply().
	 */
	List<Message> replies = new ArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		// A fixed seed gives the same APK bytes on every run.
		new Random(7).nextBytes(apk);
		Files.write(new File(data, "demo.apk").toPath(), apk);
		standIn = TestSupport.start(data);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void downloadsInRangesNotifiesInstallsAndRecords() throws Exception {
		TestSupport.bindService();
		wifi(true);
		TestSupport.archive(file("demo.apk"), "com.demo");
		JalvaTiaClient client = client();
		client.requestDownload(URL, AD);
		TestSupport.waitFor(() -> requests().contains("act=" + ReportCode.ACTION_FINISH));

		// The finished download opens an ACTION_VIEW intent with the APK content type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(EngineConfig.CONTENT_TYPE_APK, install.getType());
		// The byte-for-byte match proves the ranges were written back at the right offsets.
		assertArrayEquals(apk, Files.readAllBytes(file("demo.apk").toPath()));
		// one size probe, then one range per pool thread
		assertEquals(5, count("GET /demo.apk"));
		assertTrue(requests().contains("act=" + ReportCode.ACTION_BEGIN));
		assertTrue(requests().contains("act=" + ReportCode.ACTION_PROGRESS));
		assertTrue(requests().contains("verc=3"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
		// Once finished, the download row is gone from the table.
		assertNull(new DownloadDao().queryAll());

		client.requestAdList();
		// The downloaded-apps reply has code 1 and lists DownloadedAppInfo entries.
		DownloadedAppInfo info = (DownloadedAppInfo) reply(1).get(0);
		assertEquals("demo.apk", info.getFileName());
		assertEquals("com.demo", info.getPackageName());
	}

	@Test
	public void resumesFromStoredRangeProgress() throws Exception {
		DatabaseManager.getInstance().init(app);
		DownloadRecord record = new DownloadRecord();
		record.file_name = "demo.apk";
		record.url = "http://service.example/demo.apk";
		record.total_size = apk.length;
		record.adInfo = AD;
		long id = new DownloadDao().insert(record);
		// range 0 was complete and the others part-way when the last run stopped
		int part = apk.length / 4;
		RandomAccessFile out = new RandomAccessFile(file("demo.apk"), "rw");
		for (int i = 0; i < 4; i++) {
			DownloadBufferRecord range = new DownloadBufferRecord();
			range.download_id = id;
			range.download_index = i;
			range.from_position = i * part;
			range.to_position = i == 3 ? apk.length - 1 : (i + 1) * part - 1;
			// Range 0 has all 76800 bytes; the other three have only their first 1000 bytes.
			range.buffer_received = i == 0 ? part : 1000;
			new DownloadDetailDao().insert(range);
			out.seek(range.from_position);
			// Writes exactly the bytes each row claims, so the final file is correct only if the
			// engine continues each range from where its row stopped.
			out.write(apk, (int) range.from_position, (int) range.buffer_received);
		}
		out.close();

		// No client request is made: binding the service with Wi-Fi on resumes the stored
		// download.
		TestSupport.bindService();
		wifi(true);
		TestSupport.waitFor(() -> requests().contains("act=" + ReportCode.ACTION_FINISH));
		assertArrayEquals(apk, Files.readAllBytes(file("demo.apk").toPath()));
		// no probe, no request for the complete range
		assertEquals(3, count("GET /demo.apk"));
		// The range rows for the download are deleted once it completes.
		assertEquals(0, new DownloadDetailDao().queryByDownloadId(id).getCount());
	}

	@Test
	public void refusesInstalledDuplicateAndMalformedRequestsAndQueuesWithoutNetwork() throws Exception {
		JalvaTiaService service = TestSupport.bindService();
		DownloadManager manager = service.downloadManager;
		// no network yet: queued in the download table, with the toast
		manager.download(URL, AD, false);
		idle();
		assertEquals(NotificationText.queuedText, ShadowToast.getTextOfLatestToast());
		assertEquals(1, new DownloadDao().queryAll().size());
		assertEquals(0, count("GET /demo.apk"));

		// on Wi-Fi it starts; a second request for it while it runs is not queued again
		wifi(true);
		// Runs main-looper tasks one at a time until the download starts, sleeping 10 ms whenever
		// the looper is idle so background threads can post; it gives up after 2000 passes.
		for (int i = 0; manager.currentRequest == null && i < 2000; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		manager.download(URL, AD, false);
		// A request for the download already running only shows the in-progress toast.
		assertEquals(NotificationText.inProgressText, ShadowToast.getTextOfLatestToast());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.inst";
		installed.versionCode = 5;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// com.inst is installed at versionCode 5, and this URL asks for dlappv=5.
		manager.download("http://service.example/demo.apk#pkg=com.inst&dlappv=5", AD, false);
		// A URL with no pkg fragment.
		manager.download("http://service.example/demo.apk", AD, false);
		// Each refusal is reported with its own cost code: 2202, 2201 and 2204.
		TestSupport.waitFor(() -> requests().contains("cost=2202") && requests().contains("cost=2201")
				&& requests().contains("cost=2204") && requests().contains("act=" + ReportCode.ACTION_FINISH));
		// Still 5 fetches: only the first download ran, with its probe and four ranges.
		assertEquals(5, count("GET /demo.apk"));
	}

	@Test
	public void serviceStopsOnUnknownOrOldMessagesAndClientsRebind() throws Exception {
		JalvaTiaService service = TestSupport.bindService();
		JalvaTiaClient client = client();
		TestSupport.waitFor(() -> JalvaTiaClient.serviceMessenger != null);
		Messenger toService = JalvaTiaClient.serviceMessenger;
		Messenger replyTo = new Messenger(new Collector());
		Message unknown = Message.obtain(null, 99);
		// An unknown code 99, sent with the current client version.
		unknown.getData().putInt("client_version", EngineConfig.CLIENT_VERSION);
		unknown.replyTo = replyTo;
		Message old = Message.obtain(null, 1);
		// A known code sent with a client version one below SERVICE_VERSION.
		old.getData().putInt("client_version", EngineConfig.SERVICE_VERSION - 1);
		old.replyTo = replyTo;
		toService.send(unknown);
		toService.send(old);
		TestSupport.waitFor(() -> replies.size() == 2);
		assertEquals(1000, replies.get(0).what);
		assertEquals(1000, replies.get(1).what);
		// Both messages get code 1000 back, and the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		// the stop broadcast made the client unbind; a restart broadcast makes it bind again
		assertNull(JalvaTiaClient.serviceMessenger);
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(client.serviceConnection));
		app.sendBroadcast(new Intent(EngineConfig.ACTION_SERVICE_RESTARTED));
		TestSupport.waitFor(() -> JalvaTiaClient.serviceMessenger != null);

		// Dropping this test's registration clears the messenger and unbinds every connection.
		client.unregisterConnection(this);
		assertNull(JalvaTiaClient.serviceMessenger);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void installsBuiltInAppFromAssetAndRefusesPathsOutsideTheFolder() throws Exception {
		JalvaTiaService service = TestSupport.bindService();
		JalvaTiaClient client = client();
		client.installBuiltInApp("com.market", "market.apk", null, null, 1, true);
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The built-in app is copied into the download folder under the given file name and opened
		// from there.
		assertEquals(file("market.apk").getPath(), install.getData().getPath());
		byte[] asset = app.getAssets().open("random").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(file("market.apk").toPath()));

		// Waits for the first install's worker to end, so the second request runs on its own.
		TestSupport.waitFor(() -> service.workerThread == null);
		// A file name that climbs out of the download folder.
		client.installBuiltInApp("com.evil", "../evil.apk", null, null, 1, true);
		TestSupport.waitFor(() -> client.messageQueue.isEmpty());
		idle();
		// Waits for the client queue to drain and the worker to finish, so the absence of an
		// install below is not just an early check.
		TestSupport.waitFor(() -> service.workerThread == null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(AdUtils.getDownloadDir(), "../evil.apk").exists());
	}

	@Test
	public void preDownloadsOnceADayAndOffersReadyValidEntries() throws Exception {
		// Expiry times are in seconds: pre.apk expires in one hour, and old.apk expired one second
		// ago.
		long now = System.currentTimeMillis() / 1000;
		Files.write(new File(data, "pre.apk").toPath(), apk);
		Files.write(new File(data, "old.apk").toPath(), apk);
		Files.write(new File(data, "land.png").toPath(), new byte[] { 1, 2 });
		Files.write(new File(data, "port.png").toPath(), new byte[] { 3, 4 });
		String images = "[{\"url\":\"http://service.example/land.png\",\"size\":\"800x480\"},"
				+ "{\"url\":\"http://service.example/port.png\",\"size\":\"480x800\"}]";
		Files.write(new File(data, "adtype7.json").toPath(), ("{\"result\":true,\"err\":0,\"datas\":["
				+ "{\"type\":2,\"url\":\"http://service.example/pre.apk#pkg=com.pre&dlappv=1\",\"ad\":\"aid=301\","
				+ "\"images\":" + images + ",\"expire\":" + (now + 3600) + "},"
				+ "{\"type\":2,\"url\":\"http://service.example/old.apk#pkg=com.old&dlappv=1\",\"ad\":\"aid=302\","
				+ "\"expire\":" + (now - 1) + "}]}").getBytes());
		// an older, longer image of the same name is overwritten whole
		Files.write(file("land.png").toPath(), new byte[64]);
		JalvaTiaService service = TestSupport.bindService();
		wifi(true);
		TestSupport.archive(file("pre.apk"), "com.pre");
		JalvaTiaClient client = client();
		client.getPreDownloadList("9", "13");
		TestSupport.waitFor(() -> {
			List<PreDownloadData> list = new AdInfoParser().getPreDownloadList();
			// Both entries are downloaded, the expired one included.
			return list.size() == 2 && list.get(0).isDownloadComplete() && list.get(1).isDownloadComplete();
		});
		assertArrayEquals(apk, Files.readAllBytes(file("pre.apk").toPath()));
		// The new land.png has 2 bytes where the stale copy had 64, so an in-place write would
		// have left a longer file.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(file("land.png").toPath()));
		assertTrue(file("port.png").exists());
		assertNull("a pre-download is not installed", shadowOf(app).getNextStartedActivity());

		// same day: the list is not fetched again; the expired entry is not offered
		client.getPreDownloadList("9", "13");
		client.getPreDownloadReadyAds();
		// Reply code 2 carries the ready pre-downloads.
		ArrayList<?> offered = reply(2);
		// Pauses so that a second list fetch, if one were made, would show in the count below.
		Thread.sleep(500);
		assertEquals(1, count("adtype=7"));
		assertEquals(1, offered.size());
		PreDownloadData ready = (PreDownloadData) offered.get(0);
		assertEquals("com.pre", ready.getPackageName());
		// The offered ad string is the entry's "aid=301" with pred=1 and adtype=2 appended.
		assertEquals("aid=301&pred=1&adtype=2", ready.getAdInfo());
		assertEquals(2, new JSONArray(ready.getImages()).length());

		// a ready pre-download is among the downloaded apps and installs at once; installed ones are no longer offered
		client.requestAdList();
		assertEquals("pre.apk", ((DownloadedAppInfo) reply(1).get(0)).getFileName());
		// The install is given extra ad parameters and runs at once, since the file is already
		// complete.
		client.installBuiltInApp("com.pre", "pre.apk", ready.getAdInfo() + "&pid=9&appv=13", "pid=5&appv=1", 2, false);
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		AdUtils.markInstalled(app, "com.pre");
		client.getPreDownloadReadyAds();
		// Once com.pre is marked installed, it is no longer offered.
		assertTrue(reply(2).isEmpty());

		// expired entries are deleted when the engine starts again (here offline)
		wifi(false);
		idle();
		service.onDestroy();
		TestSupport.bindService();
		// Of the two entries, only the unexpired one is left after the restart.
		assertEquals(1, new AdInfoParser().getPreDownloadList().size());
	}

	@Test
	public void networkListenersHearOnlyChanges() throws Exception {
		TestSupport.bindService();
		List<Integer> heard = new ArrayList<Integer>();
		NetworkMonitor.getInstance(app).addListener((type, status) -> heard.add(status));
		wifi(true);
		idle();
		wifi(true);
		idle();
		wifi(false);
		idle();
		// The listener records one status per event; three are expected, and the second must be
		// CONNECTED.
		assertEquals(3, heard.size());
		assertEquals(NetworkState.STATUS_CONNECTED, (int) heard.get(1));
	}

	/**
	 * Collects replies from the service on the main looper.
	 */
	class Collector extends Handler {
		Collector() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Looper recycles a Message after handleMessage returns, so a copy is kept instead.
			Message copy = Message.obtain(msg);
			replies.add(copy);
		}
	}

	JalvaTiaClient client() {
		// Replies to this client's requests go to a new Collector.
		JalvaTiaClient client = JalvaTiaClient.getInstance(app, new Collector());
		client.registerConnection(this);
		return client;
	}

	/** The list of the next reply with that code, once it has come. */
	ArrayList<?> reply(int what) throws Exception {
		// The reply index is taken before waiting, so only a reply that arrives after the call is
		// taken.
		int from = replies.size();
		TestSupport.waitFor(() -> replies.size() > from);
		assertEquals(what, replies.get(from).what);
		return (ArrayList<?>) replies.get(from).obj;
	}

	void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a Wi-Fi network info in the connected or disconnected state as the active
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// The broadcast is what makes the engine and NetworkMonitor see the change.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	File file(String name) {
		return new File(AdUtils.getDownloadDir(), name);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String requests() throws Exception {
		return TestSupport.requests(data);
	}

	int count(String text) throws Exception {
		// As in the checker test, limit -1 lets a match at the end count; the text is a regular
		// expression, so "." matches any character.
		return requests().split(text, -1).length - 1;
	}
}
