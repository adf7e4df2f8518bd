/*
 * Looks up marker scene data and media elements, trying a local store first and the cloud service
 * when a connection exists, and reports results to the listener given at construction. Scene
 * lookups run through SceneInfoRequest; media lookups run through GetMediaElement, which hands off
 * to DownloadMediaElement when the file must be fetched. The inner classes share the outer
 * provider's context, services, listener and two running flags. Those flags are set when work
 * starts and cleared when a path finishes, so callers can poll whether a lookup is still in
 * progress.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RenderingDataProvider extends RecognitionDataProvider {

    /**
     * Set by the SceneInfoRequest constructor and cleared when that request ends.
     * executeSceneInfoRequest does not check it, so overlapping scene requests can run.
     */
    boolean _getSceneInfoRequestRunning = false;
    public boolean isGetSceneInfoRequestRunning(){
        return _getSceneInfoRequestRunning;
    }

    /**
     * The inner classes cast the inherited service fields to CloudRenderingService and
     * LocalRenderingService, so those casts depend on the assignments made here.
     */
    public RenderingDataProvider(Context context,
                         CloudRecognitionInfo authInfo,
                         IRenderingDataProviderListener renderingDataProviderListener, String deviceId) {
        _context = context;
        _dataProviderListener = renderingDataProviderListener;
        _cloudRecognitionService = new CloudRenderingService(authInfo, deviceId, _context);
        _localRecognitionService = new LocalRenderingService(context);

        _cachedMarker = null;

    }

    /**
     * Runs synchronously up to the cloud call. Any result reaches the caller only through
     * getSceneInfoCallback on the listener.
     */
    public void executeSceneInfoRequest(String markerId, int patternCode, String sceneId){
        new SceneInfoRequest(markerId, patternCode, sceneId).execute();
    }

    /**
     * Passes itself to the cloud service as the callback, so the cloud answer comes back to its
     * onRensponse with the same marker, pattern and scene ids.
     */
    private class SceneInfoRequest implements IDownloadCallback{
        private String markerId;
        private int patternCode;
        private String sceneId;

        SceneInfoRequest(String markerId, int patternCode, String sceneId){
            // The flag turns true at construction, before execute runs.
            _getSceneInfoRequestRunning = true;
            this.markerId = markerId;
            this.sceneId = sceneId;
            this.patternCode = patternCode;
        }

        public void execute(){
            // Local scenes are read first whatever the connection state, so they can answer
            // directly or serve as the offline fallback.
            List<MarkerScene> markerScenes = ((LocalRenderingService) _localRecognitionService).getMarkerScenes(markerId, patternCode, sceneId);
            if (_dataProviderListener.isConnectionAvailable(_context)){
                // Online, only the first scene is considered. If it is not obsolete, it is
                // answered from the cache and no network call is made.
                if (markerScenes != null && markerScenes.size() > 0 && markerScenes.get(0).isObsolete() == false ) {
                    ((IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(markerScenes.get(0), sceneJSONFromMarkerScenes(markerScenes.get(0)));
                    _getSceneInfoRequestRunning = false;
                } else {
                    try {
                        ((CloudRenderingService)_cloudRecognitionService).getMarkerScenes(markerId, patternCode, sceneId, this);
                    }catch(Exception ee){
                        // Only synchronous failures land here. The flag is cleared, but the
                        // listener is not told.
                        Log.e("getSceneInfoRequest","error: "+ee.getMessage());
                        _getSceneInfoRequestRunning = false;
                    }
                }
            }else{
                // Offline, the first cached scene is returned even when obsolete. With no cached
                // scenes there is no callback at all.
                if (markerScenes != null && markerScenes.size() > 0) {
                    ((IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(markerScenes.get(0), sceneJSONFromMarkerScenes(markerScenes.get(0)));
                }
                _getSceneInfoRequestRunning = false;
            }
        }

        @Override
        public void onRensponse(CloudResponse response) {
            List<MarkerScene> markerScenes = null;
            if (response.isSuccess()) {
                // On success the cloud list replaces the local scenes for this marker before the
                // listener is notified.
                markerScenes = (List<MarkerScene>) response.getDataObject();
                ((LocalRenderingService) _localRecognitionService).saveMarkerScenes(markerScenes, markerId);
            } else {
                Log.e("SceneInfoRequest", "response error: " + response.getErrorMessage());
            }
            // A failed or empty response leaves an empty list, which skips the callback and only
            // clears the flag.
            if (markerScenes == null)
                markerScenes = new ArrayList<MarkerScene>();
            if (markerScenes != null && markerScenes.size() > 0) {
                ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(markerScenes.get(0), sceneJSONFromMarkerScenes(markerScenes.get(0)));
            }
            _getSceneInfoRequestRunning = false;
        }
    }

    /**
     * Returns null for a null scene, a null or empty string, or text that fails to parse. For
     * example, "{}" gives an empty object. Listeners may therefore receive a scene with a null
     * JSON.
     */
    public static JSONObject sceneJSONFromMarkerScenes(MarkerScene markerScene){
        JSONObject sceneJSON = null;
        if (markerScene != null) {
            String sceneJSONString = markerScene.getSceneJSON();
            if (sceneJSONString != null && !sceneJSONString.isEmpty()) {
                try {
                    sceneJSON = new JSONObject(sceneJSONString);
                } catch (Exception e) {
                    Log.e("findMarkerCallback", "Imposslbile parsare il sceneJSON");
                }
            }
        }
        return sceneJSON;
    }

    /**
     * Lets only one media lookup run at a time. A call made while one is running returns without
     * any callback.
     */
    private boolean _executeGetMediaElementRequestRunning = false;

    public void executeGetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo){
        if (_executeGetMediaElementRequestRunning) return;
        _executeGetMediaElementRequestRunning = true;
        new GetMediaElement(mediaId, sceneMarkerId, sceneInfo).execute();
    }

    private class GetMediaElement implements IDownloadCallback{

        private String _mediaId;
        private String _sceneMarkerId;
        private SceneInfo _sceneInfo;
        /**
         * Carries the download decision from execute. onRensponse recomputes it in every branch,
         * so only the cloud answer decides whether a download starts.
         */
        private boolean downloadMediaFile = false;

        GetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo){
            _mediaId = mediaId;
            _sceneMarkerId = sceneMarkerId;
            _sceneInfo = sceneInfo;
        }

        public void execute(){
            // Makes sure the media folder under the app data path exists before any lookup or
            // download writes into it.
            String path = RenderingManager.getAppDataPath(_context) + "media/";
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }

            MediaElement localMedia = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);
            if(_dataProviderListener.isConnectionAvailable(_context)){
                // A missing record or missing file marks the file for download. The check below
                // clears that mark when a file named by the media id already exists. For example,
                // if the record exists but its own path is missing and the id-named file is
                // present, the mark ends up false.
                if (localMedia == null || !localMedia.localFileExists(_context))
                    downloadMediaFile = true;
                if(MediaElement.localFileExists(_context, _mediaId)) {
                    downloadMediaFile = false;
                }
                // The cloud is asked when there is no record, its file is missing, there is no
                // scene info, or the scene is obsolete. Otherwise the cached record is returned as is.
                if(localMedia == null || downloadMediaFile || _sceneInfo == null || _sceneInfo.isObsolete()) {
                    ((CloudRenderingService) _cloudRecognitionService).getMediaElement(_mediaId, this);
                }else{
                    ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(localMedia);
                    _executeGetMediaElementRequestRunning = false;
                }
            }else{
                //se il file esiste ma manca il record locale, lo creo
                if (new File(RenderingManager.getAppDataPath(_context) + "media/" + _mediaId).exists() && localMedia == null )
                {
                    // Offline, a media file with no record gets a placeholder record: empty
                    // strings and the current time for both dates. The listener may still get null
                    // when neither a file nor a record exists.
                    localMedia = new MediaElement(_mediaId, "", "", new Date(), new Date());
                    ((LocalRenderingService) _localRecognitionService).saveMediaElement(localMedia, false);
                }
                ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(localMedia);
                _executeGetMediaElementRequestRunning = false;
            }
        }

        @Override
        public void onRensponse(CloudResponse responseInfo) {
            // The local record is read again here rather than reused from execute.
            MediaElement localMedia = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);
            if (responseInfo.isSuccess()) {
                MediaElement cloudMedia = (MediaElement)responseInfo.getDataObject();
                if (cloudMedia != null) {
                    // Same hash with the file present means the stored file is current, so no
                    // download is needed; any other answer downloads it.
                    downloadMediaFile = !(localMedia != null && localMedia.getFileHash().equals(cloudMedia.getFileHash()) && localMedia.localFileExists(_context));
                    ((LocalRenderingService) _localRecognitionService).saveMediaElement(cloudMedia, localMedia != null);
                    localMedia = cloudMedia;
                } else {
                    // A successful answer with no element means the media no longer exists, so any
                    // local record is deleted and null is reported.
                    if (localMedia != null)
                        ((LocalRenderingService) _localRecognitionService).deleteMediaElement(localMedia.getMediaId());
                    localMedia = null;
                    downloadMediaFile = false;
                }
            }else{
                // A failed response reports the current local record, which may be stale or null.
                downloadMediaFile = false;
            }
            // The flag stays set while a download runs. DownloadMediaElement clears it.
            if (downloadMediaFile == true && localMedia != null) {
                new DownloadMediaElement(localMedia).execute();
            } else
            {
                ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(localMedia);
                _executeGetMediaElementRequestRunning = false;
            }
        }

    }

    /**
     * Downloads the file for a media element to its local path. It then reports either the element
     * or a download error.
     */
    private class DownloadMediaElement implements IDownloadManagerCallback{

        MediaElement _localMedia;
        public DownloadMediaElement(MediaElement localMedia){
            _localMedia = localMedia;
        }

        public void execute(){
            URL fileUrl;
            try {
                // A malformed URL reports a download error. It does not call
                // getMediaElementCallback.
                fileUrl = new URL(_localMedia.getFileUrl());
            } catch(Exception ee) {
                Log.w("downloadMediaFile","url error: "+_localMedia.getFileUrl() +" error:"+ ee.getMessage());
                ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, ee.getMessage());
                _localMedia = null;
                _executeGetMediaElementRequestRunning = false;
                return;
            }
            DownloadManager downloader = new DownloadManager(_context);
            // The file is written through a temporary file to the element's local path.
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(fileUrl, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, _localMedia.getLocalFilePath(_context));
            // Only URLs containing "gettype=download" get request headers from
            // CloudRenderingService, built for a GET with an empty body.
            if (fileUrl.toString().contains("gettype=download")) {
                requestInfo.setHeaders(CloudRenderingService.getRequestHeaders(fileUrl, "GET", ""));
            }

            try {
                downloader.download_volley_file(requestInfo, this);
            }catch (Exception ee) {
                Log.w("downloadMediaFile","download error:"+ ee.getMessage());
                // Removes any partial file so a later lookup does not treat it as present.
                File file_element = new File(_localMedia.getLocalFilePath(_context));
                if (file_element.exists()) {
                    file_element.delete();
                }
                ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, ee.getMessage());
                _executeGetMediaElementRequestRunning = false;
            }
        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo){
            if (responseInfo != null) {
                // A reported failure deletes the partial file and sends the error.
                // getMediaElementCallback below still runs afterwards. A null responseInfo is
                // treated as success.
                if(responseInfo.isSuccess() == false) {
                    File file_element = new File(_localMedia.getLocalFilePath(_context));
                    if (file_element.exists()) {
                        file_element.delete();
                    }
                    ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, responseInfo.getInnerException().getMessage());
                }
            }
            ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(_localMedia);
            _executeGetMediaElementRequestRunning = false;
        }

        @Override
        public void onError(Exception ex){
            Log.w("downloadMediaFile","download error:"+ ex.getMessage());
            // The partial file is deleted and only the error callback fires. Unlike onSuccess, the
            // element is not reported.
            File file_element = new File(_localMedia.getLocalFilePath(_context));
            if (file_element.exists()) {
                file_element.delete();
            }
            ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, ex.getMessage());
            _executeGetMediaElementRequestRunning = false;
        }

        /**
         * Progress updates are ignored.
         */
        @Override
        public void onProgress(int progress) {
        }

    }

}
