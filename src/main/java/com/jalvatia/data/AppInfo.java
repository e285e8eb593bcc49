package com.jalvatia.data;

import com.jalvatia.report.ReportColumn;

/**
 * An installed app as reported to the ad service (install reports and the "AppList" upload).
 */
public class AppInfo {

	@ReportColumn
	public String pkg;

	@ReportColumn
	public String apk;

	@ReportColumn
	public String vern;

	@ReportColumn
	public int verc;

	@ReportColumn
	public String appname;

	@ReportColumn
	public long tms;
}
