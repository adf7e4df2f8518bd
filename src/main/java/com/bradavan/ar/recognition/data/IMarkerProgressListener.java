/*
 * Callbacks for marker download progress: completion with extra text, per-marker progress, and
 * errors passed with a mutable Ref<Boolean> the listener can set to answer whether downloading is
 * cancelled.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface IMarkerProgressListener {
    void onComplete(boolean success, String additionalData);

    class Ref<T> {
        public T Value;

        public Ref(T value) {
            this.Value = value;
        }
    }
    void onProgressError(String error, Ref<Boolean> cancelDownload);

    void onProgressChange(double progress, Marker marker);
}
