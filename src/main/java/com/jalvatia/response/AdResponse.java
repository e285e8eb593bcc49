/*
 * Turns a server ad reply string into flags, settings and an AdData array, each element linked
 * back to this response. parse must run before the getters are useful; until then they return
 * false, 0 or null.
 */
package com.jalvatia.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse {
	private boolean result; // 服务端是否已成功请求
	private int errorCode; // 错误码
	private int version; // 版本号
	private String size; // 默认使用的广告尺寸
	private String domain; // 广告使用的域
	private AdData[] datas; // AdData集合

	public void parse(String json) {
		// Empty or null input returns at once, leaving every field at its default.
		if (TextUtils.isEmpty(json))
			return;
		try {
			JSONObject obj = new JSONObject(json);
			this.result = obj.optBoolean("result", false);
			// An absent err key yields -1 and an absent ver key yields 1.
			this.errorCode = obj.optInt("err", -1);
			this.version = obj.optInt("ver", 1);
			// An absent size falls back to "320x50", in the WxH form BannerView splits.
			this.size = obj.optString("size", "320x50");
			this.domain = obj.optString("domain", "");
			JSONArray array = obj.optJSONArray("datas");
			// datas stays null when the array is missing or empty, so getDatas callers must check
			// for null.
			if (array != null && array.length() > 0) {
				int len = array.length();
				datas = new AdData[len];
				for (int i = 0; i < len; i++) {
					JSONObject job = array.getJSONObject(i);
					datas[i] = new AdData(this, job);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isResult() {
		return result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getSize() {
		return size;
	}

	public String getDomain() {
		return domain;
	}

	public AdData[] getDatas() {
		return datas;
	}

}
