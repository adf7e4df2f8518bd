package com.bradavan.ar.recognition.data;

/**
 * What the cloud requests need: the marker database names sent as "dbCode", and the base URL of
 * the web API. The URL comes from the "bradavan.webapi.url" setting.
 */
public class CloudRecognitionInfo {
    private String[] _databaseNames;

    public CloudRecognitionInfo(String[] databaseNames) {
        _databaseNames = databaseNames;
    }

    public String[] getDatabaseNames() {
        return _databaseNames;
    }

    public String getWebApiUrl() {
        return System.getProperty("bradavan.webapi.url", "http://localhost:8080");
    }
}
