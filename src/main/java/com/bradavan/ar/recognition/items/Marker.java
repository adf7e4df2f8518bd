package com.bradavan.ar.recognition.items;

/**
 * A marker as the recognition engine knows it. The engine makes it; its custom data, database and
 * AR logo flag come from the marker's data and are filled in by RecognitionManager.
 */
public class Marker {

    private String _id;
    private int _patternCode;
    private float _width;
    private float _height;
    private String _customData;
    private MarkerDatabase _database;
    private boolean _arLogoEnabled;

    public Marker(String id, int patternCode, float width, float height) {
        _id = id;
        _patternCode = patternCode;
        _width = width;
        _height = height;
    }

    public String getId() {
        return _id;
    }

    public int getPatternCode() {
        return _patternCode;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        _customData = customData;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        _arLogoEnabled = arLogoEnabled;
    }
}
