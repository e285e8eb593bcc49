/*
 * Single entry point for queuing reports: callers post ReportMessages to a private HandlerThread,
 * where ReportHandler starts the matching task, and wifi connections trigger a resend of failed
 * rows. getInstance creates the instance lazily. Its constructor also sets the shared context that
 * ReportTask uses for HTTP, so it must run before any task posts.
 */
package com.jalvatia.report;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.jalvatia.connectivity.ConnectivityListener;
import com.jalvatia.connectivity.NetworkMonitor;
import com.jalvatia.database.ReportDao;
import com.jalvatia.engine.NetworkState;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

/**
 * 上报管理之上报模块管理
 *
 */
public class ReportManager implements ConnectivityListener {

	static final String TAG = ReportManager.class.getSimpleName();

	private Looper mLooper;

	private ReportHandler mHandler;

	private Context context;

	/**
	 * 单例
	 */
	private static volatile ReportManager instance;

	/**
	 * Double-checked locking on a volatile field; the context from the first call is kept and
	 * later ones are ignored.
	 */
	public static ReportManager getInstance(Context mContext) {
		if (null == instance) {
			synchronized (ReportManager.class) {
				if (null == instance) {
					instance = new ReportManager(mContext);
				}
			}

		}
		return instance;
	}

	/**
	 * Registers for network changes and starts its own handler thread. When AdUtils.isDatabaseReady,
	 * failed rows left from earlier runs are deleted at startup instead of being resent.
	 */
	private ReportManager(Context context) {
		this.context = context;
		ReportTask.context = context;

		HandlerThread thread = new HandlerThread("TriggerHandlerThread");

		thread.start();

		this.mLooper = thread.getLooper();

		this.mHandler = new ReportHandler(mLooper, this);

		NetworkMonitor.getInstance(this.context).addListener(this);
		
		if(AdUtils.isDatabaseReady()) {
			new ReportDao().deleteByStatus(ReportData.REPORT_STATUS_FAILED);
		}
	}

	/**
	 * 提交一个单条上报请求，计数列表以延后方式提交
	 */
	public void enqueueGetRequest(String url, String type) {
		// Invalid URLs or empty types are dropped without notice; a CounterList type goes to
		// post_ad_req_count, any other to get_request.
		if(URLUtil.isValidUrl(url) && !TextUtils.isEmpty(type)) {

			ReportMessage msg = new ReportMessage(this);
	
			msg.type = type;
			if(type.equals(ReportData.REPORT_TYPE_COUNTER_LIST)) {
				msg.action = "post_ad_req_count";
			} else {
				msg.action = "get_request";
			}
			msg.url = url;
			
			Message message = mHandler.obtainMessage();
	
			message.obj = msg;
	
			message.sendToTarget();
		}
		
	}

	/**
	 * 提交批量上报数据
	 */
	public void enqueueBatch(String type, Object[] objs) {
		// The objs array travels unchanged in args and is later unpacked by ListUploadTask.
		ReportMessage msg = new ReportMessage(this);

		msg.action = "batch";

		msg.args = objs;
		
		msg.type = type;

		Message message = mHandler.obtainMessage();

		message.obj = msg;

		message.sendToTarget();

	}

	/**
	 * 释放此管理器
	 */
	public void release() {
		synchronized(ReportManager.class) {
			// Quitting the looper discards queued messages; clearing instance lets the next
			// getInstance build a new manager with a fresh thread.
			mLooper.quit();
			
			mLooper = null;
			
			instance = null;
		}

	}

	/**
	 * 构建一个请求失败数据的消息
	 * 
	 * @return
	 */
	final Message buildFailedDataMessage() {

		Message message = mHandler.obtainMessage();

		ReportMessage msg = new ReportMessage(this);

		msg.action = "history_failed_data";
		
		message.obj = msg;

		return message;
	}

	@Override
	public void onNetworkStatusChanged(int type, int state) {

		// Only a wifi connect triggers the resend; mobile data and disconnects are ignored.
		if (NetworkState.TYPE_WIFI == type && NetworkState.STATUS_CONNECTED == state) {

			// 连接 wifi 时重新提交失败数据
			Logger.info(TAG, "connect wifi network upload  ....");
			
			Message message = buildFailedDataMessage();
			
			message.sendToTarget();

		}

	}
}
