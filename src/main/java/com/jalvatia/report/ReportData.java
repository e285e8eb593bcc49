/*
 * Holds one queued report as a database row, with the status codes and the type strings that
 * choose how a report is routed and sent.
 */
package com.jalvatia.report;

import com.jalvatia.database.Column;

/**
 * 上报数据载体
 * 
 *
 */
public class ReportData {
	/**
	 * Status values used by the report tasks: failed rows (4) are set to in progress (1) when
	 * resent, and are deleted when ReportManager starts with the database ready.
	 */
	public static final int REPORT_STATUS_PENDING = 0;
	public static final int REPORT_STATUS_PROGRESS = 1;
	public static final int REPORT_STATUS_SUCCESS = 2;
	public static final int REPORT_STATUS_FAILED = 4;

	/* 广告请求上报 */
	public static final String REPORT_TYPE_AD_REQUEST = "RequestList";
	/* 广告展示上报 */
	public static final String REPORT_TYPE_AD_SHOW = "DisplayList";
	/* 广告点击 */
	public static final String REPORT_TYPE_AD_CLICK = "ClickList";
	/* 应用下载 */
	public static final String REPORT_TYPE_DOWNLOAD = "DownloadList";
	/* 应用安装列表上报 */
	public static final String REPORT_TYPE_APP_INFO = "AppList";
	/* 应用安装、卸载上报 */
	public static final String REPORT_TYPE_INSTALL_APP = "InstallationList";

	public static final String REPORT_TYPE_LOCAL_CACHE = "LocalCachedList";
	
	/**
	 * ReportManager sends this type through prepareAsync instead of a full upload.
	 */
	public static final String REPORT_TYPE_COUNTER_LIST = "CounterList";

	/***
	 * 上报崩溃
	 */
	public static final String REPORT_TYPE_CRASH = "report_type_crash";


	@Column(primaryKey = true)
	public long id;

	/* 上报URL */
	@Column()
	public String url;

	@Column()
	public String reportJsonData;

	@Column()
	public String type;

	@Column()
	public long createTime;

	@Column()
	public int status;

	@Override
	public String toString() {
		return "ReportData [id=" + id + ", url=" + url + ", reportJsonData="
				+ reportJsonData + ", type=" + type + ", createTime="
				+ createTime + ", status=" + status + "]";
	}

}
