package com.jalvatia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A finished download as handed to the ads in the "app_list" reply.
 */
public class DownloadedAppInfo implements Parcelable {

	private String packageName;
	private String fileName;
	private String adInfo;

	public static final Parcelable.Creator<DownloadedAppInfo> CREATOR = new Parcelable.Creator<DownloadedAppInfo>() {

		@Override
		public DownloadedAppInfo createFromParcel(Parcel in) {
			DownloadedAppInfo info = new DownloadedAppInfo();
			info.packageName = in.readString();
			info.fileName = in.readString();
			info.adInfo = in.readString();
			return info;
		}

		@Override
		public DownloadedAppInfo[] newArray(int size) {
			return new DownloadedAppInfo[size];
		}
	};

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAdInfo(String adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(fileName);
		dest.writeString(adInfo);
	}
}
