package com.bradavan.ar.rendering.data.models;

import java.util.List;

/**
 * A recognition marker together with the scenes the cloud sends with it.
 */
public class Marker extends com.bradavan.ar.recognition.data.models.Marker {
    private List<MarkerScene> _markerScenes;

    /**
     * Copies every field of the given marker; the scenes stay unset.
     */
    public Marker(com.bradavan.ar.recognition.data.models.Marker marker) {
        setMarkerId(marker.getMarkerId());
        setMarkerDescriptor(marker.getMarkerDescriptor());
        setCustomData(marker.getCustomData());
        setUpdateDate(marker.getUpdateDate());
        setDownloadDate(marker.getDownloadDate());
        setCacheEnabled(marker.isCacheEnabled());
        setArLogoEnabled(marker.isArLogoEnabled());
        setPublishedFrom(marker.getPublishedFrom());
        setPublishedTo(marker.getPublishedTo());
        setDatabase(marker.getDatabase());
    }

    public List<MarkerScene> getMarkerScenes() {
        return _markerScenes;
    }

    public void setMarkerScenes(List<MarkerScene> markerScenes) {
        _markerScenes = markerScenes;
    }
}
