/*
 * Data access for the download table of DownloadRecord rows, looked up by numeric id or by file
 * name.
 */
package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao extends BaseDao {

	/**
	 * Returns null rather than an empty list when the table is empty or the query fails, so
	 * callers must check for null.
	 */
	public List<DownloadRecord> queryAll() {
		ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
		Cursor cursor = query(newQuery("download"));
		try {
			// no result
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}

			// loop all records
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				DownloadRecord record = new DownloadRecord();
				// Each row is mapped into a new record; the finally block still closes the cursor
				// if mapping throws.
				this.fillObject(cursor, record);

				list.add(record);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				// free the system resource
				cursor.close();
			}
		}

		return list;

	}

	public Cursor queryByFileName(String fileName) {
		QueryParams qp = newQuery("download");
		qp.selection = String.format("%s = ? ", "file_name");
		// String.valueOf turns a null file name into the text "null", which is then matched as a
		// literal value.
		qp.selectionArgs = new String[] { String.valueOf(fileName) };
		return query(qp);
	}

	public Cursor queryById(long id) {
		QueryParams qp = newQuery("download");
		// The id is written into the clause instead of being bound; as a long it yields only
		// digits and an optional minus sign.
		qp.selection = "id=" + String.valueOf(id);
		return query(qp);
	}

	public int updatePackageName(long id, String pkgName) {
		QueryParams qp = newQuery("download");
		qp.selection = "id=" + String.valueOf(id);

		ContentValues values = new ContentValues();
		values.put("pkg_name", pkgName);

		return update(qp, values);
	}

	public long insert(DownloadRecord record) {
		// Calls insertOrThrow, but BaseDao catches its exception, so a constraint failure comes
		// back as -1.
		return insertOrThrow(newQuery("download"), toContentValues(record));
	}

	/**
	 * The row count from the update is thrown away.
	 */
	public void update(ContentValues values, String clause, String[] args) {
		QueryParams qp = newQuery("download");
		qp.selection = clause;
		qp.selectionArgs = args;

		update(qp, values);
	}

	public void deleteById(long id) {
		// Negative ids are ignored; id 0 still issues a delete.
		if (id < 0) {
			return;
		}

		QueryParams qp = newQuery("download");
		qp.selection = "id=" + String.valueOf(id);
		qp.selectionArgs = null;

		delete(qp);
	}
}
