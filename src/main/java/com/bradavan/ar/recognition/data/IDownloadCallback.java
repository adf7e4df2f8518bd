package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;

/**
 * Receives the result of one cloud request.
 */
public interface IDownloadCallback {
    void onRensponse(CloudResponse response);
}
