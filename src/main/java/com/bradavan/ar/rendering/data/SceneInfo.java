package com.bradavan.ar.rendering.data;

import com.bradavan.ar.rendering.data.models.MarkerScene;

import org.json.JSONObject;

/**
 * The scene the renderer gets for a marker: the scene text of a {@link MarkerScene} and the
 * fields its parsed JSON carries. A scene without JSON (the "no scene" placeholder) has empty
 * content, which the renderer is never given.
 */
public class SceneInfo {
    private String _sceneId;
    private String _sceneScriptContent;
    private int _recognitionLinkedContentId;
    private String _recognitionLinkedContentTable;
    private boolean _recognitionOnly;
    private boolean _obsolete;

    public SceneInfo(MarkerScene markerScene, JSONObject sceneJSON) {
        _sceneId = markerScene.getSceneId();
        _sceneScriptContent = sceneJSON != null ? markerScene.getSceneJSON() : "";
        _obsolete = markerScene.isObsolete();
        if (sceneJSON != null) {
            _recognitionLinkedContentId = sceneJSON.optInt("recognitionLinkedContentId");
            _recognitionLinkedContentTable = sceneJSON.optString("recognitionLinkedContentTable");
            _recognitionOnly = sceneJSON.optBoolean("recognitionOnly");
        } else {
            _recognitionLinkedContentTable = "";
        }
    }

    public String getSceneId() {
        return _sceneId;
    }

    public String getSceneScriptContent() {
        return _sceneScriptContent;
    }

    public int getRecognitionLinkedContentId() {
        return _recognitionLinkedContentId;
    }

    public String getRecognitionLinkedContentTable() {
        return _recognitionLinkedContentTable;
    }

    public boolean isRecognitionOnly() {
        return _recognitionOnly;
    }

    public boolean isObsolete() {
        return _obsolete;
    }
}
