/*
 * Renders the camera view as a GLTextureView renderer through native calls in
 * RenderingNativeWrapper. onSurfaceCreated reads the processing size and initialises camera GL and
 * rendering. onSurfaceChanged works out the camera and geo rotation angles and the full display
 * size, and hands them with the viewport size to UpdateRenderingW. onDrawFrame uses the stored
 * viewport size and Angle to draw each frame while IsActive is set, and the image processing flag
 * decides per frame whether RenderFrameW runs. onSurfaceDestroyed zeroes the stored sizes and
 * resets native rendering.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BradavanRenderer implements GLTextureView.Renderer {

    /**
     * Starts false, so onDrawFrame does nothing, not even the depth clear, until a caller sets it.
     */
    public boolean IsActive = false;

    private Context _context;
	
	private int CameraWidth;
    private int CameraHeight;
	private int ScreenWidth;
    private int ScreenHeight;
	private int ViewportWidth;
    private int ViewportHeight;
	private int Angle;
	/**
	 * Starts true and only gates RenderFrameW in onDrawFrame; the camera frame is drawn either
	 * way.
	 */
	private boolean do_image_processing = true;

    /**
     * Must be set before onSurfaceChanged runs, because that method reads the window manager and
     * resources through it.
     */
    public  void setContext (Context context) {
        _context = context;
    }

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {            
		CameraWidth = RenderingNativeWrapper.ProcessWidth();
        CameraHeight = RenderingNativeWrapper.ProcessHeight();
        RenderingNativeWrapper.ForceInitCameraGL(CameraWidth, CameraHeight);
        RenderingNativeWrapper.InitRenderingW();
	}

    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Updates only when the width differs from the stored one, so a height-only change such as
		// 1080x1920 to 1080x1700 keeps the old values; onSurfaceDestroyed zeroes the width, so the
		// next surface updates.
		if (ViewportWidth != width) {
            int angle = 0;
            int geo_angle = 0;

            //get screen width and height (not as easy as it could look)
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            //retrieve rotation from display as well to check portrait and landscape modes
            int rotation = display.getRotation();
            //pick camera and geo rotation angles from orientation and display rotation
            Configuration config = _context.getResources().getConfiguration();
            // The geo angle follows the rotation alone in both orientations (0, 90, 180 and 270
            // give 0, 270, 180 and 90). The camera angle also depends on the orientation: portrait
            // at rotation 0 gives 90, and landscape at rotation 0 gives 0.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                //in landscape mode
                switch (rotation){
                case Surface.ROTATION_0: angle=0; geo_angle=0; break;
                case Surface.ROTATION_90: angle=0; geo_angle=270; break;
                case Surface.ROTATION_180: angle=180; geo_angle=180; break;
                case Surface.ROTATION_270:angle=180; geo_angle=90; break;
                }
            } else {
                //in portrait mode
                switch (rotation){
                case Surface.ROTATION_0: angle=90; geo_angle=0; break;
                case Surface.ROTATION_90: angle=270; geo_angle=270; break;
                case Surface.ROTATION_180: angle=270; geo_angle=180; break;
                case Surface.ROTATION_270: angle=90; geo_angle=90; break;
                }
            }
            int realWidth;
            int realHeight;
            // The real size covers the whole display, including system bars. getRealMetrics exists
            // from API 17, and reflection on getRawWidth and getRawHeight is tried for API 14 to
            // 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //new pleasant way to get real metrics
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                realWidth = realMetrics.widthPixels;
                realHeight = realMetrics.heightPixels;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //reflection to get the real display dimension (including menu bars) before API 17
                try {
                    Method getRawHeight = Display.class.getMethod("getRawHeight");
                    Method getRawWidth = Display.class.getMethod("getRawWidth");

                    realWidth = (Integer) getRawWidth.invoke(display);
                    realHeight = (Integer) getRawHeight.invoke(display);
                } catch (Exception e) {
                    // Falls back to the older getWidth and getHeight, which can report less than
                    // the full display.
                    realWidth = display.getWidth();
                    realHeight = display.getHeight();
                }

            } else {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
            }
			CameraWidth = RenderingNativeWrapper.ProcessWidth();
            CameraHeight = RenderingNativeWrapper.ProcessHeight();
			ScreenWidth = realWidth;
            ScreenHeight = realHeight;
			ViewportWidth = width;
            ViewportHeight = height;
			Angle = angle;
            // geo_angle is not kept in a field, so only this call carries it to the native side.
            RenderingNativeWrapper.UpdateRenderingW(CameraWidth, CameraHeight, ScreenWidth, ScreenHeight, ViewportWidth, ViewportHeight, Angle, geo_angle);
            Log.e("Sizes", CameraWidth+"x"+CameraHeight+" "+ScreenWidth+"x"+ScreenHeight+" "+ViewportWidth+"x"+ViewportHeight+" "+Angle+"°");
		}
	}

    @Override
	public void onSurfaceDestroyed() {
		CameraWidth = 0;
        CameraHeight = 0;
		ScreenWidth = 0;
        ScreenHeight = 0;
		ViewportWidth = 0;
        ViewportHeight = 0;
		Angle = 0;	
		RenderingNativeWrapper.ResetRendering();
	}

    public void StartImageProcessing() {
        do_image_processing = true;
    }

    public void StopImageProcessing() {
        do_image_processing = false;
    }

    @Override
	public void onDrawFrame(GL10 gl) {
        if(IsActive){
    		// Clear depth buffer
    		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);	
    		// Render the live camera frame (if available)
            RenderingNativeWrapper.RenderCameraGL(ViewportWidth, ViewportHeight, Angle);
    		// Pass the latest camera frame to the processing engine
            if(do_image_processing){
                RenderingNativeWrapper.RenderFrameW();
            }
        }
	}	
}
