package com.jalvatia.response;

import android.text.TextUtils;

import com.jalvatia.engine.PreDownloadData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-download list (adtype 7): result, err and the entries in "datas".
 */
public class PreDownloadResponse {
	private boolean result; // 服务端是否已成功请求
	private List<PreDownloadData> dataList = new ArrayList<PreDownloadData>();

	/**
	 * Empty input leaves the response unsuccessful. A JSON error stops parsing and keeps the
	 * entries already read.
	 */
	public void parse(String json) {
		if (TextUtils.isEmpty(json))
			return;
		try {
			JSONObject obj = new JSONObject(json);
			this.result = obj.optBoolean("result", false);
			JSONArray array = obj.optJSONArray("datas");
			for (int i = 0; array != null && i < array.length(); i++) {
				dataList.add(new PreDownloadData(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isSuccess() {
		return result;
	}

	public List<PreDownloadData> getDataList() {
		return dataList;
	}
}
