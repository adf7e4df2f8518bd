/*
 * Sends HTTP requests through one shared Volley queue and hands each outcome to a per-call
 * callback and, when one is set, to an instance-wide listener. download_volley receives the body
 * as a string and either writes it to a file or returns it as text. download_volley_file receives
 * raw bytes and only writes them to a file. Both use POST when the request carries at least one
 * post parameter and GET otherwise, and both fall back to a timestamped file in the cache folder
 * when no path is given. The stream-reading helpers stop early once setCancelled(true) has been
 * called, and the byte-copying one reports percentage progress to the listener.
 */
package com.bradavan.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Convenience wrapper for regular file downloads or network operations (GET/POST).
 */
public class DownloadManager {

    /**
     * Optional; gets onDownloadCompleted after the per-call callback, and onDownloadProgress from
     * publishProgress. When null, neither is sent.
     */
    private IDownloadManagerListener _listener = null;
    /**
     * Read only through isCancelled by the stream-reading loops. Nothing here resets it, so once
     * set it stops every later stream read on this instance until setCancelled(false).
     */
    private boolean cancelled;
    /**
     * Used to find the cache folder for default file paths and to build the shared queue on first
     * use.
     */
    private Context _context = null;
    /**
     * One queue serves every download, so its dispatcher threads are started only once.
     */
    private static RequestQueue _requestQueue = null;

    public DownloadManager(Context context) {
        super();
        _context = context;
    }

    public DownloadManager(Context context, IDownloadManagerListener listener) {
        this(context);
        _listener = listener;
    }

