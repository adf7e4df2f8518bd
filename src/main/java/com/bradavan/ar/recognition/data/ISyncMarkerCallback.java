/*
 * Reports a marker sync's result: the synced marker, or an error text.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface ISyncMarkerCallback {
    void onSyncMarkerSuccess(Marker marker);

    void onSyncMarkerError(String error);
}
