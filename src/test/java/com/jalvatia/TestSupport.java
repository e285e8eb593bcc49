package com.jalvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.jalvatia.engine.JalvaTiaService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServiceStandIn;

/**
 * The host's part in tests: the stand-in server, the service bound as Android binds it, the main
 * looper idled while work runs, and the SDK's process singletons cleared between tests (Robolectric
 * keeps static fields from one test to the next).
 */
public final class TestSupport {

	private static final String[] SINGLETONS = { "com.jalvatia.engine.JalvaTiaClient",
			"com.jalvatia.engine.DownloadManager", "com.jalvatia.connectivity.NetworkMonitor",
			"com.jalvatia.database.DatabaseManager", "com.jalvatia.report.ReportManager",
			"com.jalvatia.http.HttpClient", "com.jalvatia.util.DeviceInfo", "com.jalvatia.util.Statistics", "com.config.ConfigManager",
			"com.jalvatia.ads.InterstitialAd", "com.jalvatia.ads.MoreGameAd", "com.jalvatia.ads.OfferWallAd",
			"com.jalvatia.engine.PreDownloadManager" };

	/** The SDK's static executors (each of one thread), replaced by new ones at start(). */
	private static final String[][] EXECUTORS = { { "com.jalvatia.report.ReportTask", "executor" },
			{ "com.jalvatia.engine.UrlBuilder", "EXECUTOR" }, { "com.jalvatia.engine.PreDownloadManager", "downloadExecutor" } };

	/** Names of the threads the SDK starts that can outlive a test. */
	private static final List<String> THREADS = Arrays.asList("TriggerHandlerThread", "BuiltInApp",
			"DownloadRequest-Thread", "ClientMsgDispatcher", "AsyncDBQuery");

	private TestSupport() {
	}

	/** Starts the stand-in on 127.0.0.1:80 over dataDir, with storage mounted, once the last test is stopped and reset. */
	public static AdServiceStandIn start(File dataDir) throws Exception {
		stopPrevious();
		reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return AdServiceStandIn.start(dataDir, 80);
	}

	/** Clears every static field that holds an SDK singleton, a shared delegate or a messenger. */
	public static void reset() throws Exception {
		for (String name : SINGLETONS) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
						&& (field.getName().equals("instance") || field.getName().equals("delegate")
								|| field.getName().equals("serviceMessenger"))) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/**
	 * Ends what the last test left running, so none of its work reaches this one (its server is gone,
	 * so its calls fail at once): stops the download pool, the SDK's threads and static executors
	 * (queued reports are dropped) and drops what they posted to the main looper since. Its service
	 * cannot be destroyed here: its receivers were registered in the last test's environment.
	 */
	private static void stopPrevious() throws Exception {
		Object manager = field("com.jalvatia.engine.DownloadManager", "instance").get(null);
		if (manager != null) {
			stop((ExecutorService) field("com.jalvatia.engine.DownloadManager", "executor").get(manager));
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (THREADS.contains(thread.getName())) {
				if (thread instanceof HandlerThread) {
					((HandlerThread) thread).quit();
				}
				thread.interrupt();
				thread.join(20000);
			}
		}
		for (String[] name : EXECUTORS) {
			Field field = field(name[0], name[1]);
			stop((ExecutorService) field.get(null));
			field.set(null, Executors.newFixedThreadPool(1));
		}
		shadowOf(Looper.getMainLooper().getQueue()).reset();
	}

	private static void stop(ExecutorService executor) throws InterruptedException {
		if (executor != null) {
			executor.shutdownNow();
			executor.awaitTermination(20, TimeUnit.SECONDS);
		}
	}

	private static Field field(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Creates the service and makes the SDK's bindService reach it, as Android would. */
	public static JalvaTiaService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.jalvatia.service").setPackage(app.getPackageName());
		JalvaTiaService service = Robolectric.setupService(JalvaTiaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, JalvaTiaService.class), service.onBind(intent));
		return service;
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 20 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets the package manager read the file as an APK of that package (version 3, "1.0"). */
	public static void archive(File file, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = 3;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = "App " + packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
	}

	/** What the stand-in received so far, one request a line. */
	public static String requests(File dataDir) throws Exception {
		File log = new File(dataDir, "requests.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
