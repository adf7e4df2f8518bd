package com.bradavan.net;

/**
 * The outcome of one download: the text or the file it produced, or the exception that stopped
 * it. It is a success exactly when no exception is held.
 */
public class DownloadResponseInfo {
    private DownloadRequestInfo _requestInfo;
    private String _downloadFileTextContent;
    private String _downloadFilePath;
    private Exception _innerException;

    public DownloadResponseInfo(DownloadRequestInfo requestInfo, String downloadFileTextContent, String downloadFilePath) {
        _requestInfo = requestInfo;
        _downloadFileTextContent = downloadFileTextContent;
        _downloadFilePath = downloadFilePath;
    }

    public DownloadResponseInfo(Exception innerException) {
        _innerException = innerException;
    }

    public boolean isSuccess() {
        return _innerException == null;
    }

    public Exception getInnerException() {
        return _innerException;
    }

    public String getDownloadFileTextContent() {
        return _downloadFileTextContent;
    }
}
