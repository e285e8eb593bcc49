package com.jalvatia.report;

/**
 * One request to the report thread: action names what ReportHandler does with type, url or args.
 */
class ReportMessage {

	final ReportManager manager;

	String action;

	String type;

	String url;

	Object[] args;

	public ReportMessage(ReportManager manager) {
		this.manager = manager;
	}
}
