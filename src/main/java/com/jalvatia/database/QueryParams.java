package com.jalvatia.database;

/**
 * The parts of one SQLiteDatabase query, update or delete; unset parts stay null.
 */
public class QueryParams {

	public String table;
	public String selection;
	public String[] selectionArgs;
	public String groupBy;
	public String having;
	public String orderBy;
	public String limit;
}
