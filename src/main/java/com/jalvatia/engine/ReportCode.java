package com.jalvatia.engine;

/**
 * Values of the action parameter (ReportKeys.ACTION) of download and click reports.
 */
public class ReportCode {

	public static final int ACTION_BEGIN = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_PROGRESS = 3;
	public static final int ACTION_FINISH = 4;
	public static final int ACTION_CANCEL = 5;
	public static final int ACTION_ERROR = 6;
	public static final int CLICK = 7;
}
