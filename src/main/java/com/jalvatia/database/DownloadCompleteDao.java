/*
 * Data access for the download_complete_t table, keyed by package name: lookup, replace-on-insert,
 * full scan, delete, and an update of the adInfo column.
 */
package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatia.data.CacheRecord;

public class DownloadCompleteDao extends BaseDao {

	public CacheRecord findByPackageName(String packageName) {
		// An empty or null name returns null without running a query.
		if (TextUtils.isEmpty(packageName))
			return null;

		QueryParams params = newQuery("download_complete_t");
		params.selection = String.format("%s = ? ", "packageName");
		params.selectionArgs = new String[] { packageName };

		Cursor cursor = query(params);
		if (cursor == null)
			return null;
		// Only the first matching row is read; the finally block closes the cursor even if mapping
		// throws.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		CacheRecord record = new CacheRecord();
		try {
			cursor.moveToFirst();
			converter.fillObject(cursor, record);
		} finally {
			cursor.close();
		}

		return record;
	}

	/**
	 * Records a finished download; an earlier record of the same package is replaced.
	 */
	public long insert(CacheRecord record) {
		// Delete and insert run as two separate statements; if the insert fails, the earlier
		// record is already gone.
		deleteByPackageName(record.packageName);
		return insert(newQuery("download_complete_t"), converter.toContentValues(record));
	}

	/**
	 * The caller owns and must close the returned cursor, which is null on failure.
	 */
	public Cursor queryAll() {
		QueryParams params = newQuery("download_complete_t");
		return query(params);

	}

	public void deleteByPackageName(String packageName) {
		if (packageName == null) {
			return;
		}

		QueryParams params = newQuery("download_complete_t");
		params.selection = String.format("%s = ? ", "packageName");
		params.selectionArgs = new String[] { packageName };

		delete(params);
	}

	/**
	 * Passes on the helper's count: 0 when no row matches or there is no database, -1 on an error.
	 */
	public int updateAdInfo(String packageName, String adInfo) {
		ContentValues values = new ContentValues();
		values.put("adInfo", adInfo);

		QueryParams params = newQuery("download_complete_t");
		params.selection = String.format("%s = ? ", "packageName");
		params.selectionArgs = new String[] { packageName };

		return update(params, values);
	}
}
