package com.bradavan.ar.recognition.data.models;

/**
 * The cloud's answer to a sync: the ids to delete, to update and to download. A missing list is
 * kept as an empty array, since the sync reads the lengths and deletes what it is given.
 */
public class MarkerSyncResponse {
    private String[] _markersToDelete;
    private String[] _markersToUpdate;
    private String[] _markersToDownload;

    public MarkerSyncResponse(String[] markersToDelete, String[] markersToUpdate, String[] markersToDownload) {
        _markersToDelete = markersToDelete != null ? markersToDelete : new String[0];
        _markersToUpdate = markersToUpdate != null ? markersToUpdate : new String[0];
        _markersToDownload = markersToDownload != null ? markersToDownload : new String[0];
    }

    public String[] getMarkersToDelete() {
        return _markersToDelete;
    }

    public String[] getMarkersToUpdate() {
        return _markersToUpdate;
    }

    public String[] getMarkersToDownload() {
        return _markersToDownload;
    }
}
