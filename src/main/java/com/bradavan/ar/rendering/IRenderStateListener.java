/*
 * One no-argument callback; both fragments implement it empty and pass themselves to
 * RenderingManager.
 */
package com.bradavan.ar.rendering;

public interface IRenderStateListener{

    void onCameraRenderReady();
}
