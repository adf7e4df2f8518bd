/*
 * Builds signed requests to a recognition web API for finding, fetching and syncing markers,
 * reading camera calibration data and fetching deep-model descriptions, and turns the JSON replies
 * into result objects. Each public request method assembles form fields and a URL from the stored
 * CloudRecognitionInfo, then hands them to callWsApi, which picks GET or POST, attaches Date,
 * User-Agent and signature headers and starts an asynchronous download. A per-request inner
 * callback receives the download result, runs the matching process method, which first unwraps the
 * shared result envelope through processWsApiResponse, and forwards a CloudResponse to the
 * caller's IDownloadCallback. Download errors are turned into failed CloudResponses as well.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRecognitionService
{
    /**
     * Supplies the base web API URL and the database names; it is read anew on every request, so a
     * value set through SetCloudRecognitionInfo applies from the next call on.
     */
    protected CloudRecognitionInfo _authInfo;
    /**
     * Sent as the deviceId field on each marker request; calibration and deep-model requests carry
     * no fields at all.
     */
    protected String _deviceId;
    /**
     * Handed to the new DownloadManager that callWsApi creates for each request.
     */
    protected Context _context=null;
    /**
     * Sent as the contextType field next to deviceId on the marker requests.
     */
    private static final String ANDROID_CONTEXT_REQUEST="3";
    /**
     * Layout of the Date header; getRequestHeaders formats it with Locale.US in the GMT zone so
     * day and month names and the hour do not depend on device settings.
     */
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    public CloudRecognitionService(CloudRecognitionInfo authInfo, String deviceId, Context context) {
        _authInfo = authInfo;
        _deviceId = deviceId;
        _context = context;
    }

    public void SetCloudRecognitionInfo(CloudRecognitionInfo authInfo){
        _authInfo = authInfo;
    }

    /**
     * Posts a descriptor with the comma-joined database codes to the findsimilar query; the reply
     * arrives through FindSimilarMarkerCallback. An exception while building the URL or starting
     * the request is only logged, and downloadCallback is then never invoked.
     */
    public void findSimilarMarker(String descriptor, IDownloadCallback downloadCallback){
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("descriptor", descriptor);
        postData.put("dbCode", StringJoiner.join(",", _authInfo.getDatabaseNames()));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);
        URL url;
        try {
            // The bare query key, with no value, is what tells this call apart from find and sync
            // on the same markers path.
            url = new URL(_authInfo.getWebApiUrl() +
                    "/ar/reco/markers/?findsimilar");
            callWsApi(_context, url, postData, new FindSimilarMarkerCallback(downloadCallback));
        } catch (Exception ee) {
            Log.e("CloudRecognitionService", "findSimilarMarker exception:" + ee.getMessage());
        }
    }

    /**
     * Replaces the envelope JSON in a successful response with a String[] of marker ids read from
     * its data array: data ["a","b"] becomes {"a","b"}. A missing data array or any parse error
     * yields a failed response carrying the exception message.
     */
    protected CloudResponse processSimilarMarkerResponse(DownloadResponseInfo downloadResponse){
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess()) {
                JSONObject jsResults = (JSONObject) response.getDataObject();
                JSONArray data = jsResults.getJSONArray("data");
                String[] markersId = new String[data.length()];
                for (int i = 0; i < data.length(); i++) {
                    markersId[i] = data.getString(i);
                }
                response.setDataObject(markersId);
            }
        } catch (Exception ee) {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Same fields as findSimilarMarker but sent with the find query, and the reply is parsed into
     * a single Marker rather than a list of ids.
     */
    public void findMarker(String descriptor, IDownloadCallback downloadCallback){
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("descriptor", descriptor);
        postData.put("dbCode", StringJoiner.join(",", _authInfo.getDatabaseNames()));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);
        URL url;
        try {
            url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?find");
            callWsApi(_context, url, postData, new FindMarkerCallback(downloadCallback));
        } catch (Exception ee) {
            Log.e("CloudRecognitionService", "findMarker exception:"+ee.getMessage());
        }
    }

    /**
     * Yields a response holding a Marker, or a failed response on any parse error;
     * FindMarkerCallback forwards the null of the not-found case unchanged, so receivers must
     * accept a null response.
     */
    protected CloudResponse processFindMarkerResponse(DownloadResponseInfo downloadResponse){
        CloudResponse response= null;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess()) {
                JSONObject jsResults = (JSONObject) response.getDataObject();
                // no marker found: no response is handed back
                if(jsResults.isNull("data"))
                    return null;
                JSONObject data = jsResults.getJSONObject("data");
                Marker marker = getMarkerFromJSON(data);
                response.setDataObject(marker);
            }
        } catch (Exception ee) {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Fetches one marker by id; getDescriptor selects the deviceCompleteInfo query instead of
     * deviceInfo. For markerId "42" with getDescriptor true the URL ends in
     * /ar/reco/markers/42/?deviceCompleteInfo. The id is concatenated into the path without any
     * encoding.
     */
    public void getMarker(String markerId, boolean getDescriptor, IDownloadCallback downloadCallback){
        String query;
        if(getDescriptor)
            query="deviceCompleteInfo";
        else
            query="deviceInfo";
        // These fields are always non-empty, so callWsApi sends this request as a POST.
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);
        URL url;
        try {
            url = new URL(_authInfo.getWebApiUrl() +
                    "/ar/reco/markers/"+markerId+"/?"+query);
            callWsApi(_context, url, postData, new GetMarkerCallback(downloadCallback));
        } catch (Exception ee) {
            Log.e("CloudRecognitionService", "getMarker exception:"+ee.getMessage());
        }
    }

    /**
     * Unlike processFindMarkerResponse there is no null check here: a null data value throws in
     * getJSONObject and becomes a failed response.
     */
    protected CloudResponse processGetMarkerResponse(DownloadResponseInfo downloadResponse){
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess())
            {
                JSONObject jsResults = (JSONObject) response.getDataObject();
                JSONObject data = jsResults.getJSONObject("data");
                Marker marker = getMarkerFromJSON(data);
                response.setDataObject(marker);
            }
        }
        catch (Exception ee) {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Builds a MarkerDatabase from id, code, customData and cloud; both trailing dates are set to
     * the moment of parsing, not read from the JSON.
     */
    private static MarkerDatabase getMarkerDatabaseFromJSON(JSONObject markerDatabase)throws Exception{
        return new MarkerDatabase(markerDatabase.getString("id"),markerDatabase.getString("code"),
                markerDatabase.getString("customData"),markerDatabase.getBoolean("cloud"),
                new Date(), new Date() );
    }

    /**
     * Maps a marker JSON object onto a Marker; every key except arLogoEnabled and markerDatabase
     * is required, and a missing one throws to the caller. The download date is the parse time,
     * while the update and publish dates come from the server's strings.
     */
    public Marker getMarkerFromJSON(JSONObject data)throws Exception{
        Marker marker=new Marker();
        marker.setMarkerId(data.getString("markerId"));
        marker.setMarkerDescriptor(data.getString("markerDescriptor"));
        marker.setCustomData(data.getString("markerCustomData"));
        // A JSON null read through getString arrives as the text "null", which
        // getDateFromWsDateString maps to a null Date, so publish and update dates may be null.
        Date lastUpdateDate = getDateFromWsDateString(data.getString("markerUpdateDate"));
        marker.setUpdateDate(lastUpdateDate);
        marker.setDownloadDate(new Date());
        marker.setCacheEnabled(data.getBoolean("cacheEnabled"));
        if(data.has("arLogoEnabled"))
            marker.setArLogoEnabled(data.getBoolean("arLogoEnabled"));
        else
            marker.setArLogoEnabled(false);
        marker.setPublishedFrom(getDateFromWsDateString(data.getString("publishedFrom")));
        marker.setPublishedTo(getDateFromWsDateString(data.getString("publishedTo")));
        // Both the absent and the JSON-null case skip setDatabase, leaving the marker's database
        // as the Marker constructor set it.
        if (data.has("markerDatabase") && !data.isNull("markerDatabase")) {
            JSONObject jsDatabase = data.getJSONObject("markerDatabase");
            marker.setDatabase(getMarkerDatabaseFromJSON(jsDatabase));
        }
        return marker;
    }


    /**
     * Asks the server which markers to delete, download or update, given the locally held ids with
     * their update and last-access dates and the device's marker capacity. With null or empty
     * localMarkers only maxCapacity, contextType and deviceId are sent, and the ids and date
     * fields are left out.
     */
    public void getMarkersToSync(HashMap<String,
            MarkerSyncRequestData> localMarkers, int maxMarkersCapacity,
            IDownloadCallback downloadCallback) {
        HashMap<String, String> postData = new HashMap<String, String>();
        if(localMarkers!=null && localMarkers.size()>0){
            // Uses the device's default locale and time zone, unlike the GMT-based Date header.
            SimpleDateFormat inFormat =
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<String> localMarkersIdArray =
                    new ArrayList<String>(localMarkers.size());
            ArrayList<String> localMarkersUpdateDateArray =
                    new ArrayList<String>(localMarkers.size());
            ArrayList<String> localMarkersAccessDateArray =
                    new ArrayList<String>(localMarkers.size());
            // A marker enters the three lists only when both its dates format, so they line up
            // position by position; one with a missing date is left out of the request.
            for (Map.Entry<String, MarkerSyncRequestData>
                    entry : localMarkers.entrySet())
            {
                // Both dates are formatted before any add, so a throw on the second date leaves
                // all three lists untouched.
                try {
                    String updateDate =
                            inFormat.format(entry.getValue().getUpdateDate());
                    String accessDate =
                            inFormat.format(entry.getValue().getLastAccessDate());
                    localMarkersIdArray.add(entry.getKey());
                    localMarkersUpdateDateArray.add(updateDate);
                    localMarkersAccessDateArray.add(accessDate);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }

            }
            // Arrays.toString wraps the items in brackets with ", " between them, and the
            // substring drops the brackets: ids m1 and m2 become "m1, m2". If every marker was
            // skipped, "[]" becomes an empty string.
            String localMarkersId =
                    Arrays.toString(localMarkersIdArray.toArray());
            localMarkersId = localMarkersId.substring(1,
                    localMarkersId.length() - 1);

            String localMarkersUpdateDate =
                    Arrays.toString(localMarkersUpdateDateArray.toArray());
            localMarkersUpdateDate = localMarkersUpdateDate.substring(1,
                    localMarkersUpdateDate.length() - 1);

            String localMarkersAccessDate =
                    Arrays.toString(localMarkersAccessDateArray.toArray());
            localMarkersAccessDate = localMarkersAccessDate.substring(1,
                    localMarkersAccessDate.length() - 1);

            postData.put("ids", localMarkersId);
            postData.put("updateDates", localMarkersUpdateDate);
            postData.put("lastAccessDates", localMarkersAccessDate);
        }
        // Sent whether or not any local markers were given.
        postData.put("maxCapacity", String.valueOf(maxMarkersCapacity));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);
        URL url;
        try {
            url = new URL(_authInfo.getWebApiUrl() +
                    "/ar/reco/markers/?sync");
            callWsApi(_context, url, postData, new GetMarkerToSyncCallback(downloadCallback));
        }
        catch(Exception ee){
            Log.e("CloudRecognitionService", "getMarker exception:"+
                    ee.getMessage());
        }
    }

    public CloudResponse processGetMarkerToSyncResponse(DownloadResponseInfo
                                                                downloadResponse){
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess())
            {
                JSONObject jsResults = (JSONObject)response.getDataObject();
                JSONObject data = jsResults.getJSONObject("data");

                JSONArray markersToDeleteArray = data.getJSONArray("toDelete");
                JSONArray markersToDownloadArray =
                        data.getJSONArray("toDownload");
                JSONArray markersToUpdateArray = data.getJSONArray("toUpdate");

                String[] markersToDelete = null;
                String[] markersToDownload = null;
                String[] markersToUpdate = null;

                if(markersToDeleteArray!=null && markersToDeleteArray.length()>0){
                    markersToDelete = new String[markersToDeleteArray.length()];
                    for (int i=0;i<markersToDelete.length;i++) {
                        markersToDelete[i] = markersToDeleteArray.optString(i);
                    }
                }

                if(markersToDownloadArray!=null && markersToDownloadArray.length()>0){
                    markersToDownload = new String[markersToDownloadArray.length()];
                    for (int i=0;i<markersToDownload.length;i++) {
                        markersToDownload[i] = markersToDownloadArray.optString(i);
                    }
                }

                if(markersToUpdateArray!=null && markersToUpdateArray.length()>0){
                    markersToUpdate = new String[markersToUpdateArray.length()];
                    for (int i=0;i<markersToUpdate.length;i++) {
                        markersToUpdate[i] = markersToUpdateArray.optString(i);
                    }
                }

                // The constructor takes delete, update, download in that order, which differs from
                // the order the arrays are read above.
                response.setDataObject(new MarkerSyncResponse(markersToDelete,
                        markersToUpdate, markersToDownload));
            }
        }
        catch(Exception ee){
            // The failure message has the full stack trace text appended directly after the
            // exception message.
            StringWriter sw = new StringWriter();
            ee.printStackTrace(new PrintWriter(sw));
            response = new CloudResponse(false, ee.getMessage() + sw.toString(),
                    null);
        }

        return response;
    }

    /**
     * Shared transport for every request: non-empty data means POST with those fields, null or
     * empty data means GET. The signature covers the text postParametersToString produces, or an
     * empty string when it returns null, so headers are computed after the request info is built
     * and set before download_volley starts the download. Exceptions propagate to the request
     * methods, which log them.
     */
    protected static void callWsApi(Context context, URL url, HashMap<String,
            String> data, IDownloadManagerCallback downloadCallback) throws Exception {

        String method;
        if(data!=null && data.size()>0)
            method="POST";
        else
            method="GET";
        DownloadManager downloader = new DownloadManager(context);
        DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, data,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        String requestBody = requestInfo.postParametersToString();
        if(requestBody==null)
            requestBody="";
        requestInfo.setHeaders(getRequestHeaders(url, method, requestBody));
        downloader.download_volley(requestInfo, downloadCallback);
    }

    /**
     * Unwraps the common envelope whose result object holds success, code and message. Success
     * requires result.success true and result.code 200; the response then holds the whole
     * top-level JSONObject, so callers read their payload from its data key. Success true with
     * another code, success false, and a failed download each give a failed response with a
     * message. A null downloadResponse returns null, and malformed JSON or missing keys throw to
     * the caller.
     */
    public static CloudResponse processWsApiResponse(
            DownloadResponseInfo downloadResponse) throws Exception {
        CloudResponse response=null;
        if (downloadResponse != null) {
            if (downloadResponse.isSuccess()) {
                JSONObject jsResponse = new JSONObject(
                        downloadResponse.getDownloadFileTextContent());
                JSONObject responseResult = jsResponse.getJSONObject("result");
                if(responseResult.getBoolean("success")==true){
                    if(responseResult.getInt("code")!=200){
                        response = new CloudResponse(false,
                                responseResult.getString("message"), null);
                    }
                    else{
                        response = new CloudResponse(true, null,
                                jsResponse);
                    }
                }
                else{
                    // Throws when code is missing or not an integer, before the message is read.
                    responseResult.getInt("code");
                    response = new CloudResponse(false,
                            responseResult.getString("message"), null);
                }
            } else {
                // The failure text is the message of the download's inner exception.
                response = new CloudResponse(false,
                        downloadResponse.getInnerException().getMessage(),
                        null);
            }
        }

        return response;
    }

    /**
     * Builds the Date, User-Agent and Authorization headers. One date string goes both into the
     * Date header and into the signature, together with the method, the URL-decoded body and
     * url.getFile(), the path plus query, so changing how any of these is sent changes what the
     * signature covers. If signing throws, the exception is swallowed and the request goes out
     * without Authorization.
     */
    public static synchronized HashMap<String, String> getRequestHeaders(URL url,
                                                       String requestMethod,
                                                       String requestBody) {
        HashMap<String, String> headers = new HashMap<String, String>();
        SimpleDateFormat dateFormat = new SimpleDateFormat(RFC1123_PATTERN,
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date currentDate = new Date();
        String date = dateFormat.format(currentDate.getTime());
        // If the zone prints as an offset such as "GMT+00:00", everything from the "+" on is
        // dropped, leaving text that ends in "GMT".
        int timezoneIndex = date.indexOf("+");
        if (timezoneIndex > 0) {
            date = date.substring(0, timezoneIndex);
        }
        try {
            // Decoding first makes the signature cover the plain field values rather than their
            // percent-encoded form.
            String decodedBody = URLDecoder.decode(requestBody, "UTF-8");
            headers.put("Authorization", ARNativeWrapper.CreateServerSignature(
                    requestMethod, decodedBody, date, url.getFile()));
        } catch (Exception e) {
            //empty
        }

        headers.put("Date", date);
        headers.put("User-Agent", "PkRs 1.0");
        return headers;
    }

    /**
     * Parses yyyy-MM-dd'T'HH:mm:ss in the device's default time zone; the literal text "null"
     * gives a null Date, other unparsable text throws ParseException, and a null argument throws
     * NullPointerException at equals.
     */
    protected static Date getDateFromWsDateString(String wsDate) throws Exception {
        Date date;
        if(wsDate.equals("null"))
            date=null;
        else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date= df.parse(wsDate);
        }
        return date;
    }


    /**
     * Bridges the sync download to the caller: onSuccess runs processGetMarkerToSyncResponse and
     * forwards its result, onError wraps the exception message in a failed response, and progress
     * is ignored. With a null caller callback, success is only logged and errors are dropped.
     */
    protected class GetMarkerToSyncCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback=null;

        public GetMarkerToSyncCallback(IDownloadCallback downloadCallback){
            callback=downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(callback!=null){
                CloudResponse cloudResponse = processGetMarkerToSyncResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetMarkerToSyncCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * Same bridge for getMarker, using processGetMarkerResponse so the success payload is a
     * Marker.
     */
    protected class GetMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback=null;

        public GetMarkerCallback(IDownloadCallback downloadCallback){
            callback=downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(callback!=null){
                CloudResponse cloudResponse = processGetMarkerResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetMarkerCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * Same bridge for findMarker; the forwarded response is null when the server reported no
     * marker.
     */
    protected class FindMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback=null;

        public FindMarkerCallback(IDownloadCallback downloadCallback){
            callback=downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(callback!=null){
                CloudResponse cloudResponse = processFindMarkerResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("FindMarkerCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * Same bridge for findSimilarMarker; the success payload is a String[] of marker ids.
     */
    protected class FindSimilarMarkerCallback implements
            IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public FindSimilarMarkerCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if (callback != null) {
                CloudResponse cloudResponse = processSimilarMarkerResponse
                        (responseInfo);
                callback.onRensponse(cloudResponse);
            } else {
                Log.e("CloudRecognitionService", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * Sends a GET with no fields to /ar/camera/ followed by the model name with every space
     * removed, so "Model X 2" requests /ar/camera/ModelX2. Errors while starting the request are
     * only logged.
     */
    public void getCalibrationData(String deviceModel, IDownloadCallback downloadCallback){

        URL url;
        try {
            String weburl=_authInfo.getWebApiUrl();
            String modelWithoutSpaces=deviceModel.replaceAll(" ","");

            url = new URL(weburl +
                    "/ar/camera/"+modelWithoutSpaces);
            callWsApi(_context, url, null, new
                    GetCalibrationDataCallback(downloadCallback));
        } catch (Exception ee) {
            Log.e("CloudRecognitionService", "getCalibrationData exception:"+ee.getMessage());
        }
    }

    /**
     * Same bridge for calibration data; the success payload is the whole reply JSON, passed
     * through unchanged.
     */
    protected class GetCalibrationDataCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback=null;

        public GetCalibrationDataCallback(IDownloadCallback downloadCallback){
            callback=downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(callback!=null){
                CloudResponse cloudResponse = processGetCalibrationDataResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetCalibrationCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * No payload extraction happens here: on success the data object is the full top-level
     * JSONObject, and a null downloadResponse yields null.
     */
    public CloudResponse processGetCalibrationDataResponse(DownloadResponseInfo
                                                                downloadResponse){
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponse);
        }
        catch(Exception ee){
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Sends a GET with no fields for the deep model named by code, appended to the path without
     * encoding; start-up errors are only logged.
     */
    public void getDeepModel(String code, IDownloadCallback downloadCallback){
        URL url;
        try {
            url = new URL(_authInfo.getWebApiUrl() +
                    "/api/deep/models/"+code);
            callWsApi(_context, url, null, new GetDeepModelCallback(downloadCallback));
        } catch (Exception ee) {
            Log.e("CloudRecognitionService", "getCalibrationData exception:"+ee.getMessage());
        }
    }

    /**
     * Same bridge for deep models; the success payload is a DeepModel.
     */
    protected class GetDeepModelCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback=null;

        public GetDeepModelCallback(IDownloadCallback downloadCallback){
            callback=downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(callback!=null){
                CloudResponse cloudResponse = processGetDeepModelResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetDeepModelCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {

            CloudResponse response = new CloudResponse(false, ex.getMessage(),
                    null);
            if(callback!=null) callback.onRensponse(response);
        }

        @Override
        public void onProgress(int downloadProgress) {
        }
    }

    /**
     * Replaces the envelope with a DeepModel built from its data object; a missing data object,
     * missing key or parse error becomes a failed response.
     */
    public CloudResponse processGetDeepModelResponse(DownloadResponseInfo
                                                                downloadResponse){
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess())
            {
                JSONObject jsResults = (JSONObject) response.getDataObject();
                JSONObject data = jsResults.getJSONObject("data");
                DeepModel deepmodel = getDeepModelFromJSON(data);
                response.setDataObject(deepmodel);
            }
        }
        catch (Exception ee) {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Every key read here is required, and a missing one throws. The update and download dates are
     * both set to the parse time rather than read from the JSON, and serverHash comes from the
     * hash key.
     */
    public DeepModel getDeepModelFromJSON(JSONObject data)throws Exception{
        DeepModel deepModel=new DeepModel();
        deepModel.setId(data.getInt("id"));
        deepModel.setCode(data.getString("code"));
        deepModel.setServerHash(data.getString("hash"));
        deepModel.setUpdateDate(new Date());
        deepModel.setDownloadDate(new Date());
        deepModel.setUrl(data.getString("url"));
        deepModel.setQuantized(data.getBoolean("quantized"));
        deepModel.setHeight(data.getInt("height"));
        deepModel.setWidth(data.getInt("width"));
        deepModel.setChannel(data.getInt("channel"));
        deepModel.setBatch(data.getInt("batch"));
        // ensures "listClass" is an array before storing its text form
        data.getJSONArray("listClass");
        // On an array value getString returns the array's JSON text, so listClass is stored as
        // text such as ["cat","dog"].
        deepModel.setListClass(data.getString("listClass"));

        return deepModel;
    }
}
