package com.jalvatia.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalvatia.TestSupport;
import com.jalvatia.engine.JalvaTiaService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServiceStandIn;

/** The service's app snapshot when the remote config turns it on, and its run report on stop. */
@RunWith(RobolectricTestRunner.class)
public class ServiceChecksTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private AdServiceStandIn standIn;

	@Before
	public void setUp() throws Exception {
		dir = folder.getRoot();
		standIn = TestSupport.start(dir);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void configuredServiceUploadsUserAppsAndReportsItsRunOnStop() throws Exception {
		config("1");
		install("com.game", 0);
		install("com.sys", ApplicationInfo.FLAG_SYSTEM);
		JalvaTiaService service = TestSupport.bindService();
		// Lets main-looper tasks due within 3 seconds run, so the checker's first upload can
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("POST /core/applist"));
		// Takes the first upload's body: the text after the marker, up to the next newline.
		String upload = TestSupport.requests(dir).split("POST /core/applist")[1].split("\n")[0];
		assertTrue(upload.contains("\"evt\":\"30\"") && upload.contains("\"AppList\":[")
				&& upload.contains("\"pkg\":\"com.game\"") && upload.contains("\"appname\":\"com.game\""));
		// The package flagged FLAG_SYSTEM is left out of the list.
		assertFalse(upload.contains("com.sys"));

		// two more syncs, 2 h apart, register the checker again: still one upload a day
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cocoa_data_config", 0);
		// Each new timestamp makes the config differ; waiting for the stored "timestamp"
		// preference proves each sync was applied.
		for (String stamp : new String[] { "2", "3" }) {
			config(stamp);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
			TestSupport.waitFor(() -> stamp.equals(prefs.getString("timestamp", "")));
		}
		// 2 + 2 + 22 = 26 hours after the first upload, which is more than a day, so exactly one
		// more upload is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(22));
		TestSupport.waitFor(() -> uploads() == 2);
		// Waits a little longer and checks again, so a late third upload would fail the test.
		Thread.sleep(500);
		assertEquals(2, uploads());

		service.onDestroy();
		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("dur="));
	}

	private void config(String timestamp) throws Exception {
		// The checker entry is switched on; only the timestamp changes between calls.
		Files.write(new File(dir, "config_jalvatia_service.json").toPath(), ("{\"appId\":\"jalvatia_service\",\"timestamp\":\""
				+ timestamp + "\",\"config\":{\"service\":[{\"name\":\"checker\",\"value\":\"true\"}]}}").getBytes());
	}

	private int uploads() throws Exception {
		// split with limit -1 keeps trailing empty pieces, so a marker at the very end still
		// counts; the number of pieces minus one is the number of occurrences.
		return TestSupport.requests(dir).split("POST /core/applist", -1).length - 1;
	}

	/**
	 * The flags decide whether the package counts as a system app; the label is left unset.
	 */
	private void install(String pkg, int flags) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.2";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}
}
