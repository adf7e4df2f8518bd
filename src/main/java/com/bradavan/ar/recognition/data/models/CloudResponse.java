package com.bradavan.ar.recognition.data.models;

/**
 * The outcome of one cloud request: success, an error message, and the data the request parsed.
 */
public class CloudResponse {
    private boolean _success;
    private String _errorMessage;
    private Object _data;

    public CloudResponse(boolean success, String errorMessage, Object data) {
        _success = success;
        _errorMessage = errorMessage;
        _data = data;
    }

    public boolean isSuccess() {
        return _success;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public Object getDataObject() {
        return _data;
    }

    public void setDataObject(Object data) {
        _data = data;
    }
}
