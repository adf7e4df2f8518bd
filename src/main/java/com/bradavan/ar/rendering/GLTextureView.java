/*
 * Runs OpenGL ES drawing for a TextureView on a thread of its own. The view listens to its own
 * SurfaceTexture: when the texture becomes available it starts a GLThread, a size change is passed
 * to that thread, and destruction stops the thread and waits for it. The thread sets up EGL on the
 * texture, loops drawing and swapping until stopped or a swap fails, then tears EGL down. The
 * renderer and client version must be set before the surface becomes available, since the thread
 * reads them.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView with its own GL thread: while the view's SurfaceTexture is available, the thread
 * holds an EGL context and window surface on it and drives the {@link Renderer}, drawing frames
 * continuously.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Called on the GL thread, with the context current.
     */
    public interface Renderer {
        /**
         * Called once, right after the context is made current and before any other callback.
         */
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        /**
         * Called before the first frame with the starting size, and again before the next frame
         * after each size change.
         */
        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Called after the loop ends, while the context is still current, before the EGL surface
         * and context are destroyed.
         */
        void onSurfaceDestroyed();

        void onDrawFrame(GL10 gl);
    }

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    private Renderer _renderer;
    /**
     * Values of 3 or more ask for an ES3-renderable config; anything lower asks for ES2.
     */
    private int _eglContextClientVersion = 2;
    private GLThread _glThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        _eglContextClientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        _renderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _glThread = new GLThread(surface, width, height);
        _glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Null before the texture is available or after it is destroyed; the size is then dropped.
        if (_glThread != null)
            _glThread.setSize(width, height);
    }

    /**
     * Waits for the GL thread to tell the renderer and let go of the surface.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture, which happens only after the
        // join shows the GL thread is done with it.
        if (_glThread != null) {
            _glThread.finish();
            _glThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture _surfaceTexture;
        private int _width;
        private int _height;
        /**
         * Starts true so the first frame is preceded by onSurfaceChanged with the constructor's
         * size.
         */
        private boolean _sizeChanged = true;
        private boolean _done = false;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLThread");
            _surfaceTexture = surfaceTexture;
            _width = width;
            _height = height;
        }

        /**
         * Calls between frames collapse: 1080x1920 then 1920x1080 gives one onSurfaceChanged with
         * 1920x1080.
         */
        synchronized void setSize(int width, int height) {
            _width = width;
            _height = height;
            _sizeChanged = true;
        }

        void finish() {
            synchronized (this) {
                _done = true;
            }
            try {
                // The loop checks the flag only at its top, so the frame in progress finishes
                // before join returns.
                join();
            } catch (InterruptedException e) {
                // If interrupted, it keeps the interrupt flag and returns without waiting for the
                // thread.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (!egl.eglInitialize(display, new int[2]))
                throw new RuntimeException("eglInitialize failed: " + egl.eglGetError());
            int[] configAttributes = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, _eglContextClientVersion >= 3 ? EGL_OPENGL_ES3_BIT : EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            if (!egl.eglChooseConfig(display, configAttributes, configs, 1, configCount) || configCount[0] == 0)
                throw new RuntimeException("eglChooseConfig failed: " + egl.eglGetError());
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, _eglContextClientVersion, EGL10.EGL_NONE});
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, _surfaceTexture, null);
            // Any setup failure throws on the GL thread and ends it before the renderer is called.
            if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context))
                throw new RuntimeException("EGL setup failed: " + egl.eglGetError());
            GL10 gl = (GL10) context.getGL();

            _renderer.onSurfaceCreated(gl, config);
            while (true) {
                boolean sizeChanged;
                int width;
                int height;
                // The shared fields are copied under the lock so that the renderer runs without
                // holding it and setSize and finish are never blocked by a frame.
                synchronized (this) {
                    if (_done)
                        break;
                    sizeChanged = _sizeChanged;
                    _sizeChanged = false;
                    width = _width;
                    height = _height;
                }
                if (sizeChanged)
                    _renderer.onSurfaceChanged(gl, width, height);
                _renderer.onDrawFrame(gl);
                // A lost surface ends the drawing; the view's destroy call still ends the thread.
                if (!egl.eglSwapBuffers(display, surface))
                    break;
            }
            _renderer.onSurfaceDestroyed();
            // The surface and context are unbound before they are destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
        }
    }
}
