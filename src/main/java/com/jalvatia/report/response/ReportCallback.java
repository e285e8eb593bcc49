/*
 * Notified with report row ids when the server accepts or rejects them.
 */
package com.jalvatia.report.response;

public interface  ReportCallback {

    void onSuccess(Long... ids);

    void onFailure(int errcode, Long... ids);
}
