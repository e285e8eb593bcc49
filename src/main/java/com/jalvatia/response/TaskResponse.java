/*
 * Turns a server task reply string into a result flag, error code, version and a TaskInfo array.
 * Empty input leaves all fields at their defaults, and a JSON error stops parsing partway, keeping
 * any fields already set.
 */
package com.jalvatia.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskResponse {

	private boolean result; // 服务端是否已成功请求
	private int errorCode; // 错误码
	private int version; // 版本号
	private TaskInfo[] tasks; // 任务数据信息

	public void parse(String json) {
		if (TextUtils.isEmpty(json))
			return;
		try {
			JSONObject obj = new JSONObject(json);
			result = obj.optBoolean("result", false);
			errorCode = obj.optInt("err", -1);
			version = obj.optInt("ver", 1);
			JSONArray array = obj.optJSONArray("tasks");

			// tasks stays null for a missing or empty array, so getTasks may return null.
			if (array != null && array.length() > 0) {
				int len = array.length();
				tasks = new TaskInfo[len];
				for (int i = 0; i < len; i++) {
					// getJSONObject throws when an element is not an object, ending the loop and
					// leaving later slots null.
					JSONObject job = array.getJSONObject(i);
					tasks[i] = new TaskInfo(job);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isResult() {
		return result;
	}

	public TaskInfo[] getTasks() {
		return tasks;
	}

}
