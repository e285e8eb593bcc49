package com.jalvatia.exception;

/**
 * Error reported to the app and to the ad service: a numeric code (see the codes thrown by the
 * ads, e.g. 2006 not ready, 2007 scale out of bound) and its message.
 */
public class PBException extends Exception {

	private final int errorCode;

	public PBException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return getMessage();
	}
}
