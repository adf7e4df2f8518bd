package com.bradavan.net;

/**
 * Optional listener of a DownloadManager: every completion it reports, and progress in percent.
 */
public interface IDownloadManagerListener {
    void onDownloadCompleted(DownloadResponseInfo responseInfo);

    void onDownloadProgress(int progress);
}
