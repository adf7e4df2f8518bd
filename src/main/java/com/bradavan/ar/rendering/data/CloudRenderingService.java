package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to provide access to PikkarAR cloud-based rendering data (markers and scene data).
 * Important: all functionalities provided are "asynchronous" and should NOT be used in the main Activity thread!
 */
public class CloudRenderingService extends CloudRecognitionService {

    /**
     * Constructor, initializes a instance of the service to access cloud data.
     * @param authInfo an instance of {@link CloudRecognitionInfo} containing the credentials to authenticate the application in surfing the cloud
     * @param deviceId the device id
     * @param context the app context
     */
    public CloudRenderingService(CloudRecognitionInfo authInfo, String deviceId, Context context) {
        super(authInfo, deviceId, context);
    }

    /**
     * Gets {@link MarkerScene}s from the Cloud. This call is done on a separate thread and the callback is executed in the context of that thread.
     * Be careful to eventually use a non-blocking method to update main activity thread!
     * @param markerId if specified (not ""), only scenes for the marker with this id are returned, otherwise all available scenes are returned
     * @param patternCode the pattern code of the scenes, sent together with markerId (-1 is sent as 0)
     * @param sceneId if specified (not ""), only scenes with that id are returned
     * @param downloadCallback a function that will be executed at the end of the server response callback. Generated {@link CloudResponse} is accessible from its data property
     */
    public void getMarkerScenes(String markerId, int patternCode, String sceneId, IDownloadCallback downloadCallback){
        Log.e("CloudRenderingService", "getMarkerScenes("+markerId+","+patternCode+","+sceneId+")");
        // The cloud receives 0 where callers pass -1, and getMarkerScenesFromJSONArray turns a
        // received 0 back into -1. Both conversions must stay paired.
        if(patternCode == -1)
            patternCode = 0;
        URL targetURL = null;
        // Null slots are dropped by IgnoreNullValues, so the query keeps the order mfId, sceneId,
        // pCode. For example, markerId "m1", patternCode -1 and sceneId "" give
        // "/ar/scenes/?mfId=m1&pCode=0".
        String[] params = new String[3];
        // Only the empty string means "no marker filter". pCode is sent only together with mfId.
        if(!"".equals(markerId)) {
            params[0] = "mfId=" + markerId;
            if(patternCode != -1)
                params[2] = "pCode=" + Integer.toString(patternCode);
        }
        if(!"".equals(sceneId)){
            params[1] = "sceneId=" + sceneId;
        }
        // If the URL cannot be built or the call cannot be started, the error is only logged and
        // downloadCallback is never invoked.
        try {
            targetURL = new URL(_authInfo.getWebApiUrl() + "/ar/scenes/?"+ StringJoiner.join("&", params, StringJoiner.StringJoinOption.IgnoreNullValues));
            callWsApi(
                    _context,
                    targetURL,
                    null,
                    new GetMarkerScenesCallback(downloadCallback, markerId));
        }catch(Exception e1){
            Log.e("CloudRenderingService", "getMarkerScenes exception:"+e1.getMessage());
        }
    }

