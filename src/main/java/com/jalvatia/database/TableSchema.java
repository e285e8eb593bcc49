package com.jalvatia.database;

/**
 * Tables of the SDK database. Column names are the @Column field names of the records stored in
 * them. UPGRADE_STATEMENTS run after both a create and an upgrade, so they must be repeatable.
 */
public class TableSchema {

	public static final String[] CREATE_STATEMENTS = {
			"CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, file_path TEXT, url TEXT,"
					+ " pkg_name TEXT, version TEXT, total_size INTEGER, network_type INTEGER, request_time INTEGER,"
					+ " download_status INTEGER, adInfo TEXT)",
			"CREATE TABLE download_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER,"
					+ " download_index INTEGER, from_position INTEGER, to_position INTEGER, buffer_received INTEGER)" };

	public static final String[] REPORT_CREATE_STATEMENTS = {
			"CREATE TABLE report (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, reportJsonData TEXT, type TEXT,"
					+ " createTime INTEGER, status INTEGER)" };

	public static final String[] UPGRADE_STATEMENTS = {
			"CREATE TABLE IF NOT EXISTS download_complete_t (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
					+ " fileName TEXT, adInfo TEXT)",
			"CREATE TABLE IF NOT EXISTS predownload (sortOrder INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, url TEXT,"
					+ " adInfo TEXT UNIQUE, images TEXT, expireTime INTEGER, localPath TEXT, packageName TEXT,"
					+ " apkCached INTEGER, resCached INTEGER, installed INTEGER, cadType INTEGER, extraParams TEXT,"
					+ " persisted INTEGER DEFAULT 0)" };
}
