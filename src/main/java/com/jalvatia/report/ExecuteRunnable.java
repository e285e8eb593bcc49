/*
 * Runs a task's prepare step and, only if it succeeds, buildRequest; nothing is posted to the
 * server.
 */
package com.jalvatia.report;

class ExecuteRunnable implements Runnable {


		final ReportTask task;
		
		private Object[] args;
		
		public ExecuteRunnable(ReportTask task, Object ... args) {
			this.task = task;
			this.args = args;
		}

		public void run() {
			boolean prepared = task.prepare(args);

			if (!prepared) {
				return;
			}
			// 创建请求
			task.buildRequest(args);
		}
}
