package com.bradavan.ar.rendering;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link RecognitionManager} that also serves the renderer: the scenes of the found markers and
 * the files of their media, and the renderer's events for the fragment that created it.
 */
public class RenderingManager extends RecognitionManager implements IRenderingDataProviderListener {

    public enum ArEventType {
        Click
    }

    /**
     * The creating fragment when it is an {@link IRenderingListener}, otherwise null.
     */
    private IRenderingListener _renderingListener = null;

    /**
     * Scenes by "markerId_patternCode", the form the renderer's ids take.
     */
    private Map<String, SceneInfo> _sceneInfos = new ConcurrentHashMap<String, SceneInfo>();

    /**
     * The scene last handed to the renderer, which the media it asks for next belong to.
     */
    private String _currentSceneMarkerId = null;
    private SceneInfo _currentSceneInfo = null;

    public RenderingManager(Context context, Fragment fragment, AssetManager assetManager) {
        super(context, fragment, assetManager);
        if (fragment instanceof IRenderingListener)
            _renderingListener = (IRenderingListener) fragment;
        // With the licence refused the base closed the activity and made no data provider; nothing
        // is registered with the renderer then.
        if (_dataProvider == null)
            return;
        _dataProvider = new RenderingDataProvider(context, null, this, getDeviceId(context));
        RenderingNativeWrapper.SetRenderingManager(this);
        RenderingNativeWrapper.SetPointerToMainActivity((Activity) context);
    }

    public void setFreeRAM(long freeRam) {
        RenderingNativeWrapper.SetFreeRAM(freeRam);
    }

    /**
     * Returns null when no scene has come for the marker and pattern code.
     */
    public SceneInfo GetSceneInfo(String target, int patternCode) {
        String key = target + "_" + patternCode;
        SceneInfo sceneInfo = _sceneInfos.get(key);
        if (sceneInfo != null) {
            _currentSceneMarkerId = key;
            _currentSceneInfo = sceneInfo;
        }
        return sceneInfo;
    }

    /**
     * The local path of the media element's file when it is present. Otherwise null, and the
     * element and its file are fetched so that a later call finds them.
     */
    public String getMediaFilePath(String mediaElementId) {
        if (MediaElement.localFileExists(_context, mediaElementId))
            return MediaElement.getLocalFilePath(_context, mediaElementId);
        ((RenderingDataProvider) _dataProvider).executeGetMediaElement(mediaElementId, _currentSceneMarkerId, _currentSceneInfo);
        return null;
    }

    public void SceneRenderReady() {
        if (_renderingListener != null)
            _renderingListener.sceneRenderReady();
    }

    public void TooMuchRAM(String sceneId) {
        if (_renderingListener != null)
            _renderingListener.tooMuchRAM(sceneId);
    }

    public void arEventHandler(String command, ArEventType eventType, String title) {
        if (_renderingListener != null)
            _renderingListener.arEventHandler(command, eventType, title);
    }

    /**
     * Once a marker's data has come, its scene is asked for, for the pattern code the engine
     * found.
     */
    @Override
    public void getMarkerCallback(Marker marker) {
        super.getMarkerCallback(marker);
        if (marker != null) {
            int patternCode = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId()).getPatternCode();
            ((RenderingDataProvider) _dataProvider).executeSceneInfoRequest(marker.getMarkerId(), patternCode, "");
        }
    }

    /**
     * A scene whose text this engine cannot read was made for a newer one: the listener is told
     * to update, and the scene is not kept. Any other scene is kept for its marker and pattern
     * code, and the renderer is told that the marker's scene can be asked for.
     */
    @Override
    public void getSceneInfoCallback(MarkerScene markerScene, JSONObject sceneJSON) {
        if (sceneJSON == null && markerScene.getSceneJSON() != null && !markerScene.getSceneJSON().isEmpty()) {
            if (_renderingListener != null)
                _renderingListener.sceneEngineToUpdate();
            return;
        }
        SceneInfo sceneInfo = new SceneInfo(markerScene, sceneJSON);
        String key = markerScene.getMarkerId() + "_" + markerScene.getPatternCode();
        _sceneInfos.put(key, sceneInfo);
        if (_renderingListener != null)
            _renderingListener.sceneInfoLoaded(sceneInfo);
        RenderingNativeWrapper.MarkerFound(key);
    }

    /**
     * Nothing to do here: the element and its file are stored, and the renderer's next ask for
     * the file finds them.
     */
    @Override
    public void getMediaElementCallback(MediaElement mediaElement) {
    }

    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
        Log.e("RenderingManager", "media " + mediaElement.getMediaId() + " not downloaded: " + errorMessage);
    }
}
