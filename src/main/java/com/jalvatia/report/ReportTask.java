/*
 * Base of the report pipeline: subclasses check input in prepare, return a request from
 * buildRequest and parse the reply with createParser. submit and prepareAsync wrap the task in
 * UploadRunnable or ExecuteRunnable. Both run it on one executor shared by all tasks, so at most
 * one report runs at a time, in submission order.
 */
package com.jalvatia.report;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.http.HttpClient;
import com.jalvatia.report.request.BaseRequest;
import com.jalvatia.report.response.ResponseData;
import com.jalvatia.report.response.ResponseHandler;
import com.jalvatia.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 上报模块抽象层
 * @param <T>
 * @param <Params>
 */
public abstract class ReportTask<T extends ResponseHandler, Params> {
	private static final String TAG = ReportTask.class.getSimpleName();
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * 执行具体的任务
	 * 
	 * @param parameters
	 */
	public void submit(Params... parameters) {
		UploadRunnable r = new UploadRunnable(this, parameters);
		executor.execute(r);
	}

	public void prepareAsync(Params... parameters) {
		ExecuteRunnable r = new ExecuteRunnable(this, parameters);
		executor.execute(r);
	}

	/**
	 * 准备工作 检测当前参数是否有效
	 * 
	 * @param parameters
	 * @return true 有效 false 无效
	 */
	protected abstract boolean prepare(Params... parameters);

	/**
	 * 创建请求对象
	 * 
	 * @param parameters
	 */
	protected abstract BaseRequest buildRequest(Params... parameters);

	/**
	 * 提交请求到服务器
	 * 
	 * @param baseRequest
	 * @return 服务器返回数据，失败时返回错误 JSON
	 */
	String postToServer(BaseRequest baseRequest) {
		Logger.info(TAG, "submit to server url " + baseRequest.getUrl());

		HttpClient client = HttpClient.getInstance(context);

        HashMap params = baseRequest.getParams();
        String method = baseRequest.getMethod();
        // An empty reply or any exception becomes the fixed error JSON
        // {"err":-1,"result":false,"ver":-1}, so the parser always gets non-empty text.
        String response = "";

        try
        {
            response = client.send(String.class, baseRequest.getUrl(), method, baseRequest.getEntity(), params);
            if (!TextUtils.isEmpty(response))
            {
                return response;
            } else
            {
                response = errorJson(-1);
            }
        }
        catch (Exception e)
        {
            response = errorJson(-1);
        }
        return response;
	}

	private String errorJson(int ver)
	{
		JSONObject err = new JSONObject();
		try
		{
			err.put("err", -1);
			err.put("result", false);
		    err.put("ver", -1);
		}
		catch (Exception e)
		{
		}
		return err.toString();
	}
	
	/**
	 * 根据服务器返回数据创建解析器
	 * 
	 * @param text
	 */
	protected abstract T createParser(String text);

	/**
	 * 对服务器返回数据进行解析并处理结果
	 * 
	 * @param baseRequest
	 * @param parser
	 */
	void deliverResult(BaseRequest baseRequest, T parser) {
		ResponseData data = parser.parseResponse();
		// A null parse result ends here, so onResponse is skipped and the request ids are not
		// passed on.
		if (data == null) {
			return;
		}

		parser.onResponse(data, baseRequest.getIds());
	}
	
	/**
	 * Set by the ReportManager constructor; postToServer needs it for the HTTP client, so tasks
	 * must run after the manager exists.
	 */
	static Context context;
	
}
