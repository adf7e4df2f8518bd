package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * One row of the MarkersDatabases table. cloud tells a database served by the cloud from one
 * bundled with the app.
 */
public class MarkerDatabase {
    private String _id;
    private String _code;
    private String _customData;
    private boolean _cloud;
    private Date _updateDate;
    private Date _downloadDate;

    public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
        _id = id;
        _code = code;
        _customData = customData;
        _cloud = cloud;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    public String getId() {
        return _id;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }

    public boolean isCloud() {
        return _cloud;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }
}