    /**
     * Runs on the download thread. On success the raw JSONObject data is replaced by a List of
     * MarkerScene. Any parse error becomes a failed CloudResponse carrying the exception message,
     * so nothing is thrown to the caller.
     */
    protected CloudResponse processGetMarkerScenesResponse(DownloadResponseInfo downloadResponse, String markerId){
        CloudResponse response = null;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess()) {
                JSONObject respData = ((JSONObject) response.getDataObject());
                JSONArray data = respData.getJSONArray("data");
                // markerId is passed so that an empty "data" array still yields a not-found
                // placeholder scene for that marker.
                List<MarkerScene> scenes = getMarkerScenesFromJSONArray(data, markerId);
                response.setDataObject(scenes);
            }
        }catch(Exception ee){
            response = new CloudResponse(false, ee.getMessage(), null);
        }
        return response;
    }

    @Override
    public Marker getMarkerFromJSON(JSONObject data) throws Exception {
        // Wraps the base marker in the rendering Marker. Scenes are attached only when
        // "markerScenes" is present and not JSON null; otherwise they are left unset.
        com.bradavan.ar.rendering.data.models.Marker marker = new com.bradavan.ar.rendering.data.models.Marker(super.getMarkerFromJSON(data));
        if(data.has("markerScenes") && !data.isNull("markerScenes")){
            marker.setMarkerScenes(getMarkerScenesFromJSONArray(data.getJSONArray("markerScenes"), marker.getMarkerId()));
        }
        return marker;
    }

    /**
     * The returned list is never empty. An empty array yields one placeholder scene with
     * patternCode -1, sceneId "", null sceneJSON and cache disabled. This lets a "no scenes"
     * answer be cached like any other.
     */
    private static List<MarkerScene> getMarkerScenesFromJSONArray(JSONArray data, String markerId) throws Exception {
        List<MarkerScene> markerScenes = new ArrayList<MarkerScene>(1);
        if(data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsMarkerScene = data.getJSONObject(i);
                int pcode = jsMarkerScene.getInt("patternCode");
                // 0 from the server means no pattern and is stored locally as -1, which mirrors
                // the mapping in getMarkerScenes.
                if(pcode == 0) pcode = -1;
                // The download date is the moment of parsing, not a server value.
                MarkerScene markerScene = new MarkerScene(
                        jsMarkerScene.getString("markerId"),
                        pcode,
                        jsMarkerScene.getString("sceneId"),
                        jsMarkerScene.getString("sceneJSON"),
                        getDateFromWsDateString(jsMarkerScene.getString("updateDate")),
                        new Date(),
                        jsMarkerScene.getBoolean("cacheEnabled")
                );
                markerScenes.add(markerScene);
            }
        }else{
            MarkerScene ms = new MarkerScene(markerId, -1, "", null, new Date(), new Date(), false);//notFound marker
            markerScenes.add(ms);
        }
        return markerScenes;
    }

    /**
     * All methods run on the download thread, not the UI thread. markerId is kept so the response
     * can build the not-found placeholder.
     */
    protected class GetMarkerScenesCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        protected String markerId = "";
        public GetMarkerScenesCallback(IDownloadCallback downloadCallback, String markerId){
            this.callback = downloadCallback;
            this.markerId = markerId;
        }
        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if(callback != null) {
                CloudResponse cloudResponse = processGetMarkerScenesResponse(responseInfo, this.markerId);
                this.callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetMarkerScenesCallback", "callback is null!");
            }
        }

        @Override
        public void onProgress(int progress) {
            //ignore
        }

        @Override
        public void onError(Exception ex) {
            CloudResponse response = new CloudResponse(false, ex.getMessage(), null);
            callback.onRensponse(response);
        }
    }

    /**
     * Gets a {@link MediaElement} from the Cloud. This call is done on a separate thread and the callback is executed in the context of that thread.
     * Be careful to eventually use a non-blocking method to update main activity thread!
     * @param mediaId the id of the {@link MediaElement} to retrieve from the cloud
     * @param downloadCallback a function that will be executed at the end of the server response callback. Generated {@link CloudResponse} is accessible from its data property
     */
    public void getMediaElement(String mediaId, IDownloadCallback downloadCallback){
        Log.e("CloudRenderingService", "getMediaElement("+mediaId+")");
        try {
            URL targetURL = new URL(_authInfo.getWebApiUrl() + "/ar/media/" + mediaId);
            callWsApi(
                    _context,
                    targetURL,
                    null,
                    new GetMediaElementCallback(downloadCallback));
        }catch(Exception ee){
            Log.e("CloudRenderingService", "getMediaElement exception:"+ee.getMessage());
        }
    }

    /**
     * optString turns missing fields into empty strings instead of failing. Both dates are set to
     * the time of parsing.
     */
    protected CloudResponse processGetMediaElementResponse(DownloadResponseInfo downloadResponse){
        CloudResponse response = null;
        try {
            response = processWsApiResponse(downloadResponse);
            if (response.isSuccess()) {
                JSONObject respData = (JSONObject) response.getDataObject();
                JSONObject jsData = respData.getJSONObject("data");
                MediaElement media = new MediaElement(
                        jsData.optString("id"),
                        jsData.optString("fileUrl"),
                        jsData.optString("fileHash"),
                        new Date(),
                        new Date()
                );
                response.setDataObject(media);
            }
        }catch(Exception e){
            response = new CloudResponse(false, e.getMessage(), null);
        }
        return response;
    }

    protected class GetMediaElementCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetMediaElementCallback(IDownloadCallback downloadCallback){
            this.callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if(callback != null){
                CloudResponse cloudResponse = processGetMediaElementResponse(responseInfo);
                callback.onRensponse(cloudResponse);
            }
            else{
                Log.e("GetMediaElementCallback", "callback is null!");
            }
        }

        @Override
        public void onProgress(int progress) {
            //do nothing
        }

        @Override
        public void onError(Exception ex) {
            CloudResponse response = new CloudResponse(false,ex.getMessage(), null);
            callback.onRensponse(response);
        }
    }
}
