/*
 * Data access for the download_detail table, whose buffer-record rows are looked up and deleted by
 * their parent download_id.
 */
package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.DownloadBufferRecord;

public class DownloadDetailDao extends BaseDao {

	public Cursor queryByDownloadId(long downloadId) {
		// Ids of zero or below return null without a query, the same result as a failed query.
		if (downloadId <= 0) {
			return null;
		}

		return query(String.format("%s = ? ", "download_id"), new String[] { downloadId + "" });
	}

	/**
	 * Every lookup in this class goes through this overload, which always targets download_detail.
	 */
	private Cursor query(String clause, String[] args) {
		QueryParams params = newQuery("download_detail");
		params.selection = clause;
		params.selectionArgs = args;
		return query(params);
	}

	public long insert(DownloadBufferRecord buffer) {
		return insert(newQuery("download_detail"), toContentValues(buffer));
	}

	public int update(ContentValues values, String clause, String[] args) {
		QueryParams params = newQuery("download_detail");
		params.selection = clause;
		params.selectionArgs = args;
		return update(params, values);
	}

	public void deleteByDownloadId(long id) {
		// Same guard as the lookup: an id of 0 or below deletes nothing.
		if (id <= 0) {
			return;
		}

		QueryParams params = newQuery("download_detail");
		params.selection = "download_id=" + String.valueOf(id);
		params.selectionArgs = null;

		delete(params);
	}
}
