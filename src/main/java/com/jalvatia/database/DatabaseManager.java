/*
 * A lazily created singleton that holds one writable and one readable handle to a database on
 * external storage. init opens both through DatabaseHelper when storage is ready. The getters hand
 * them out, and close releases them so that a later init can open them again.
 */
package com.jalvatia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatabaseManager {
	private static final String LOG_TAG = DatabaseManager.class.getName();
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object.
	 */
	private static volatile DatabaseManager instance;
	private AtomicBoolean opened = new AtomicBoolean(false);
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;
	private boolean initialized;

	public static DatabaseManager getInstance() {
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				if (instance == null) {
					instance = new DatabaseManager();
				}
			}
		}
		return instance;
	}

	public synchronized void init(Context context) {
		// Skips when already open or when storage is not ready; in the second case initialized can
		// stay false, and then the getters throw.
		if (opened.get() || !AdUtils.isExternalStorageReady())
			return;

		String dbLocation = Environment.getExternalStorageDirectory().getPath();
		String dbPath = dbLocation + "/Android/data/.com.acme/files/";

		File file = new File(dbPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		try {
			DatabaseHelper dbhlp = new DatabaseHelper(context, dbPath, "default");
			writableDb = dbhlp.getWritableDatabase();
			readableDb = dbhlp.getReadableDatabase();
			// only an open database stops the next init from trying again
			opened.set(true);
		} catch (SQLiteException e) {
			e.printStackTrace();
			Logger.warn(LOG_TAG, "open writable or readable database error.");
		}

		// Set even when the open fails, so the getters then return null instead of throwing, and
		// BaseDao treats null as no database.
		initialized = true;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		if (!initialized) {
			throw new IllegalStateException(" did not call through to initDatabaseContext(android.content.Context context) initialize DatabaseContext");
		}
		return readableDb;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (!initialized) {
			throw new IllegalStateException(" did not call through to initDatabaseContext(android.content.Context context) initialize DatabaseContext");
		}
		return writableDb;
	}

	public synchronized void close() {
		// Clearing opened lets the next init reopen; initialized stays true, so between close and
		// reopen the getters return null.
		opened.set(false);

		if (writableDb != null && writableDb.isOpen()) {
			writableDb.close();
			writableDb = null;
		}

		if (readableDb != null && readableDb.isOpen()) {
			readableDb.close();
			readableDb = null;
		}
	}

}
