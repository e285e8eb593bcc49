package com.jalvatia.report.response;

import com.jalvatia.database.ReportDao;

/**
 * Handles the reply to a stored, batch or cached report with ResponseHandler's rules.
 */
public class AppListResponseHandler extends ResponseHandler {

    public AppListResponseHandler(String response, ReportDao dao) {
        super(response, dao);
    }
}
