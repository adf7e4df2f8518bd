package com.bradavan.ar.rendering.data.models;

import java.util.Date;

/**
 * The scene linked to a marker and pattern code, as the cloud sends it and the MarkerScene table
 * keeps it. A marker with no scene is kept as a placeholder with patternCode -1, sceneId "" and no
 * sceneJSON.
 */
public class MarkerScene {
    private String _markerId;
    private int _patternCode;
    private String _sceneId;
    private String _sceneJSON;
    private Date _updateDate;
    private Date _downloadDate;
    private boolean _cacheEnabled;

    public MarkerScene(String markerId, int patternCode, String sceneId, String sceneJSON, Date updateDate, Date downloadDate, boolean cacheEnabled) {
        _markerId = markerId;
        _patternCode = patternCode;
        _sceneId = sceneId;
        _sceneJSON = sceneJSON;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _cacheEnabled = cacheEnabled;
    }

    public String getMarkerId() {
        return _markerId;
    }

    public int getPatternCode() {
        return _patternCode;
    }

    public String getSceneId() {
        return _sceneId;
    }

    public String getSceneJSON() {
        return _sceneJSON;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    /**
     * A scene whose cache is disabled must be asked for again whenever the cloud can be reached;
     * a cached one is refreshed together with its marker when the markers are synchronised.
     */
    public boolean isObsolete() {
        return !_cacheEnabled;
    }
}
