/*
 * Tests that package broadcasts, received by the receiver the bound service registers, become
 * install reports. install() adds a PackageInfo to the package manager and, when asked, a
 * download_complete_t row holding the ad string. broadcast() sends a package: intent with
 * EXTRA_REPLACING. The first test checks that a fresh install of a recorded, non-system package
 * sends one GET /core/url report carrying the package's details and the row's ad string, and that
 * the row is then deleted. The second checks that a system package, an unrecorded one, a missing
 * one, and an added broadcast marked as replacing send no report of their own, and that only one
 * package report goes out in all.
 */
package com.jalvatia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.jalvatia.TestSupport;
import com.jalvatia.database.DatabaseManager;
import com.jalvatia.database.DownloadCompleteDao;
import com.jalvatia.engine.JalvaTiaService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServiceStandIn;

/** Package broadcasts reaching the receiver the service registers become install reports. */
@RunWith(RobolectricTestRunner.class)
public class InstallReportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private AdServiceStandIn standIn;
	private JalvaTiaService service;

	@Before
	public void setUp() throws Exception {
		dir = folder.getRoot();
		standIn = TestSupport.start(dir);
		service = TestSupport.bindService();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void installOfRecordedDownloadSendsOneReportAndDropsTheRecord() throws Exception {
		install("com.game", 0, true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.game", false);

		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("evt=31"));
		// The report carries versionName 1.2, versionCode 12, the label "My Game " trimmed and
		// encoded as My+Game, firstInstallTime 1000, evt 31, and the row's ad string.
		assertTrue(TestSupport.requests(dir).contains("GET /core/url?pkg=com.game&apk=com.game.apk&vern=1.2&verc=12"
				+ "&appname=My+Game&tms=1000&evt=31&adid=7&adtype=2&"));
		// The record is dropped once the report is sent.
		TestSupport.waitFor(() -> new DownloadCompleteDao().findByPackageName("com.game") == null);
		// Exactly one package report is sent.
		assertEquals(1, count("/core/url?pkg="));
	}

	@Test
	public void systemUnrecordedAndMidUpdatePackagesSendNothing() throws Exception {
		// Recorded but flagged FLAG_SYSTEM, so it gets no report and its row stays.
		install("com.sys", ApplicationInfo.FLAG_SYSTEM, true);
		// Installed but with no download row.
		install("com.other", 0, false);
		install("com.game", 0, true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.sys", false);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other", false);
		// Broadcast for a package that was never installed.
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.missing", false);
		// The added broadcast for com.game is marked as replacing; the replaced broadcast follows
		// it.
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.game", true);
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.game", false);

		// events are handled in order, so the last one's report comes after any earlier one's
		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("evt=34"));
		// Only one package report in all.
		assertEquals(1, count("/core/url?pkg="));
		assertNotNull(new DownloadCompleteDao().findByPackageName("com.sys"));
	}

	private void install(String pkg, int flags, boolean recorded) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.2";
		pi.versionCode = 12;
		pi.firstInstallTime = 1000;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags;
		// The trailing space shows the label is trimmed before it goes into the report.
		pi.applicationInfo.nonLocalizedLabel = "My Game ";
		shadowOf(service.getPackageManager()).installPackage(pi);
		if (recorded) {
			ContentValues values = new ContentValues();
			values.put("packageName", pkg);
			values.put("fileName", pkg + ".apk");
			values.put("adInfo", "adid=7&adtype=2");
			// Written straight into the database, as a finished download would leave it.
			DatabaseManager.getInstance().getWritableDatabase().insert("download_complete_t", null, values);
		}
	}

	private void broadcast(String action, String pkg, boolean replacing) {
		// The package name travels in the package: URI, as the platform's package broadcasts carry
		// it.
		service.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
	}

	private int count(String text) throws Exception {
		// split takes a regular expression, so "?" is escaped to match literally; limit -1 lets a
		// match at the very end count.
		return TestSupport.requests(dir).split(text.replace("?", "\\?"), -1).length - 1;
	}
}
