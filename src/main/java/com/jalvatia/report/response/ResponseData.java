package com.jalvatia.report.response;

/**
 * The reply of the report service: {"err":..,"result":..,"ver":..}.
 */
public class ResponseData {

    public int errorCode;

    public boolean result;

    public int version;

    @Override
    public String toString() {
        return "ResponseData [errorCode=" + errorCode + ", result=" + result + ", version=" + version + "]";
    }
}
