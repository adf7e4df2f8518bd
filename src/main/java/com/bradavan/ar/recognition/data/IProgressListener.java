/*
 * Callbacks reporting progress, errors and completion of downloads, each carrying the url
 * concerned.
 */
package com.bradavan.ar.recognition.data;

public interface IProgressListener {
    void onProgressUpdate(double progress, int contentsLength, String url);

    void onError(int errorCode, String error, String url);

    void onDownloadCompleted(int QueueSize, String url);
}
