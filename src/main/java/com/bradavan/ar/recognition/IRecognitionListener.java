/*
 * Declares the callbacks for recognition results, cloud-search progress, tracking loss and engine
 * updates; as an INetworkInfoProvider it also tells whether a network is available.
 */
package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Receives the recognition events of a {@link RecognitionManager}.
 */
public interface IRecognitionListener extends INetworkInfoProvider {
    void markerFound(Marker marker);

    void markerNotFound();

    void ARLogoFound(String markerId, int code);

    void executingCloudSearch();

    void cloudMarkerNotFound();

    void markerTrackingLost(String markerId);

    void internetConnectionNeeded();

    void markerEngineToUpdate(String markerId);
}
