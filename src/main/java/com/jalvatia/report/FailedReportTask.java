/*
 * Resends report rows whose status is failed. prepare loads them, marks them in progress and wraps
 * them with their ids in one CachedReportRequest. buildRequest returns that request, so prepare
 * must run first, as UploadRunnable ensures. The reply is parsed by an AppListResponseHandler
 * sharing this task's dao, which gets the ids back through deliverResult.
 */
package com.jalvatia.report;

import com.jalvatia.database.ReportDao;
import com.jalvatia.report.request.BaseRequest;
import com.jalvatia.report.request.CachedReportRequest;
import com.jalvatia.report.response.AppListResponseHandler;
import com.jalvatia.report.response.ResponseHandler;
import com.jalvatia.util.Logger;

import java.util.List;

/**
 * 失败数据重新提交任务
 *
 */
public class FailedReportTask extends ReportTask<ResponseHandler, Void> {

	private static final String TAG = FailedReportTask.class.getSimpleName();

	private ReportDao dao = new ReportDao();

	private CachedReportRequest request;

	@Override
	protected BaseRequest buildRequest(Void... parameters) {

		return request;
	}

	@Override
	protected AppListResponseHandler createParser(String text) {

		return createFailedParser(text);
	}

	protected AppListResponseHandler createFailedParser(String text) {

		return new AppListResponseHandler(text, dao);
	}

	@Override
	protected boolean prepare(Void... parameters) {

		return resendFailed();
	}

	private boolean resendFailed() {

		List<ReportData> datas = loadFailed();
		
		// With no failed rows prepare returns false and the upload stops before any request is
		// built.
		if (datas == null || datas.size() == 0) {

			Logger.info(TAG, "No failure datas ");

			return false;
		}

		Long[] ids = new Long[datas.size()];

		for (int i = 0; i < datas.size(); i++) {

			ids[i] = datas.get(i).id;

		}

		dao.updateStatus(ReportData.REPORT_STATUS_PROGRESS, ids);

		request = new CachedReportRequest(datas);

		request.addIds(ids);

		return true;

	}

	private List<ReportData> loadFailed() {

		List<ReportData> datas = dao.queryByStatus(ReportData.REPORT_STATUS_FAILED);

		Logger.info(TAG, " failed data count :" + datas.size());

		return datas;

	}

}
