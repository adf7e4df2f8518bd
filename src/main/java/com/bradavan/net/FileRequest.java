/*
 * Fetches a URL through Volley and hands the whole response body to a listener as raw bytes, with
 * no decoding into text.
 */
package com.bradavan.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A Volley request whose answer is the raw bytes of the response body.
 */
public class FileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> _listener;

    public FileRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes pass through unchanged, and the cache entry is built from the response
        // headers, so Volley's own cache rules apply.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Volley delivers this on its delivery thread, which is the main thread by default; errors
        // go to the error listener given to super instead.
        _listener.onResponse(response);
    }
}
