package com.jalvatia.checker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvatia.data.AppInfo;
import com.jalvatia.report.ReportData;
import com.jalvatia.report.ReportManager;
import com.jalvatia.util.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the installed apps, system packages left out, as one "AppList" batch.
 */
public class AppSnapshotChecker implements Checker {

	private final Context context;

	public AppSnapshotChecker(Context context) {
		this.context = context;
	}

	public void check() {
		PackageManager pm = context.getPackageManager();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			if (AdUtils.isSystemPackage(pi) || AdUtils.isUpdatedSystemPackage(pi)) {
				continue;
			}
			AppInfo app = new AppInfo();
			app.pkg = pi.packageName;
			app.vern = pi.versionName;
			app.verc = pi.versionCode;
			app.appname = pi.applicationInfo.loadLabel(pm).toString().trim();
			app.tms = AdUtils.getInstallTime(pi);
			apps.add(app);
		}
		ReportManager.getInstance(context).enqueueBatch(ReportData.REPORT_TYPE_APP_INFO, apps.toArray());
	}
}
