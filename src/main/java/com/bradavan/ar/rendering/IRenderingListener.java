package com.bradavan.ar.rendering;

import com.bradavan.ar.rendering.data.SceneInfo;

/**
 * Receives the scene and renderer events of a {@link RenderingManager}. The fragment that creates
 * the manager hears them when it implements this interface.
 */
public interface IRenderingListener {

    void arEventHandler(String command, RenderingManager.ArEventType eventType, String title);

    void sceneEngineToUpdate();

    void sceneInfoLoaded(SceneInfo sceneInfo);

    void sceneRenderReady();

    void tooMuchRAM(String sceneId);
}
