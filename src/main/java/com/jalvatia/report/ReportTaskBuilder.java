package com.jalvatia.report;

import com.jalvatia.report.response.ReportCallback;

/**
 * Holds type, URL and callback for a UrlReportTask. The task keeps this builder, so later changes
 * are still seen.
 */
class ReportTaskBuilder {
public ReportTaskBuilder(String type) {
    super();
    this.type = type;
}

    String url = null;
    String type;
    ReportCallback callback;
    public ReportTaskBuilder setUrl(String url) {
        this.url = url;
        return this;
    }
    public UrlReportTask build() {
       return new UrlReportTask(this);
    }
}
