package com.bradavan.ar.recognition.items;

/**
 * The database a found marker belongs to, as reported to the recognition listener.
 */
public class MarkerDatabase {

    private String _code;
    private String _customData;

    public MarkerDatabase(String code, String customData) {
        _code = code;
        _customData = customData;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }
}
