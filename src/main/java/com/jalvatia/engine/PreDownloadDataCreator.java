/*
 * Parcelable creator for PreDownloadData: rebuilds each item through its Parcel constructor and
 * allocates typed arrays.
 */
package com.jalvatia.engine;

import android.os.Parcel;
import android.os.Parcelable;

class PreDownloadDataCreator implements Parcelable.Creator<PreDownloadData> {

	@Override
	public PreDownloadData createFromParcel(Parcel in) {
		return new PreDownloadData(in);
	}

	@Override
	public PreDownloadData[] newArray(int size) {
		return new PreDownloadData[size];
	}
}
