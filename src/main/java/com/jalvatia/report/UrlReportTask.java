/*
 * Turns one report URL, read from its builder, into a stored report row and a signed GET request.
 * prepare calls submitUrl, which wraps the URL in a CounterRequest, converts the signed URL's
 * query into a JSON object, inserts it through ReportDao and attaches the new row id to the
 * request. buildRequest returns the request held in a field that only submitUrl sets, so it is
 * null until prepare has succeeded. Replies go to an AppListResponseHandler that shares this
 * task's ReportDao and the builder's callback.
 */
package com.jalvatia.report;

import android.text.TextUtils;
import android.util.Pair;

import com.jalvatia.database.ReportDao;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;
import com.jalvatia.util.UrlParams;
import com.jalvatia.report.request.BaseRequest;
import com.jalvatia.report.request.CounterRequest;
import com.jalvatia.report.response.AppListResponseHandler;
import com.jalvatia.report.response.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlReportTask  extends ReportTask{
    private static final String TAG = UrlReportTask.class.getSimpleName();
    private CounterRequest request;
    private ReportTaskBuilder builder;
    UrlReportTask(ReportTaskBuilder builder){
        this.builder = builder;
    }
    @Override
    protected BaseRequest buildRequest(Object... objects) {

        return request;
    }
    /**
     * One DAO serves both the insert done here and the delete or status change done by the
     * response handler.
     */
    ReportDao dao = new ReportDao();

    protected AppListResponseHandler createAppListParser(final String text) {
        AppListResponseHandler appListResp = new AppListResponseHandler(text, dao);
        appListResp.setCallback(this.builder.callback);
        return appListResp;
    }

    private ReportData saveReport(String url, String reportJsonData) {
        ReportData report = buildRecord(url, reportJsonData, builder.type);
        insertRecord(report);
        return report;
    }

    /**
     * Returns false for a null or empty URL without creating a request or a row; otherwise returns
     * true even if the database was not ready and nothing was stored.
     */
    private boolean submitUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "url can't be null");
            return false;
        }
        request = new CounterRequest(url);
        // The JSON and the stored URL come from the request's URL, which is the input plus the
        // signed counter parameters, not the raw input.
        String reportJson = queryToJson(request.getUrl());
        ReportData reportData = saveReport(request.getUrl(), reportJson);
        Logger.debug(TAG, "save report to DB : "
                + reportData.toString());
        if (reportData.id != -1)
            request.addIds(reportData.id);
        return true;
    }

    @Override
    protected boolean prepare(Object... params) {
        return submitUrl(builder.url);
    }

    /**
     * When the database is not ready this returns -1 and leaves data untouched; otherwise the id
     * from the DAO is written back into data.
     */
    private long insertRecord(ReportData data) {
        if (!AdUtils.isDatabaseReady())
            return -1;
        long id = dao.insert(data);
        data.id = id;
        return id;
    }

    private ReportData buildRecord(String serverUrl, String post, String type) {
        ReportData reportData = new ReportData();
        reportData.url = serverUrl;
        reportData.createTime = System.currentTimeMillis();
        reportData.reportJsonData = post;
        // counters start in status 4, all other reports in status 1
        if(type.equals(ReportData.REPORT_TYPE_COUNTER_LIST))
            reportData.status = ReportData.REPORT_STATUS_FAILED;
        else
            reportData.status = ReportData.REPORT_STATUS_PROGRESS;
        reportData.type = type;

        return reportData;
    }

    /**
     * Each query parameter becomes one string entry, its value URL-decoded as UTF-8. A bad URL or
     * a failing put ends the loop early, and the entries added so far are returned as JSON text.
     */
    private String queryToJson(String url) {
        JSONObject json = new JSONObject();
        try {
            URL parsedUrl = new URL(url);
            String query = parsedUrl.getQuery();
            String[] params = query.split("&");

            for (String param : params) {
                Pair<String, String> paramPair = UrlParams.parseParam(param);
                String value = URLDecoder.decode(paramPair.second, "UTF-8");
                // stored reports are flagged as offline
                if ("ofl".equals(paramPair.first)) {
                    value = "1";
                }
                json.put(paramPair.first, value);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "gen json error ", e);
        } catch (MalformedURLException e) {
            Logger.debug(TAG, "gen url query error", e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG,"Decode time string fail");
        }

        Logger.debug(TAG, "json.toString():" + json.toString());
        return json.toString();
    }


    @Override
    protected ResponseHandler createParser(String response) {
        return createAppListParser(response);
    }
}
