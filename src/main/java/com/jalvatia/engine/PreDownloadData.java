package com.jalvatia.engine;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Parcelable ad record. Only type, url, adInfo, images and persisted cross a parcel. Ready, shown,
 * clicked, expireTime, retryCount, sortOrder and localPath arrive at their defaults.
 */
public class PreDownloadData implements Parcelable{

	int type;
	String url;
	String adInfo;
	String images;

	boolean ready;
	boolean shown ;
	long expireTime;
	int retryCount;
	int sortOrder;
	boolean clicked;
	
	boolean persisted;
	
	String localPath;
	
	public static final Parcelable.Creator<PreDownloadData> CREATOR = new PreDownloadDataCreator();
			
	public PreDownloadData() {
		ready = false;
		shown = false;
		clicked = false;
		persisted = false;
	}
	
	public PreDownloadData(JSONObject json) {
		type = json.optInt("type", 0);
		url = json.optString("url", "");
		adInfo = json.optString("ad", "");
		// images holds the JSON text of the "images" array, not the parsed array.
		images = json.optJSONArray("images").toString();
		// A missing "expire" defaults to 30 days from now, in seconds: now/1000 + 2,592,000.
		expireTime = json.optLong("expire", System.currentTimeMillis()/1000+30*24*3600);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side alone shifts
	 * every later field.
	 */
	public PreDownloadData(Parcel in) {
		this.type = in.readInt();
		this.url = in.readString();
		this.adInfo = in.readString();
		this.images = in.readString();
		// persisted travels as a one-element boolean array, and the array length must match on
		// both sides.
		boolean[] tempBooleanArray = new boolean[1];
		in.readBooleanArray(tempBooleanArray);
		this.persisted = tempBooleanArray[0];		
	}
	
	public int getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getAdInfo() {
		return adInfo;
	}
	
	public String getImages() {
		return images;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAdInfo(String adInfo) {
		this.adInfo = adInfo;
	}

	public void setImages(String images) {
		this.images = images;
	}
	
	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	
	public long getExpireTime() {
		return expireTime;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	
	public boolean isClicked() {
		return clicked;
	}
	
	public boolean isPersisted() {
		return persisted;
	}
	
	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}
	
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public void setLocalPath(String path) {
		this.localPath = path;
	}
	
	public String getLocalPath() {
		return localPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeString(this.url);
		dest.writeString(this.adInfo);
		dest.writeString(this.images);
		
		boolean[] tempBooleanArray = new boolean[1];		
		tempBooleanArray[0] = this.persisted;
		dest.writeBooleanArray(tempBooleanArray);
	}
	
}
