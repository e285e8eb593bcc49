/*
 * Runs on ReportManager's handler thread and turns each ReportMessage into a report task by its
 * action string. It holds the manager weakly, so messages are dropped once the manager has been
 * collected.
 */
package com.jalvatia.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.lang.ref.WeakReference;

class ReportHandler extends Handler {

	private final WeakReference<ReportManager> managerRef;

	public ReportHandler(Looper looper, ReportManager manager) {
		super(looper);
		this.managerRef = new WeakReference<ReportManager>(manager);
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message sent to this handler must carry a ReportMessage in obj.
		dispatch((ReportMessage) msg.obj);
	}

	public void dispatch(ReportMessage msg) {

		if (managerRef.get() == null) {
			return;
		}

		// Each single GET report also queues a resend of failed rows right after it is submitted.
		if ("get_request".equals(msg.action)) {
			Logger.info(ReportManager.TAG, "receive [get] request ....");
			
			new ReportTaskBuilder(msg.type).setUrl(msg.url).build().submit();
			
			managerRef.get().buildFailedDataMessage().sendToTarget();
		} else if ("batch".equals(msg.action)) {
			Logger.info(ReportManager.TAG, "receive [batch] request ....");
	
			new ListUploadTask(msg.type).submit((Object) msg.args);
			
		} else if ("history_failed_data".equals(msg.action)) {
			
			// The resend of failed rows is skipped entirely when AdUtils.isDatabaseReady is false.
			if(!AdUtils.isDatabaseReady()) {
				return;
			}
			
			Logger.info(ReportManager.TAG, "receive [upload history failded data] request ....");
			
			new FailedReportTask().submit();
		} else if("post_ad_req_count".equals(msg.action)) {
			Logger.info(ReportManager.TAG, "Postpone ad_request_count when network not available");
			// Only prepare and buildRequest run for this action; the request is not sent.
			new ReportTaskBuilder(msg.type).setUrl(msg.url).build().prepareAsync();
		}

	}
}
