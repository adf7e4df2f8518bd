package com.bradavan.net;

/**
 * Hears one download: its end (which may carry an error), a failure of the transfer, and progress
 * in percent.
 */
public interface IDownloadManagerCallback {
    void onSuccess(DownloadResponseInfo responseInfo);

    void onError(Exception ex);

    void onProgress(int progress);
}
