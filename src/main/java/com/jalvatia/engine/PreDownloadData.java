package com.jalvatia.engine;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatia.database.Column;
import com.jalvatia.util.UrlParams;

import org.json.JSONObject;

/**
 * Parcelable ad record, stored by AdInfoParser in the columns named after its @Column fields;
 * sortOrder is the row id, localPath the "pid=..&appv=.." of the app that fetched the list. Only
 * type, url, adInfo, images, persisted and packageName cross a parcel. Ready, shown, clicked,
 * expireTime, retryCount, sortOrder, localPath and the store's marks arrive at their defaults.
 */
public class PreDownloadData implements Parcelable{

	@Column
	int type;
	@Column
	String url;
	@Column
	String adInfo;
	@Column
	String images;

	boolean ready;
	boolean shown ;
	@Column
	long expireTime;
	int retryCount;
	@Column(primaryKey = true)
	int sortOrder;
	boolean clicked;
	
	boolean persisted;
	
	@Column
	String localPath;

	/** Taken from the "pkg" of the url's fragment. */
	@Column
	String packageName;
	/** 1 once the APK, or the images, are in the download folder. */
	@Column
	int apkCached;
	@Column
	int resCached;
	@Column
	int installed;
	/** Ad type and parameters of the app that showed the entry, for the install report. */
	@Column
	int cadType;
	@Column
	String extraParams;
	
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
		// images holds the JSON text of the "images" array, not the parsed array; "[]" when it has none.
		images = json.optString("images", "[]");
		// A missing "expire" defaults to 30 days from now, in seconds: now/1000 + 2,592,000.
		expireTime = json.optLong("expire", System.currentTimeMillis()/1000+30*24*3600);
		packageName = UrlParams.parseQuery(Uri.parse(url).getFragment()).get("pkg");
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
		this.packageName = in.readString();
	}
	
	public int getAdType() {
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
	
	public boolean isDownloadComplete() {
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
	
	public boolean isDownloaded() {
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
	
	public String getExtra() {
		return localPath;
	}

	public String getAdId() {
		return UrlParams.parseQuery(adInfo).get("aid");
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isApkCached() {
		return apkCached == 1;
	}

	public boolean isResCached() {
		return resCached == 1;
	}

	public boolean isInstalled() {
		return installed == 1;
	}

	/** Not expired; expireTime is in seconds. */
	public boolean isValid() {
		return expireTime > System.currentTimeMillis() / 1000;
	}

	public int getCadType() {
		return cadType;
	}

	public String getExtraParams() {
		return extraParams;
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
		dest.writeString(this.packageName);
	}
	
}
