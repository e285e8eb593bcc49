package com.jalvatia.engine;

/**
 * Parameter names of download and click reports; pkg, apk, vern and verc as in install reports.
 */
public class ReportKeys {

	public static final String FILE_NAME = "apk";
	public static final String PKG_NAME = "pkg";
	public static final String URL = "url";
	public static final String ACTION = "act";
	public static final String VERSION_NAME = "vern";
	public static final String VERSION_CODE = "verc";
	public static final String COST = "cost";
}
