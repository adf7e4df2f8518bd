/*
 * Holds the settings for one download: URL, optional post parameters and headers, output mode, and
 * an optional file path, id and type. Every constructor chains to the three-argument one, so URL,
 * parameters and mode are always set, and each other constructor adds one more group of fields.
 * Only the headers can be changed after construction. postParametersToString turns the parameters
 * into a URL-encoded form string.
 */
package com.bradavan.net;

import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequestInfo {

    /**
     * Chooses what DownloadManager does with the response: write it to a file or return the text.
     */
    public enum DownloadFileMode {
        WriteTempFile,          // Download to temp file
        GetTextFileContent,     // Download Text
    }

    private URL url;
    /**
     * A non-empty map makes DownloadManager send POST; a null or empty one means GET.
     */
    private HashMap<String, String> postParameters;
    private DownloadFileMode downloadMode;
    private String fileRequestId;
    /**
     * When null or empty, DownloadManager writes to a timestamped file in the cache folder.
     */
    private String fileRequestPath;
    private String fileRequestType;
    private HashMap<String, String> headers;

    public DownloadFileMode getDownloadMode() {
        return downloadMode;
    }

    public String getFileRequestId() {
        return fileRequestId;
    }

    public String getFileRequestType() {
        return fileRequestType;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> value) {
        headers = value;
    }

    public String getFileRequestPath() {
        return fileRequestPath;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode) {
        this.url = url;
        this.postParameters = postParameters;
        this.downloadMode = downloadMode;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestId, String fileRequestType) {
        this(url, postParameters, downloadMode);
        this.fileRequestId = fileRequestId;
        this.fileRequestType = fileRequestType;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestPath) {
        this(url, postParameters, downloadMode);
        this.fileRequestPath = fileRequestPath;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> headers, HashMap<String, String> postParameters, DownloadFileMode downloadMode) {
        this(url, postParameters, downloadMode);
        this.headers = headers;
    }

    public URL getUrl() {
        return url;
    }

    public HashMap<String, String> getPostParameters() {
        return postParameters;
    }

    /**
     * Builds key=value pairs with each side URL-encoded as UTF-8 and an '&' after every pair, the
     * last included: {a=1, b="x y"} gives "a=1&b=x+y&", in HashMap order. Returns null when there
     * are no parameters, and an empty string if encoding throws.
     */
    public String postParametersToString() {
        String postText = null;
        if (postParameters != null && !postParameters.isEmpty()) {
            postText = "";
            StringBuilder result;
            try {
                result = new StringBuilder();
                for (Map.Entry<String, String> pair : postParameters.entrySet()) {
                    result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                    result.append('=');
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    result.append('&');
                }
                postText = new String(result.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e("download", "Error encoding post parameters: " + e.getMessage());
            }
        }
        return postText;
    }

}
