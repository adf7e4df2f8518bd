package com.bradavan.ar.rendering;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view the scene is drawn in: a {@link GLTextureView} running a {@link BradavanRenderer}. It
 * passes touches to the native renderer and tells its {@link IRenderStateListener} when the camera
 * can be drawn.
 */
public class BradavanTextureView extends GLTextureView {

    private BradavanRenderer _renderer;
    private IRenderStateListener _renderStateListener;

    public BradavanTextureView(Context context, IRenderStateListener renderStateListener) {
        super(context);
        _renderStateListener = renderStateListener;
        _renderer = new BradavanRenderer();
        _renderer.setContext(context);
        setEGLContextClientVersion(RenderingNativeWrapper.GetOpenGlEsVersionNative());
        setRenderer(_renderer);
    }

    /**
     * The renderer draws from the surface's first frame on.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _renderer.IsActive = true;
        super.onSurfaceTextureAvailable(surface, width, height);
        if (_renderStateListener != null)
            _renderStateListener.onCameraRenderReady();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        _renderer.IsActive = false;
        return super.onSurfaceTextureDestroyed(surface);
    }

    /**
     * Hands the touch to the native renderer as a command with the touch point; true when the
     * renderer answers with something, that is, the touch met the scene.
     */
    public boolean onTouch(View v, MotionEvent event) {
        String command;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: command = "down"; break;
            case MotionEvent.ACTION_MOVE: command = "move"; break;
            case MotionEvent.ACTION_UP: command = "up"; break;
            default: return false;
        }
        String answer = RenderingNativeWrapper.ProcessTouchEvent(command, new float[]{event.getX(), event.getY()});
        return answer != null && !answer.isEmpty();
    }

    /**
     * A rotation resizes the view, and the renderer takes the new angles with the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void StartImageProcessing() {
        _renderer.StartImageProcessing();
    }

    public void StopImageProcessing() {
        _renderer.StopImageProcessing();
    }
}
