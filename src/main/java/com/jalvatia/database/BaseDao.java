/*
 * Shared base for table-specific data access objects. It wraps SQLite query, update, delete and
 * insert calls on the databases held by DatabaseManager. Each helper fetches the database again on
 * every call, returns a neutral value when it is null, and logs SQLite exceptions instead of
 * throwing them. Mapping rows to objects and objects to rows goes through an EntityConverter.
 */
package com.jalvatia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvatia.report.AnnotationParser;
import com.jalvatia.util.Logger;

public abstract class BaseDao {

	protected EntityConverter converter = new EntityConverter();

	/**
	 * Returns null both when no database is open and when the query throws; the caller must check
	 * for null and close the cursor.
	 */
	protected final Cursor query(QueryParams params) {
		if (getReadableDatabase() == null)
			return null;

		try {
			return getReadableDatabase().query(params.table, null, params.selection, params.selectionArgs,
					params.groupBy, params.having, params.orderBy, params.limit);

		} catch (Exception ex) {
			Logger.error("query record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
			return null;
		}
	}

	/**
	 * The result tells the cases apart: 0 when no database is open, -1 when the update throws,
	 * otherwise the number of affected rows.
	 */
	protected final int update(QueryParams params, ContentValues values) {
		if (getWritableDatabase() == null)
			return 0;

		try {
			return getWritableDatabase().update(params.table, values, params.selection, params.selectionArgs);
		} catch (Exception ex) {
			Logger.error("update record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
			return -1;
		}
	}

	/**
	 * Failures are only logged, so callers cannot tell whether any rows were removed.
	 */
	protected final void delete(QueryParams params) {
		if (getWritableDatabase() == null)
			return;

		try {
			int count = getWritableDatabase().delete(params.table, params.selection, params.selectionArgs);
			Logger.info(params.table + " " + params.selection + " " + params.selectionArgs);
			Logger.info("delete: " + count + " rows deleted");
		} catch (Exception ex) {
			Logger.error("delete record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}

	/**
	 * Runs a raw statement built from the table name with no where clause, removing every row in
	 * that table.
	 */
	protected final void deleteAll(String table) {
		if (getWritableDatabase() == null)
			return;

		try {
			getWritableDatabase().execSQL("delete from " + table);
		} catch (Exception ex) {
			Logger.error("delete record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}

	/**
	 * Returns -1 when there is no database or on an exception; SQLiteDatabase.insert itself also
	 * returns -1 on a conflict instead of throwing.
	 */
	protected final long insert(QueryParams params, ContentValues values) {
		if (getWritableDatabase() == null)
			return -1;

		long id = -1;
		try {
			id = getWritableDatabase().insert(params.table, null, values);
		} catch (Exception ex) {
			Logger.error("insert record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
			return -1;
		}
		return id;
	}

	/**
	 * insertOrThrow raises on a constraint failure, but that exception is caught here, so both
	 * insert variants report failure as -1.
	 */
	protected final long insertOrThrow(QueryParams params, ContentValues values) {
		if (getWritableDatabase() == null)
			return -1;

		long id = -1;
		try {
			id = getWritableDatabase().insertOrThrow(params.table, null, values);
		} catch (Exception ex) {
			Logger.error("insertOrThrow record failed,error:" + (ex.getMessage() == null ? "" : ex.getMessage()));
			return -1;
		}
		return id;
	}

	/**
	 * A null object gives empty ContentValues and never reaches the converter.
	 */
	protected ContentValues toContentValues(Object object) {
		ContentValues values = new ContentValues();

		if (object == null)
			return values;

		values = getConverter().toContentValues(object);
		return values;
	}

	protected QueryParams newQuery(String table) {
		QueryParams params = new QueryParams();
		params.table = table;
		return params;
	}

	public void fillObject(Cursor cursor, Object object) {
		getConverter().fillObject(cursor, object);
	}

	/**
	 * Both getters delegate to DatabaseManager, which throws IllegalStateException before init has
	 * run and returns null if the open failed.
	 */
	protected synchronized SQLiteDatabase getReadableDatabase() {
		return DatabaseManager.getInstance().getReadableDatabase();
	}

	protected synchronized SQLiteDatabase getWritableDatabase() {
		return DatabaseManager.getInstance().getWritableDatabase();
	}

	/**
	 * Overriding this changes the mapper used by toContentValues and fillObject.
	 */
	protected AnnotationParser<?> getConverter() {
		return converter;
	}
}
