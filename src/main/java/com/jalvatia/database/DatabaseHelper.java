/*
 * Opens a version-2 SQLite file named from a directory and an id. On first use it creates all
 * schema tables, and on any version change it replays the upgrade statements.
 */
package com.jalvatia.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String dbPath, String id) {
		// The file is a dot-prefixed name built from id, placed in dbPath; version 2 triggers
		// onUpgrade when an older file is opened.
		super(context, String.format("%s/.acme_%s.db", dbPath, id), null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			for (String sql : TableSchema.CREATE_STATEMENTS) {
				db.execSQL(sql);
			}

			for (String sql : TableSchema.REPORT_CREATE_STATEMENTS) {
				db.execSQL(sql);
			}

			// The upgrade statements also run on creation, so a new file ends in the same state as
			// an upgraded one.
			for (String sql : TableSchema.UPGRADE_STATEMENTS) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Any failure rolls back the whole transaction, and the rethrown SQLException does not
			// carry the original exception.
			throw new SQLException("create database failed...");
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.beginTransaction();
			for (String sql : TableSchema.UPGRADE_STATEMENTS) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new SQLException("update database failed...");
		} finally {
			db.endTransaction();
		}
	}
}
