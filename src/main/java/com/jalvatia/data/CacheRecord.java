package com.jalvatia.data;

import com.jalvatia.database.Column;

/**
 * A row of download_complete_t: an app whose download has finished.
 */
public class CacheRecord {

	@Column
	public String packageName;
	@Column
	public String fileName;
	@Column
	public String adInfo;
}
