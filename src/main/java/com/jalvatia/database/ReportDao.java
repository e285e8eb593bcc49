/*
 * Reads and writes ReportData rows of the report table through BaseDao's helpers. Each call starts
 * from newQuery("report") and narrows it by status or by id, with the values passed as bound
 * arguments and never spliced into the SQL.
 */
package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatia.report.ReportData;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ReportData in the "report" table.
 */
public class ReportDao extends BaseDao {

	public long insert(ReportData data) {
		return insert(newQuery("report"), toContentValues(data));
	}

	/**
	 * Never null; no match gives an empty list.
	 */
	public List<ReportData> queryByStatus(int status) {
		ArrayList<ReportData> list = new ArrayList<ReportData>();
		QueryParams qp = newQuery("report");
		qp.selection = "status = ? ";
		qp.selectionArgs = new String[] { String.valueOf(status) };
		Cursor cursor = query(qp);
		// A null cursor returns the empty list built above.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				ReportData data = new ReportData();
				this.fillObject(cursor, data);
				list.add(data);
			}
		} finally {
			// Closed in finally, so a failure while filling a record still releases the cursor.
			cursor.close();
		}
		return list;
	}

	public void updateStatus(int status, Long... ids) {
		// Null or empty ids return at once, before byIds would read ids.length.
		if (ids == null || ids.length == 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		update(byIds(ids), values);
	}

	public void deleteByStatus(int status) {
		QueryParams qp = newQuery("report");
		qp.selection = "status = ? ";
		qp.selectionArgs = new String[] { String.valueOf(status) };
		delete(qp);
	}

	public void deleteReports(Long... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		delete(byIds(ids));
	}

	/**
	 * Builds one placeholder per id: for example, ids {5, 9} give "id IN (?,?)" with args
	 * {"5","9"}.
	 */
	private QueryParams byIds(Long[] ids) {
		String[] args = new String[ids.length];
		String[] marks = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			args[i] = String.valueOf(ids[i]);
			marks[i] = "?";
		}
		QueryParams qp = newQuery("report");
		qp.selection = "id IN (" + TextUtils.join(",", marks) + ")";
		qp.selectionArgs = args;
		return qp;
	}
}