    /**
     * Runs a generic request with Volley, using POST when post parameters are set and GET otherwise.
     */
    public void download_volley(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {
        // A missing context is only logged; execution continues past this check.
        if (_context == null) {
            Log.e("download", "no context");
        }
        Log.w("download", "downloading:" + request.getUrl());
        // With no path given, a file in the cache folder is named from the current time in
        // milliseconds, so calls made in different milliseconds get different names.
        String filePath = request.getFileRequestPath();
        if (filePath == null || filePath.isEmpty())
            filePath = new File(_context.getCacheDir(), "download_" + new Date().getTime() + ".temp").getPath();
        // A final copy is needed because filePath is reassigned above and the anonymous listener can
        // only capture effectively final locals.
        final String downloadFilePath = filePath;

        // Instantiate the RequestQueue.
        RequestQueue queue = getRequestQueue(_context);
        String url = request.getUrl().toString();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(request.getPostParameters() != null && request.getPostParameters().size() > 0 ? Request.Method.POST : Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    // Runs when Volley delivers the body as a string. It builds a
                    // DownloadResponseInfo according to the request's mode, then passes it to the
                    // callback and then the listener.
                    @Override
                    public void onResponse(String response) {
                        DownloadResponseInfo responseInfo = null;
                        // WriteTempFile: the text goes to downloadFilePath, and the response
                        // carries the path but no content. If the mode matches neither branch,
                        // responseInfo stays null and is still passed on below.
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {
                            Log.w("download", "downloading to:" + downloadFilePath);

                            // try-with-resources closes the file stream on every exit. Any
                            // exception from opening or writing becomes an error response instead
                            // of escaping into Volley's delivery.
                            try (OutputStream os = new FileOutputStream(downloadFilePath)) {
                                if (downloadStringToFile(response, os, _context)) {
                                    responseInfo = new DownloadResponseInfo(request, null, downloadFilePath);
                                } else {
                                    responseInfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                }
                            } catch (Exception e) {
                                responseInfo = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            // GetTextFileContent: the body itself is returned with no file path. A
                            // null body is reported as a "Cancelled by user" exception.
                            if (response != null) {
                                responseInfo = new DownloadResponseInfo(request, response, null);
                            } else {
                                responseInfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                            }
                        }
                        // The listener is told only when a callback is present, and always after
                        // the callback.
                        if (downloadCallback == null) {
                            Log.e("download", "downloadCallback is null!");
                        } else {
                            downloadCallback.onSuccess(responseInfo);
                            if (_listener != null)
                                _listener.onDownloadCompleted(responseInfo);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures reach only the callback; the listener's onDownloadCompleted is
                // not called for them.
                if (downloadCallback != null)
                    downloadCallback.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returning null when the map is empty means Volley builds no form body for the
                // request.
                return request.getPostParameters() != null && request.getPostParameters().size() > 0 ? request.getPostParameters() : null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty header map falls back to the default headers from the
                // superclass.
                return request.getHeaders() != null && request.getHeaders().size() > 0 ? request.getHeaders() : super.getHeaders();
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Same flow as download_volley, but FileRequest delivers the body as raw bytes, so binary
     * content is written unchanged. Text mode is answered with an error response instead of the
     * content.
     */
    public void download_volley_file(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {
        if (_context == null) {
            Log.e("download", "no context");
        }
        Log.w("download", "downloading:" + request.getUrl());
        String filePath = request.getFileRequestPath();
        if (filePath == null || filePath.isEmpty())
            filePath = new File(_context.getCacheDir(), "download_" + new Date().getTime() + ".temp").getPath();
        final String downloadFilePath = filePath;

        // Instantiate the RequestQueue.
        RequestQueue queue = getRequestQueue(_context);
        String url = request.getUrl().toString();

        // Request a byte array response from the provided URL.
        FileRequest fileRequest = new FileRequest(request.getPostParameters() != null && request.getPostParameters().size() > 0 ? Request.Method.POST : Request.Method.GET,
                url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        long responseLength = response.length;

                        DownloadResponseInfo responseInfo = null;
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {
                            Log.w("download", "downloading to:" + downloadFilePath);

                            try (OutputStream os = new FileOutputStream(downloadFilePath)) {
                                if (downloadToFile(response, os)) {
                                    responseInfo = new DownloadResponseInfo(request, null, downloadFilePath);
                                } else {
                                    responseInfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                }
                            } catch (Exception e) {
                                responseInfo = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            responseInfo = new DownloadResponseInfo(new Exception("File Download Must Have DownloadFileMode.WriteTempFile"));
                        }
                        // Unlike download_volley, a missing callback is not logged. When it is
                        // missing, the listener is skipped as well.
                        if (downloadCallback != null) {
                            downloadCallback.onSuccess(responseInfo);
                            if (_listener != null)
                                _listener.onDownloadCompleted(responseInfo);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (downloadCallback != null)
                    downloadCallback.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike download_volley, the map is returned as it is, even when it is empty or
                // null.
                return request.getPostParameters();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley copies these into the connection, so "no headers" must be an empty map.
                return request.getHeaders() != null ? request.getHeaders() : super.getHeaders();
            }
        };
        // Add the request to the RequestQueue.
        queue.add(fileRequest);
    }


    /**
     * Copies the stream in 4096-byte chunks and checks the cancel flag before writing each chunk.
     * With a known length, progress is total * 100 / fileLength: after 8192 of 20000 bytes that is
     * 819200 / 20000 = 40. It returns false on cancel, leaving the output partly written, and
     * closes only the input.
     */
    private boolean downloadToFile(InputStream is, OutputStream outputStream, long fileLength) throws Exception {

        BufferedOutputStream output = new BufferedOutputStream(outputStream);
        byte data[] = new byte[4096];
        long total = 0;
        int count;

        while ((count = is.read(data)) != -1) {
            // allow canceling
            if (isCancelled()) {
                is.close();
                return false;
            }
            // total is a long so total * 100 stays exact past about 21 MB, where an int product
            // would overflow.
            total += count;
            // publishing the progress....
            if (fileLength > 0) // only if total length is known
                publishProgress((int) (total * 100 / fileLength));
            output.write(data, 0, count);
        }

        // Pushes the buffered bytes into outputStream, which the caller owns and closes.
        output.flush();

        Log.w("downloadToFile", "download complete");

        return true;
    }

    /**
     * Writes the whole array in one call, with no cancel check or progress report. It returns true
     * whenever no exception is thrown.
     */
    private boolean downloadToFile(byte[] responseData, OutputStream outputStream) throws Exception {

        BufferedOutputStream output = new BufferedOutputStream(outputStream);

        output.write(responseData, 0, responseData.length);

        // The flush is needed because the buffered wrapper is never closed; the caller closes only
        // the underlying stream, which would drop unflushed bytes.
        output.flush();

        Log.w("downloadToFile", "download complete");

        return true;
    }

    /**
     * getBytes() encodes with the platform default charset. A failed write is logged and rethrown.
     */
    private boolean downloadStringToFile(String responseData, OutputStream outputStream, Context context) throws IOException {

        try {
            outputStream.write(responseData.getBytes());
            outputStream.flush();
            Log.w("downloadToFile", "download complete");
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            throw e;
        }

        return true;
    }


    /**
     * Synchronized so two threads making the first request cannot each create a queue. The
     * application context keeps the static queue from holding on to an Activity.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (_requestQueue == null)
            _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return _requestQueue;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void publishProgress(int progress) {
        if (_listener != null)
            _listener.onDownloadProgress(progress);
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * dropped: "a\nb" becomes "ab". Returns null when cancelled mid-read.
     */
    private String getResponseFileText(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // allow canceling
            if (isCancelled()) {
                is.close();
                return null;
            }
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only affects reads that check isCancelled; requests already in the Volley queue still
     * deliver their callbacks.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
