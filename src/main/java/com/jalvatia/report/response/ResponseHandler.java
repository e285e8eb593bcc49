/*
 * Parses a server reply and applies it to stored report rows. parseResponse reads err, result and
 * ver from the JSON text given to the constructor; onResponse picks success or failure from the
 * error code, deletes the rows or marks them failed through the shared ReportDao when the database
 * is ready, then tells the optional ReportCallback.
 */
package com.jalvatia.report.response;

import com.jalvatia.database.ReportDao;
import com.jalvatia.report.ReportData;

import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseHandler {
    private static final String TAG = ResponseHandler.class.getSimpleName();
    protected ReportDao dao;
    private String json;
    protected ReportCallback callback;

    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    public final void onResponse(ResponseData data, Long... ids) {
        int status = data.errorCode;
        Logger.debug(TAG, "response : " + data.toString());
        // error codes -1 and 1001 mark the report as failed
        switch (status) {
            case -1:
            case 1001:
                this.onFailure(data.errorCode, ids);
                break;
            // Any other code counts as success, e.g. err 0 or 2 both delete the rows.
            default:
                this.onSuccess(ids);
                break;
        }
    }

    public ResponseHandler(String response, ReportDao dao) {
        this.json = response;
        this.dao = dao;
    }

    /**
     * Missing keys leave the matching ResponseData field as it was; malformed JSON is printed and
     * the partly filled data is returned instead of throwing.
     */
    public ResponseData parseResponse() {
        ResponseData data = new ResponseData();
        try {
            JSONObject resp = new JSONObject(this.json);
            if (resp.has("err")) {
                data.errorCode = resp.getInt("err");
            }
            if (resp.has("result")) {
                data.result = resp.getBoolean("result");
            }
            if (resp.has("ver")) {
                data.version = resp.getInt("ver");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The callback is told of success even when the database is not ready and nothing was deleted.
     */
    protected void onSuccess(Long... ids) {
        Logger.debug(TAG, "report to server success delete report "
                + idsToString(ids));
        if (AdUtils.isDatabaseReady()) {
            dao.deleteReports(ids);
        }
        if(callback != null)
            callback.onSuccess(ids);
    }

    /**
     * Failed rows are set to status 4 so they stay stored. UrlReportTask creates counters in that
     * same status.
     */
    protected void onFailure(int errcode, Long... ids) {
        Logger.debug(TAG, "report to server failed change reportData status "
                + idsToString(ids));
        if (AdUtils.isDatabaseReady()) {
            dao.updateStatus(ReportData.REPORT_STATUS_FAILED, ids);

        }
        if(callback != null)
            callback.onFailure(errcode, ids);
    }

    /**
     * Each id is followed by a space, e.g. ids 3 and 7 give "3 7 "; null gives an empty string.
     */
    private String idsToString(Long[] ids) {
        if (ids == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Long id : ids) {
            builder.append(id);
            builder.append(" ");
        }
        return builder.toString();

    }
}
