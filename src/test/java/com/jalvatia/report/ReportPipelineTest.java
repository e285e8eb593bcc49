package com.jalvatia.report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalvatia.TestSupport;
import com.jalvatia.database.ReportDao;
import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.JalvaTiaService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServiceStandIn;

/** Reports stored, sent, deleted on success, kept as failed otherwise and resent together. */
@RunWith(RobolectricTestRunner.class)
public class ReportPipelineTest {

	private static final String CLICK = "http://service.example/core/url?evt=4&adtype=2&pid=p1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private AdServiceStandIn standIn;
	private JalvaTiaService service;
	private final ReportDao dao = new ReportDao();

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
	public void clientReportIsSentAndItsRowDeletedOnSuccess() throws Exception {
		JalvaTiaClient client = JalvaTiaClient.getInstance(service, new Handler(Looper.getMainLooper()));
		// The report goes through the client only after registering, which binds it to the
		// service.
		client.registerConnection(this);
		client.submitReport(CLICK, ReportData.REPORT_TYPE_AD_CLICK);

		// The trailing "&" in the expected request shows more parameters are appended after the
		// given query.
		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("GET /core/url?evt=4&adtype=2&pid=p1&"));
		// The progress row disappears once the request succeeds, and none is left as failed.
		TestSupport.waitFor(() -> dao.queryByStatus(ReportData.REPORT_STATUS_PROGRESS).isEmpty());
		assertTrue(dao.queryByStatus(ReportData.REPORT_STATUS_FAILED).isEmpty());
	}

	@Test
	public void errorAnswerMarksRowFailedAndItIsResentAsCached() throws Exception {
		Files.write(new File(dir, "adtype9.json").toPath(), "{\"result\":false,\"err\":1001,\"ver\":1}".getBytes());
		// Queued on the manager directly, with no client involved.
		ReportManager.getInstance(service).enqueueGetRequest("http://service.example/core/url?evt=1&adtype=9&pid=p1",
				ReportData.REPORT_TYPE_AD_CLICK);

		TestSupport.waitFor(() -> TestSupport.requests(dir).contains("POST /core/cached"));
		String cached = TestSupport.requests(dir).split("POST /core/cached")[1];
		// The failed click is resent as a ClickList entry carrying its adtype 9 and ofl 1.
		assertTrue(cached.contains("\"ClickList\":[{") && cached.contains("\"adtype\":\"9\"")
				&& cached.contains("\"ofl\":\"1\""));
		// After the batch resend, no row is left in either status.
		TestSupport.waitFor(() -> dao.queryByStatus(ReportData.REPORT_STATUS_FAILED).isEmpty()
				&& dao.queryByStatus(ReportData.REPORT_STATUS_PROGRESS).isEmpty());
	}

	@Test
	public void unansweredReportsAndCountersWaitAndGoTogetherOnWifi() throws Exception {
		standIn.stop();
		ReportManager manager = ReportManager.getInstance(service);
		manager.enqueueGetRequest(CLICK, ReportData.REPORT_TYPE_AD_CLICK);
		// The click fails once and is stored as one failed row.
		TestSupport.waitFor(() -> dao.queryByStatus(ReportData.REPORT_STATUS_FAILED).size() == 1);
		// queued after the click's resend, so once the counter is stored that resend has failed too
		manager.enqueueGetRequest("http://service.example/core/url?adtype=2&pid=p1&appv=3",
				ReportData.REPORT_TYPE_COUNTER_LIST);
		TestSupport.waitFor(() -> dao.queryByStatus(ReportData.REPORT_STATUS_FAILED).size() == 2);

		standIn = AdServiceStandIn.start(dir, 80);
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The Wi-Fi connectivity broadcast starts the resend of stored failures.
		service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		TestSupport.waitFor(() -> dao.queryByStatus(ReportData.REPORT_STATUS_FAILED).isEmpty()
				&& dao.queryByStatus(ReportData.REPORT_STATUS_PROGRESS).isEmpty());
		String cached = TestSupport.requests(dir).split("POST /core/cached")[1];
		// The first cached batch after reconnecting holds both the click and the counter, so they
		// were sent together.
		assertTrue(cached.contains("\"ClickList\":[{") && cached.contains("\"CounterList\":[{"));
	}
}
