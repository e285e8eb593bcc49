package com.jalvatia.engine;

import com.jalvatia.database.Column;

public class DownloadRecord {

    @Column(primaryKey = true)
    public long id;

    @Column
    public String file_name;

    @Column
    public String file_path;

    @Column
    public String url;

    @Column
    public String pkg_name;

    @Column
    public String version;

    @Column
    public long total_size;

    @Column
    public long network_type;

    @Column
    public long request_time;

    @Column
    public long download_status;
    
    @Column
    public String adInfo;

    public DownloadRecord() {

    }
}
