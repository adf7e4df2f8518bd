/*
 * Lets a listener of the rendering data provider hear, besides the recognition callbacks, of a
 * marker's scene with its parsed JSON, of a media element, and of a media file download that
 * failed.
 */
package com.bradavan.ar.rendering.data;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

/**
 * Callbacks of {@link RenderingDataProvider}, on top of the recognition ones.
 */
public interface IRenderingDataProviderListener extends IRecognitionDataProviderListener {

    void getSceneInfoCallback(MarkerScene markerScene, JSONObject sceneJSON);

    void getMediaElementCallback(MediaElement mediaElement);

    void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage);
}
