/*
 * Uploads a batch of items of one report type as an AppListRequest and parses the reply with
 * AppListResponseHandler; prepare builds the request that buildRequest later returns.
 */
package com.jalvatia.report;

import android.text.TextUtils;

import com.jalvatia.database.ReportDao;
import com.jalvatia.report.request.AppListRequest;
import com.jalvatia.report.request.BaseRequest;
import com.jalvatia.report.response.AppListResponseHandler;
import com.jalvatia.report.response.ResponseHandler;
import com.jalvatia.util.Logger;

public class ListUploadTask extends ReportTask {

	private static final String TAG = ListUploadTask.class.getSimpleName();
	
	private String type;
	
	private AppListRequest request;
	
	public ListUploadTask(String type) {
		this.type = type;
	}
	
	@Override
	protected BaseRequest buildRequest(Object... parameters) {
        return request;
	}

	@Override
	protected ResponseHandler createParser(String text) {
	    
		return createAppListParser(text);
	}

	protected AppListResponseHandler createAppListParser(String text) {
		
		return new AppListResponseHandler(text, new ReportDao());
		
	}
	
	@Override
	protected boolean prepare(Object... parameters) {
		
		// An empty parameter list or an empty type stops the upload with false.
		if(parameters == null || parameters.length == 0) {
			
			Logger.error(TAG, "update datas can't be empty ");
			
			return false;
		}
		
		if(TextUtils.isEmpty(type)) {
			
			Logger.error(TAG, "type can't be null ");
			
			return false;
		}
		
		// The first parameter must be the whole array: ReportHandler submits (Object) args, so
		// enqueueBatch("AppList", [a, b]) arrives as parameters {[a, b]} and becomes
		// AppListRequest("AppList", a, b).
		Object[] datas = (Object[])parameters[0];
		
		Logger.info(TAG, "execute post upload  datas");
	
		prepareRequest(type, datas);
		
		return true;
	}

	private boolean prepareRequest(String type, Object... datas) { 
        
	    request = new AppListRequest(type, datas);
        
        Logger.info(TAG, "prepare upload  list  count : " + datas.length);
		
		return true;

	}

}
