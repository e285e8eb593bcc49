/*
 * Runs the full pipeline of one ReportTask on the shared executor: prepare, then, only if that
 * succeeds, buildRequest, postToServer, createParser on the reply and deliverResult.
 */
package com.jalvatia.report;

import com.jalvatia.report.request.BaseRequest;
import com.jalvatia.report.response.ResponseHandler;

class UploadRunnable implements Runnable {


		final ReportTask task;
		
		private Object[] args;
		
		public UploadRunnable(ReportTask task, Object ... args) {
			this.task = task;
			this.args = args;
		}

		public void run() {
			boolean prepared = task.prepare(args);

			if (!prepared) {
				return;
			}
			// 创建请求
			BaseRequest baseRequest = task.buildRequest(args);
			// 提交到服务器
			String text = task.postToServer(baseRequest);
			// 创建对应的parser
			ResponseHandler parser = task.createParser(text);
			// 处理返回结果
			task.deliverResult(baseRequest, parser);
		}
	}
