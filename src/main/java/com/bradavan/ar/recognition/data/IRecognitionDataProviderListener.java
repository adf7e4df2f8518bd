/*
 * One callback per kind of request result: a fetched marker, camera parameters, a found marker and
 * similar marker ids; it also reports network availability.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Hears the results of the requests a RecognitionDataProvider runs.
 */
public interface IRecognitionDataProviderListener extends INetworkInfoProvider {
    void getMarkerCallback(Marker marker);

    void getCameraParamCallback(double[] params);

    void findMarkerCallback(Marker marker);

    void findSimilarMarkerCallback(String[] markersId);
}
