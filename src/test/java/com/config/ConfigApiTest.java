/*
 * Robolectric tests of ConfigApi against an AdServiceStandIn that TestSupport starts in a
 * temporary folder; the assertions read the POST lines that TestSupport logs there. setUp resets
 * static state that survives between tests in one JVM (the cached manager, the sync interval, the
 * sync attempt counter, realtime reporting), and the main looper is advanced by hand to fire
 * delayed work. The tests cover a sync that stores config per app id and tells listeners, boolean
 * parsing, the sync throttle, the batch history of the start event, and calls made before init.
 */
package com.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalvatia.TestSupport;
import com.jalvatia.engine.EngineConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServiceStandIn;

/** Config synced and stored per app id, listener told; start event sent or kept as history. */
@RunWith(RobolectricTestRunner.class)
public class ConfigApiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private AdServiceStandIn standIn;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		dir = folder.getRoot();
		standIn = TestSupport.start(dir);
		ConfigHelper.manager = null;
		// 15 minutes in milliseconds.
		ConfigManager.interval = 15 * 60 * 1000;
		set(ConfigManager.class, "syncAttempts", 0);
		set(StatisticsManager.class, "realtime", true);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void syncStoresServerConfigPerAppAndTellsListener() throws Exception {
		// Each item is nested under its group, so the keys asserted below are ads.on and ads.text,
		// which are stored with an app1_ prefix.
		Files.write(new File(dir, "config_app1.json").toPath(), ("{\"appId\":\"app1\",\"timestamp\":\"77\",\"config\":"
				+ "{\"ads\":[{\"name\":\"on\",\"value\":\"true\"},{\"name\":\"text\",\"value\":\"hi\"}]}}").getBytes());
		AtomicInteger told = new AtomicInteger();
		ConfigApi.init(app, "app1");
		ConfigApi.putConfig("app1", ConfigKey.appIdentifier, "com.app");
		ConfigApi.setSyncInterval(60 * 1000);
		ConfigApi.addListener("app1", told::incrementAndGet);
		// init alone sends the cocoa_start event, since setUp turned realtime reporting on.
		TestSupport.waitFor(() -> line("/event/vendor/app1 ", "\"event\":{\"eventId\":\"cocoa_start\"") != null);

		// Advancing the main looper two seconds lets the first sync finish, which the listener
		// count confirms.
		idle(2);
		TestSupport.waitFor(() -> told.get() == 1);
		String query = line("/target/query ", "appId=app1");
		// The first query has an empty timestamp because nothing has been stored yet; %5B and %5D
		// are URL-encoded square brackets.
		assertTrue(query, query.contains("timestamp=&") && query.contains("sdk_version=1.0.1")
				&& query.contains("appIdentifier=com.app") && query.contains("targetGroup%5Bplatform%5D=Android"));
		assertEquals("hi", app.getSharedPreferences("cocoa_data_config", 0).getString("app1_ads.text", null));
		assertEquals("hi", ConfigApi.getString("app1", "ads.text", null));
		assertTrue(ConfigApi.getBoolean("app1", "ads.on", false));

		// Sixty seconds matches setSyncInterval, so a second sync runs and sends the stored
		// timestamp 77.
		idle(60);
		TestSupport.waitFor(() -> told.get() == 2);
		assertTrue(line("/target/query ", "timestamp=77&") != null);
	}

	@Test
	public void getBooleanTakesOnlyTrueOrFalseStrings() throws Exception {
		// Before any manager exists, the default is returned.
		assertTrue(ConfigApi.getBoolean("app3", "g.t", true));
		ConfigHelper.manager = ConfigManager.getInstance(app);
		// Written straight into prefs under the app-prefixed key that getBoolean reads.
		ConfigHelper.manager.prefs().edit().putString("app3_g.t", " true").putString("app3_g.f", "false")
				.putString("app3_g.x", "1").commit();
		// A leading space is tolerated, but "1" is not a boolean string and gives back the
		// default.
		assertTrue(ConfigApi.getBoolean("app3", "g.t", false));
		assertFalse(ConfigApi.getBoolean("app3", "g.f", true));
		assertTrue(ConfigApi.getBoolean("app3", "g.x", true));
		assertFalse(ConfigApi.getBoolean("app3", "g.x", false));
		assertTrue(ConfigApi.getBoolean("app3", "g.none", true));
	}

	@Test
	public void shouldSyncFirstAttemptsThenOnlyAfterMinimumInterval() throws Exception {
		ConfigManager manager = ConfigManager.getInstance(app);
		Method shouldSync = ConfigManager.class.getDeclaredMethod("shouldSync");
		shouldSync.setAccessible(true);
		SharedPreferences prefs = manager.prefs();
		prefs.edit().putLong("sync_time", System.currentTimeMillis()).commit();
		// With a fresh sync_time, the first three calls still allow a sync and the fourth does
		// not.
		for (boolean expected : new boolean[] { true, true, true, false }) {
			assertEquals(expected, shouldSync.invoke(manager));
		}
		// A sync_time 61 seconds old allows a sync again, and so does a missing one.
		prefs.edit().putLong("sync_time", System.currentTimeMillis() - 61 * 1000).commit();
		assertEquals(true, shouldSync.invoke(manager));
		prefs.edit().remove("sync_time").commit();
		assertEquals(true, shouldSync.invoke(manager));
	}

	@Test
	public void batchModeKeepsStartEventAsHistorySentOnInitAndClearedOn200() throws Exception {
		SharedPreferences stats = app.getSharedPreferences("cocoa_data_statistics", 0);
		// An older unsent history entry has to be sent ahead of the new start event.
		stats.edit().putString("app2_history", "[{\"eventId\":\"old\"}]").commit();
		ConfigApi.init(app, "app2", ReportMode.BATCH, null);
		assertTrue(stats.getString("app2_history", "").contains("\"eventId\":\"cocoa_start\""));

		// The history key is removed once the upload succeeds.
		TestSupport.waitFor(() -> !stats.contains("app2_history"));
		String sent = line("/event/vendor/app2 ", "\"history\":[{\"eventId\":\"old\"},{\"eventId\":\"cocoa_start\"");
		// A split into two parts means exactly one POST to this path was logged.
		assertTrue(sent != null && TestSupport.requests(dir).split("/event/vendor/app2 ").length == 2);
	}

	@Test
	public void callsBeforeInitAreDroppedAndServiceRegistersItsAppId() throws Exception {
		// Nothing passed before init survives: no request contains "early" and its listener is
		// never registered.
		ConfigApi.putConfig("early", ConfigKey.appIdentifier, "com.early");
		ConfigApi.addListener("early", () -> { });
		TestSupport.bindService();
		// Only the service's own config id is registered as a listener.
		assertEquals("[" + EngineConfig.CONFIG_ID + "]", ConfigHelper.manager.listeners.keySet().toString());
		idle(2);
		// a collection while the answer waits for the main thread must not lose it
		TestSupport.waitFor(() -> line("/target/query ", "appId=jalvatia_service") != null);
		// Waiting afterwards for sync_time shows the sync still completed after the forced
		// collection.
		Thread.sleep(500);
		System.gc();
		TestSupport.waitFor(() -> ConfigHelper.manager.prefs().contains("sync_time"));
		String query = line("/target/query ", "appId=jalvatia_service");
		assertTrue(query, query.contains("appIdentifier=com.jalvatia.punchboxservice")
				&& query.contains("targetGroup%5BappVersions%5D=13") && !TestSupport.requests(dir).contains("early"));
	}

	private static void idle(int seconds) {
		// Runs the main-looper tasks due within the given time on Robolectric's paused clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The first logged POST to path whose line contains part, or null. */
	private String line(String path, String part) throws Exception {
		for (String line : TestSupport.requests(dir).split("\n")) {
			// The path includes a trailing space, so "/event/vendor/app1 " does not also match
			// app10.
			if (line.startsWith("POST " + path) && line.contains(part)) {
				return line;
			}
		}
		return null;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target works only for static fields.
		field.set(null, value);
	}
}
