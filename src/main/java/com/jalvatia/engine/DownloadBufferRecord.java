/*
 * Database row, keyed by id, for one indexed byte range of a download and how many bytes of that
 * range have arrived.
 */
package com.jalvatia.engine;

import com.jalvatia.database.Column;

public class DownloadBufferRecord {

	@Column(primaryKey = true)
	public long id;
	@Column
	public long download_id;
	@Column
	public int download_index;
	@Column
	public long from_position;
	@Column
	public long to_position;
	@Column
	public long buffer_received;

}
