package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker as the cloud describes it and the Markers table stores it. The descriptor (base64) is
 * kept in the marker's .dat file, not in the table.
 */
public class Marker {
    private String _markerId;
    private String _markerDescriptor;
    private String _customData;
    private Date _updateDate;
    private Date _downloadDate;
    private boolean _cacheEnabled;
    private boolean _arLogoEnabled;
    private Date _publishedFrom;
    private Date _publishedTo;
    private MarkerDatabase _database;

    public Marker() {
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        _markerId = markerId;
    }

    public String getMarkerDescriptor() {
        return _markerDescriptor;
    }

    public void setMarkerDescriptor(String markerDescriptor) {
        _markerDescriptor = markerDescriptor;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        _customData = customData;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        _updateDate = updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        _downloadDate = downloadDate;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        _cacheEnabled = cacheEnabled;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        _arLogoEnabled = arLogoEnabled;
    }

    public Date getPublishedFrom() {
        return _publishedFrom;
    }

    public void setPublishedFrom(Date publishedFrom) {
        _publishedFrom = publishedFrom;
    }

    public Date getPublishedTo() {
        return _publishedTo;
    }

    public void setPublishedTo(Date publishedTo) {
        _publishedTo = publishedTo;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }

    /**
     * True while now lies in the publish window. A null bound leaves that side of the window open.
     */
    public boolean isPublished() {
        Date now = new Date();
        return (_publishedFrom == null || !now.before(_publishedFrom)) && (_publishedTo == null || !now.after(_publishedTo));
    }

    /**
     * A local copy may stand in for the cloud only while caching is enabled and the marker is
     * published; otherwise the cloud is asked again.
     */
    public boolean needToSync() {
        return !_cacheEnabled || !isPublished();
    }
}
