package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.PreDownloadData;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-download store: one row per entry of the pre-download list, in the columns named after
 * PreDownloadData's @Column fields plus "persisted". An entry is complete once its APK and its
 * images are in the download folder (ready), valid until its expireTime, and marked persisted once
 * the user has taken it through the built-in install. An entry is found by its adInfo, or by the
 * adInfo of its APK download, which is the entry's adInfo followed by "&" and its localPath.
 */
public class AdInfoParser extends BaseDao {

	public static final String TABLE = "predownload";

	private String adInfo;

	public void setAdInfo(String adInfo) {
		this.adInfo = adInfo;
	}

	/** Stores a new entry; one already stored under the same adInfo is kept as it is. */
	public long add(PreDownloadData data) {
		return insert(newQuery(TABLE), toContentValues(data));
	}

	public List<PreDownloadData> getPreDownloadList() {
		return queryEntries(newQuery(TABLE));
	}

	public void deleteExpired() {
		QueryParams params = newQuery(TABLE);
		params.selection = "expireTime <= ?";
		params.selectionArgs = new String[] { String.valueOf(System.currentTimeMillis() / 1000) };
		delete(params);
	}

	/** Marks the entry's images as fetched. */
	public int markResCached(long preId) {
		QueryParams params = newQuery(TABLE);
		params.selection = "sortOrder = ?";
		params.selectionArgs = new String[] { String.valueOf(preId) };
		return update(params, values("resCached", 1));
	}

	public void markApkCached(String adInfo) {
		update(adInfo, values("apkCached", 1));
	}

	public void markPreDownloaded(String adInfo) {
		update(adInfo, values("persisted", 1));
	}

	public boolean isPreDownloadReady(String adInfo) {
		return find(adInfo).isDownloadComplete();
	}

	/** Keeps the ad type that showed the entry for the install report. */
	public void saveCadType(int adType, String adInfo) {
		update(adInfo, values("cadType", adType));
	}

	/** Keeps the parameters of the app that showed the entry for the install report. */
	public void saveExtraParams(String adInfo, String appInfo) {
		ContentValues values = new ContentValues();
		values.put("extraParams", appInfo);
		update(adInfo, values);
	}

	/** The stored entry, or an empty one when none is stored. */
	public PreDownloadData find(String adInfo) {
		setAdInfo(adInfo);
		List<PreDownloadData> list = queryEntries(entry());
		return list.isEmpty() ? new PreDownloadData() : list.get(0);
	}

	private void update(String adInfo, ContentValues values) {
		setAdInfo(adInfo);
		update(entry(), values);
	}

	private QueryParams entry() {
		QueryParams params = newQuery(TABLE);
		params.selection = "? IN (adInfo, adInfo || '&' || localPath)";
		params.selectionArgs = new String[] { String.valueOf(adInfo) };
		return params;
	}

	private static ContentValues values(String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return values;
	}

	private List<PreDownloadData> queryEntries(QueryParams params) {
		List<PreDownloadData> list = new ArrayList<PreDownloadData>();
		Cursor cursor = query(params);
		if (cursor == null) {
			return list;
		}
		try {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				PreDownloadData data = new PreDownloadData();
				fillObject(cursor, data);
				data.setPersisted(cursor.getInt(cursor.getColumnIndexOrThrow("persisted")) == 1);
				data.setReady(data.isApkCached() && data.isResCached());
				list.add(data);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
