/*
 * Describes a config request whose values travel as Bundle parameters rather than as a body.
 * Number fields use -1 and strings null to mean unset, and getParams leaves unset values out.
 * Device fields come from the DeviceInfo singleton.
 */
package com.jalvatia.ads.banner;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

import com.jalvatia.util.DeviceInfo;
import com.jalvatia.request.AdRequestBase;

public  class ConfigRequest extends AdRequestBase{

	private int adType = -1;
	private int event = -1;
	private String  pid = null;
	private String placeId = null;
	private String appVersion = null;
	private int version = -1;

	/**
	 * Event defaults to the request type; setEvent can change it.
	 */
	public ConfigRequest(){
		this.event = EVENT_TYPE_REQUEST;
	}


	@Override
	public String getUrl() {
		return "http://service.adcore.example/core/url";
	}


	protected void setAdType(int adType) {
		this.adType = adType;
	}


	protected void setPlaceId(String placeId) {
		this.placeId = placeId;
	}


	protected void setPublisherId(String pid) {
		this.pid = pid;
	}

	protected void setVersion(int version) {
		this.version = version;
	}

	protected void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	protected void setEvent(int evt) {
		this.event = evt;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		return null;
	}

	@Override
	public void getParams(Bundle data) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();

		if (deviceInfo == null) return;
		if (this.adType != -1) data.putString("adtype", String.valueOf(adType));

		if (this.event != -1) data.putString("evt", String.valueOf(event));

		if (!TextUtils.isEmpty(this.placeId)) data.putString("placeid",  this.placeId);

		if(!TextUtils.isEmpty(this.pid)) data.putString("pid",  this.pid);

		if (!TextUtils.isEmpty(this.appVersion)) data.putString("appv",  this.appVersion);

		if (this.version != -1) data.putString("ver", String.valueOf(version));

		data.putString("model", deviceInfo.getModel());
		data.putString("brand", deviceInfo.getBrand());
		data.putString("jb","0");

		String[] screenSize = deviceInfo.getScreenSize();
		if(screenSize != null && screenSize.length == 2) {
			data.putString("srw", screenSize[0]);
			data.putString("srh", screenSize[1]);
		}

		String[] telephony_data = deviceInfo.getCellInfo();
		if (telephony_data != null && telephony_data.length == 5){
			data.putString("cell", telephony_data[0]);
			data.putString("mcc", telephony_data[1]);
			data.putString("mnc", telephony_data[2]);
			data.putString("lac", telephony_data[3]);
			data.putString("mt", telephony_data[4]);
		}

		data.putString("den",deviceInfo.getDensity()+"");
		data.putString("lang", deviceInfo.getLanguage());
		data.putString("cc", deviceInfo.getCountryCode());
		data.putString("ua", deviceInfo.getUserAgent());
		data.putString("err", "0");
		data.putString("errs", "");
	}

}
