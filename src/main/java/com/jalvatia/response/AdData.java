/*
 * Holds one element of an ad reply's datas array, copying six JSON fields and keeping a link back
 * to the AdResponse that built it. Absent keys do not throw: strings default to empty and flags to
 * false.
 */
package com.jalvatia.response;

import org.json.JSONObject;

public final class AdData {

	private String type;
	private String body;
	private String lurl;
	private String ad;
	private boolean isNew;
	private boolean mg;

	// 所属的响应
	final AdResponse owner;

	public AdData(AdResponse response, JSONObject obj) {
		this.owner = response;
		this.type = obj.optString("type", "");
		this.body = obj.optString("body", "");
		this.lurl = obj.optString("lurl", "");
		this.ad = obj.optString("ad", "");
		this.isNew = obj.optBoolean("isNew", false);
		this.mg = obj.optBoolean("mg", false);
	}

	public String getBody() {
		return body;
	}

	public String getAd() {
		return ad;
	}

	public boolean isMg() {
		return mg;
	}

}
