/*
 * Opens the first back-facing camera, configures its preview and passes every preview frame to
 * ARNativeWrapper for recognition and tracking, and optionally to an
 * ExternalComputerVisionProcessor. Two direct buffers sized for a 4:2:0 YUV frame are picked
 * alternately by the frames counter. A Timer raises _checkfocus; onPreviewFrame then uses
 * continuous focus while the native side tracks, and otherwise computeAvgRowsValues watches row
 * brightness to start a centre autofocus once the scene changes and settles. onCreate must run
 * before onResume, since initCamera fills the buffer array that onCreate allocates; onPause
 * releases the camera that onResume reopens.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives preview frames itself through the Camera.PreviewCallback interface, registered in
 * initCamera with setPreviewCallbackWithBuffer.
 */
public class CameraManager implements Camera.PreviewCallback {

	/**
	 * Null while no camera is open; onResume opens it only when null and onPause releases it and
	 * sets it back to null.
	 */
	protected Camera _camera = null;
	public final static String FOCUS_MODE_CENTER = "focus-center";
	public final static String FOCUS_MODE_CENTER_W_TAP = "focus-center-with-tap-to-focus";
	/**
	 * Zoom index passed to setZoom whenever the camera reports zoom support; it is a step index,
	 * not a ratio.
	 */
	private final static int ZOOM_VALUE = 5;
	protected int _cameraID;


	protected boolean _focusAtCenterActive;
	protected boolean _tapToFocusActive;
	protected Timer _focusTimer;
	protected SurfaceTexture _surface;
	/**
	 * Two frame buffers, each width*height*3/2 bytes; for a 640x480 preview that is 460800 bytes
	 * per buffer.
	 */
	protected ByteBuffer[] _frameData = null;
	/**
	 * Mean luma of five sample rows captured at the last centre autofocus; new frames are compared
	 * against it to decide when the scene has changed.
	 */
	protected float[] _avgRowsValuesLastFocus;
	/**
	 * Row means from the previous checked frame, used to judge whether the scene has become
	 * steady.
	 */
	protected float[] _avgRowsValuesPrev;
	/**
	 * Set true by the focus timer thread and cleared only in onPreviewFrame when tracking is lost.
	 */
	protected boolean _checkfocus;
	/**
	 * Count of consecutive steady frames during focus step 1; it triggers autofocus at 8.
	 */
	protected int _nframesSteady;
	/**
	 * True between detecting a scene change and firing the centre autofocus.
	 */
	protected boolean _focusStep1;
	protected boolean _isTracking;
	/**
	 * Counts processed frames; frames % 2 picks the buffer for the current frame.
	 */
	protected int frames = 0;
	/**
	 * The constructor replaces this value with the string "null", so it holds "infinity" only
	 * until then.
	 */
	protected String saved_focus_mode = "infinity";
	protected Fragment _parent = null;

	protected ExternalComputerVisionProcessor externalProcessor = null;
	public void SetExternalProcessor(ExternalComputerVisionProcessor processor) {
		externalProcessor = processor;
	}
	public void DisableExternalProcessor() {
		externalProcessor = null;
	}

	public CameraManager(Fragment parent) {
		super();
		_camera = null;
		_surface = null;
		frames = 0;
		saved_focus_mode = "null";
		_parent = parent;
	}

	/**
	 * Returns at once when openCamera found no camera. Every parameter is applied in a single
	 * setParameters call near the end, after which the actual preview size is read back.
	 */
	protected void initCamera() throws IOException {

		if (_camera == null)
			return;

		_camera.setPreviewTexture(_surface);

		// To perform recogniton it’s important to set an adequate frame size.
		// 640x480 or 800x600 are fine since you obtain a good compromise between
		// accuracy and efficiency.
		// So set the preview frame size so that the acquired frames have a size
		// at least of 640 on one
		// of their sides

		Camera.Parameters parameters = _camera.getParameters();
		// Configure camera parameters
		List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
		// Picks the range with the highest maximum and breaks ties by the higher minimum; from
		// [15000,30000] and [30000,30000] it picks [30000,30000].
		if (supportedPreviewFpsRange.size() > 0) {
			int maxMinFPS = 0;
			int maxMaxFPS = 0;
			for (int i = 0; i < supportedPreviewFpsRange.size(); i++) {
				if (supportedPreviewFpsRange.get(i)[1] > maxMaxFPS || (supportedPreviewFpsRange.get(i)[1] == maxMaxFPS && supportedPreviewFpsRange.get(i)[0] > maxMinFPS)) {
					maxMinFPS = supportedPreviewFpsRange.get(i)[0];
					maxMaxFPS = supportedPreviewFpsRange.get(i)[1];
				}
			}
			parameters.setPreviewFpsRange(maxMinFPS, maxMaxFPS);
		}
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		try {
			// Clears any pending focus request before the focus mode is changed below.
			_camera.cancelAutoFocus();
		}
		catch (Exception e) {} // ignore any failure

		_tapToFocusActive = false;
		_focusAtCenterActive = false;

		// Both centre modes exist only in this class, so the camera gets plain auto focus and the
		// centre flags turn on the timer-driven focus logic.
		if (FOCUS_MODE_CENTER.equals(saved_focus_mode)) {
			if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			_focusAtCenterActive = true;
		}
		else if (FOCUS_MODE_CENTER_W_TAP.equals(saved_focus_mode)) {
			if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			_tapToFocusActive = true;
			_focusAtCenterActive = true;
		}
		else if (supportedFocusModes.contains(saved_focus_mode)) {
			parameters.setFocusMode(saved_focus_mode);
		}
		else if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		else if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(false);
		}

		if (parameters.isAutoWhiteBalanceLockSupported()) {
			parameters.setAutoWhiteBalanceLock(false);
		}

		List<String> colorEffects = parameters.getSupportedColorEffects();
		if(colorEffects != null) {
			for (int i = 0; i < colorEffects.size(); i++) {
				if(Camera.Parameters.EFFECT_NONE.equals(colorEffects.get(i))) {
					parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
				}
			}
		}

		List<String> antibandingModes = parameters.getSupportedAntibanding();
		if(antibandingModes != null) {
			for (int i = 0; i < antibandingModes.size(); i++) {
				if(Camera.Parameters.ANTIBANDING_OFF.equals(antibandingModes.get(i))) {
					parameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
				}
			}
		}

		// Cancels a running focus timer for non-centre modes and restarts it for the centre modes,
		// so the timer matches the flags set above.
		if( !_focusAtCenterActive ) {
			if( _focusTimer != null ) {
				_focusTimer.cancel();
			}
		}
		else {  // periodically request a focus check
			createFocusTimer();
		}


		float ideal_aspect = 4.f/3.f;
		float cur_aspect_diff;
		// Starts large so the first size in range always counts as an improvement.
		float min_aspect_diff = 9999.f;
		int best_w = 640;
		int best_h = 480;
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		if (previewSizes.size() > 0) {
			for (int i = 0; i < previewSizes.size(); i++) {
				Log.e("BradavanSDK", "w=" + previewSizes.get(i).width + " h="+previewSizes.get(i).height);
				int c_w = previewSizes.get(i).width;
				int c_h = previewSizes.get(i).height;
				float ar = (float)c_w / (float)c_h;
				cur_aspect_diff = Math.abs(ideal_aspect - ar);
				// Keeps the size whose aspect ratio is closest to 4:3 with a width from 640 up to
				// ARNativeWrapper.CameraFrameWidth(); the strict comparison keeps the first of
				// equal candidates. With 1280x720 (difference 0.56) and 800x600 (difference 0),
				// 800x600 wins if it is within the width limit. If no size qualifies, 640x480 is
				// requested.
				if(cur_aspect_diff < min_aspect_diff) {
					if(c_w >= 640 && c_w <= ARNativeWrapper.CameraFrameWidth()) {
						min_aspect_diff = cur_aspect_diff;
						best_w = c_w;
						best_h = c_h;
				   }
				}
			}
		}

		parameters.setPreviewSize(best_w, best_h);
		Log.e("BradavanSDK", "Requested resolution:" + best_w + " x " + best_h);

		List<String> sceneModes = parameters.getSupportedSceneModes();
		if(sceneModes != null) {
			for (int i = 0; i < sceneModes.size(); i++) {
				if(Camera.Parameters.SCENE_MODE_AUTO.equals(sceneModes.get(i))) {
					parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				}
			}
		}

		List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
		if(whiteBalanceModes != null) {
			for (int i = 0; i < whiteBalanceModes.size(); i++) {
				if(Camera.Parameters.WHITE_BALANCE_AUTO.equals(whiteBalanceModes.get(i))) {
					parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				}
			}
		}

		if(parameters.isZoomSupported()) {
			parameters.getMaxZoom();
			parameters.setZoom(ZOOM_VALUE);
		}


		// Extra tuning for one device name returned by getDeviceName; it overrides the FPS range
		// chosen above and sets vendor-specific keys.
		String deviceName = getDeviceName();
		if (deviceName.equals("HUAWEI BG2-U01")) {

			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(false);
			}

			parameters.setPreviewFpsRange(5000, 30000);

			parameters.setExposureCompensation(parameters.getMaxExposureCompensation());

			// Set brightness
			parameters.set("brightness", 100);

			// Set ISO
			parameters.set("iso-mode", 1600);

			// Set contrast
			parameters.set("contrast", 100);

			// Set saturation level
			parameters.set("saturation", 200);



		}

		_camera.setParameters(parameters);

		// Reads the parameters back so the buffers and the native size use what the camera
		// accepted, not what was requested.
		parameters  = _camera.getParameters();
		int width = parameters.getPreviewSize().width;
		int height = parameters.getPreviewSize().height;
		parameters.getPreviewFormat();

		// The size is one luma plane plus half as many bytes of chroma, which is the size of a
		// 4:2:0 frame.
		_frameData[0] = ByteBuffer.allocateDirect(width * height * 3 / 2);
		_frameData[1] = ByteBuffer.allocateDirect(width * height * 3 / 2);
		ARNativeWrapper.SetCameraOriginalSize(width,height);

		// fixed vertical and horizontal field of view
		float vfov = 48f;
		float hfov = 60f;
		// The projection uses these fixed angles and does not depend on the chosen preview size.
		ARNativeWrapper.InitProjectionMatrix(hfov, vfov);

		// Both arrays are queued so one can fill while the other is being processed.
		_camera.addCallbackBuffer(_frameData[0].array());
		_camera.addCallbackBuffer(_frameData[1].array());
		_camera.setPreviewCallbackWithBuffer(this);

		//Start the camera
		_camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters  = camera.getParameters();
		int width = parameters.getPreviewSize().width;
		int height = parameters.getPreviewSize().height;
		parameters.getPreviewFormat();

		// Uses the counter to pick the buffer, not the data argument.
		ARNativeWrapper.UpdateProcessImage(_frameData[frames % 2], _frameData[frames % 2].arrayOffset(), true);

		int match = ARNativeWrapper.Process();

		if(isRecognitionRunning() && externalProcessor != null) {

			externalProcessor.ProcessImage(_frameData[frames % 2], _frameData[frames % 2].arrayOffset(), true, getCurrentCameraOrientation(), camera);
		}

		// A positive result from Process counts as a match, and only then is the model-view matrix
		// refreshed.
		if(isRecognitionRunning() && match > 0) {
			ARNativeWrapper.UpdateModelViewMatrix();
		}

		// Without re-queuing, the camera runs out of buffers and stops delivering frames.
		_camera.addCallbackBuffer(data);

		++frames;

		// The non-short-circuit OR evaluates both flags; either one is enough to enter the focus
		// logic.
		if(_checkfocus | _focusStep1) {

			if(ARNativeWrapper.IsTracking()) {
				// On the first frame of tracking, the focus step is dropped and continuous video
				// focus takes over while tracking lasts.
				if (!_isTracking) {
					// if isTracking for the first time begin focusstep

					_nframesSteady = 0;
					_focusStep1 = false;
					_isTracking = true;
					try {
						_camera.cancelAutoFocus();
					} catch (Exception e) {
					} // ignore any failure

					parameters = _camera.getParameters();
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					_camera.setParameters(parameters);
				}
			}
			else {
				// When tracking is lost, auto focus returns and _checkfocus waits for the next
				// timer tick.
				if (_isTracking) {

					parameters = _camera.getParameters();
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					_camera.setParameters(parameters);
					_isTracking = false;
					_checkfocus = false;
				}
				computeAvgRowsValues();
			}
		}

	}

	/**
	 * Samples five luma rows at 30%, 40%, 50%, 60% and 70% of the processing height, summing the
	 * middle three fifths of each row. The average gap from the last-focus values starts step 1
	 * when it exceeds 10; in step 1, 8 steady frames, each within 3 of the previous one on
	 * average, trigger the centre focus.
	 */
	protected void computeAvgRowsValues() {

		int w = ARNativeWrapper.ProcessWidth();
		int h = ARNativeWrapper.ProcessHeight();


		float avgdiff = 0;
		float diffprevcur;
		float[] vals = new float[5];
		for (int r = 0; r < _avgRowsValuesLastFocus.length; r++) {
			vals[r] = 0;
			for (int c = w / 5; c < w * 4.0 / 5.0; c++) {
				// Because frames was already incremented in onPreviewFrame, (frames + 1) % 2 is
				// the buffer of the frame just processed. The mask turns the signed byte into a 0
				// to 255 luma value.
				vals[r] += _frameData[(frames + 1) % 2].get((int) (w * (h * 0.3 + h * 0.1 * r) + c)) & 0xff;
			}
			// Divides by the full width although only three fifths of the columns are summed, so
			// the values are scaled down consistently for every row.
			vals[r] /= w;
			avgdiff += Math.abs(vals[r] - _avgRowsValuesLastFocus[r]);
		}
		avgdiff /= _avgRowsValuesLastFocus.length;

		if (_focusStep1) {
			diffprevcur = 0;
			for (int i = 0; i < _avgRowsValuesPrev.length; i++) {
				diffprevcur += Math.abs(vals[i] - _avgRowsValuesPrev[i]);
			}

			if (diffprevcur / _avgRowsValuesLastFocus.length < 3) {
				_nframesSteady++;

				if (_nframesSteady >= 8) {
					try {
						_camera.cancelAutoFocus();
					} catch (Exception e) {
					} // ignore any failure

					// Create focus area
					int left = -150;
					int top = -150;
					int width = 300;
					int height = 300;
					Rect focusRect = new Rect(left, top, left + width, top + height);
					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(focusRect, 1000));

					// Configure camera
					Camera.Parameters parameters = _camera.getParameters();
					parameters.setFocusAreas(focusAreas);
					try {
						_camera.setParameters(parameters);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					try {
						_camera.autoFocus(null);
					} catch (Exception e) {
					} // ignore any failure
					_focusStep1 = false;
					// The values at focus time become the baseline for detecting the next scene
					// change.
					for (int i = 0; i < _avgRowsValuesLastFocus.length; i++) {
						_avgRowsValuesLastFocus[i] = vals[i];
					}
					_nframesSteady = 0;
				}
			} else {
				// An unsteady frame lowers the count by one instead of resetting it, with zero as
				// the floor; a count of 5 becomes 4.
				_nframesSteady = Math.max(_nframesSteady - 1, 0);
			}
		} else {
			// check whether to start the AutoFocus
			if (!_focusStep1 && avgdiff > 10) {
				_focusStep1 = true;
			}
		}

		// Always stored, so the steadiness check compares consecutive checked frames.
		for (int k = 0; k < _avgRowsValuesLastFocus.length; k++) {
			_avgRowsValuesPrev[k] = vals[k];
		}

		return;

	}

	/**
	 * Allocates the buffer slots and the texture that initCamera attaches as the preview target,
	 * and resets the focus state.
	 */
	public void onCreate() {
		_frameData = new ByteBuffer[2];
		_surface = new SurfaceTexture(0);
		_avgRowsValuesLastFocus = new float[5];
		_avgRowsValuesPrev = new float[5];
		_checkfocus = false;
		_nframesSteady = 0;
		_focusStep1 = false;
		_isTracking = false;

		if(_focusAtCenterActive) {
			createFocusTimer();
		}
	}

	/**
	 * Sets _checkfocus every 500 ms, starting after 500 ms, on the Timer's own thread. A timer
	 * made earlier is cancelled first.
	 */
	protected void createFocusTimer() {
		if( _focusTimer != null ) {
			_focusTimer.cancel();
		}
		_focusTimer = new Timer();
		_focusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				_checkfocus = true;
			}
		}, 500, 500);
	}

	/**
	 * Limits x to [min, max]; for example, clamp(850, -1000, 700) gives 700.
	 */
	private int clamp(int x, int min, int max) {
		if(x > max) {
			return max;
		} else if (x < min) {
			return min;
		}
		return x;
	}

	/**
	 * Converts a touch point in screen pixels into a 300-unit square in the camera's -1000..1000
	 * area space, swapping or mirroring axes by the sensor's rotation relative to the screen. With
	 * relative rotation 0 and a 1080-pixel width, x=540 gives 1000-1000-150 = -150, and x=1080
	 * gives 850, which is clamped to 700 so the square stays inside 1000.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		int areaSize = 300;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) _parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);

			int rotation = display.getRotation();

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(_cameraID, info);

			int screenorient;
			switch (rotation) {
				case Surface.ROTATION_0:
					screenorient = 0;
					break;
				case Surface.ROTATION_90:
					screenorient = 90;
					break;
				case Surface.ROTATION_180:
					screenorient = 180;
					break;
				default:
					screenorient = 270;
					break;
			}

			// relativeRotation is the sensor's rotation relative to the screen, and it picks how touch
			// axes map to sensor axes.
			int relativeRotation = (info.orientation + 360 - screenorient) % 360;
			int left = 0;
			int top = 0;
			switch (relativeRotation) {
				case 0:
					left = clamp((int) x * 2000 / dm.widthPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					top = clamp((int) y * 2000 / dm.heightPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					break;
				case 90:
					left = clamp((int) y * 2000 / dm.heightPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					top = clamp((int) (dm.widthPixels - x) * 2000 / dm.widthPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					break;
				case 180:
					left = clamp((int) (dm.widthPixels - x) * 2000 / dm.widthPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					top = clamp((int) (dm.heightPixels - y) * 2000 / dm.heightPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					break;
				default:
					left = clamp((int) (dm.heightPixels - y) * 2000 / dm.heightPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
					top = clamp((int) x * 2000 / dm.widthPixels - 1000 - areaSize / 2, -1000, 1000 - areaSize);
			}
			RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * Sends a focus request only on the release of a touch, only in tap-to-focus mode and only
	 * while nothing is tracked; it returns true for every event.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		if (_tapToFocusActive && ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) && !_isTracking) {

			try {
				_camera.cancelAutoFocus();
			} catch (Exception e) {
			}
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
			focusAreas.add(new Camera.Area(focusRect, 1000));

			// Configure camera
			Camera.Parameters parameters = _camera.getParameters();

			parameters.setFocusAreas(focusAreas);


			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			_camera.setParameters(parameters);

			try {
				_camera.autoFocus(null);
			} catch (Exception e) {
			} // ignore any failure
		}

		return true;
	}

	/**
	 * Records the index of the first back-facing camera for later orientation queries; with none
	 * it returns null and initCamera does nothing.
	 */
	protected Camera openCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				_cameraID = i;
				return Camera.open(i);
			}
		}
		return null;
	}

	public void onResume() {
		// Open a new camera connection if needed
		if (_camera == null) {
			_camera = openCamera();
			try {
				initCamera();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// New arrays reset the brightness history, so focus detection starts fresh after a resume.
		_avgRowsValuesLastFocus = new float[5];
		_avgRowsValuesPrev = new float[5];
		_checkfocus = false;
		_nframesSteady = 0;
		_focusStep1 = false;
		_isTracking = false;


	}

	/**
	 * Releases the preview texture that onCreate made; onCreate must run again before the camera
	 * is reinitialised.
	 */
	public void onDestroy() {
		_frameData = null;
		_surface.release();
		_surface = null;
	}

	public void onPause() {
		// The focus timer stops with the camera; initCamera starts it again on resume.
		if( _focusTimer != null ) {
			_focusTimer.cancel();
		}
		// On pause, release the camera
		if (_camera != null) {
			_camera.stopPreview();
			// Detaches the callback before release so no frame reaches this object after the
			// camera is gone.
			_camera.setPreviewCallbackWithBuffer(null);
			_camera.release();
			_camera = null;
		}
	}

	/**
	 * Returns true, so both recognition-gated steps in onPreviewFrame run on every frame unless a
	 * subclass overrides this method.
	 */
	public boolean isRecognitionRunning() {
		return true;
	}

	public int getZoomValue() {
		return ZOOM_VALUE;
	}

	/**
	 * Returns true only when it switched the torch on; it returns false when there is no camera,
	 * no torch support, or the torch is already on.
	 */
	public boolean enableTorch() {
		if(_camera != null) {
			Camera.Parameters p = _camera.getParameters();
			List<String> supportedFlashModes = p.getSupportedFlashModes();
			if(supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				String currentFlashMode = p.getFlashMode();
				if (!Camera.Parameters.FLASH_MODE_TORCH.equals(currentFlashMode)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					_camera.setParameters(p);
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Returns true only when it changed the flash mode to off; the torch-support check is the same
	 * as in enableTorch.
	 */
	public boolean disableTorch() {
		if(_camera != null) {
			Camera.Parameters p = _camera.getParameters();
			List<String> supportedFlashModes = p.getSupportedFlashModes();
			if(supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				String currentFlashMode = p.getFlashMode();
				if (!Camera.Parameters.FLASH_MODE_OFF.equals(currentFlashMode)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					_camera.setParameters(p);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The mode is stored for the next initCamera; with no open camera, it is only stored.
	 */
	public void setFocusMode(String mode) {
		// Clearing both flags first means a mode that is unknown or unsupported leaves centre
		// focus off and cancels the timer.
		_tapToFocusActive = false;
		_focusAtCenterActive = false;
		if(_camera == null) {
			saved_focus_mode = mode;
		}
		else {
			saved_focus_mode = mode;
			boolean restart = false;
			Camera.Parameters parameters = _camera.getParameters();
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();

			// The string "null", which the constructor stores, is handled here like the centre
			// mode.
			if( ("null".equals(mode) || FOCUS_MODE_CENTER.equals(mode)) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				_focusAtCenterActive = true;
				if(!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					restart = true;
				}
			}
			else if(FOCUS_MODE_CENTER_W_TAP.equals(mode) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				_tapToFocusActive = true;
				_focusAtCenterActive = true;
				if(!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					restart = true;
				}
			}
			else if(Camera.Parameters.FOCUS_MODE_MACRO.equals(mode) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
				if(!Camera.Parameters.FOCUS_MODE_MACRO.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					restart = true;
				}
			}
			else if(Camera.Parameters.FOCUS_MODE_INFINITY.equals(mode) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
				if(!Camera.Parameters.FOCUS_MODE_INFINITY.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
					restart = true;
				}
			}
			else if(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(mode) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				if(!Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					restart = true;
				}
			}
			else if(Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				if(!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					restart = true;
				}
			}

			if( !_focusAtCenterActive ) {
				if( _focusTimer != null ) {
					_focusTimer.cancel();
				}
			}
			else {  // periodically request a focus check
				createFocusTimer();
			}

			// The preview is restarted only when the camera's focus mode actually changes, with
			// setParameters applied while the preview is stopped.
			if(restart) {
				_camera.stopPreview();
				_camera.setParameters(parameters);
				_camera.startPreview();
			}


		}
	}

	/**
	 * Returns an empty string when no camera is open, otherwise the camera's current focus mode.
	 */
	public String getFocusMode() {
		if(_camera == null) {
			return "";
		}
		else {
			Camera.Parameters parameters = _camera.getParameters();
			return parameters.getFocusMode();
		}
	}

	public int getCameraOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(_cameraID, info);
		return info.orientation;
	}

	/**
	 * Combines the sensor orientation with the display rotation. For a back camera at 90 with the
	 * display at 90 it gives (90-90+360)%360 = 0; for a front camera at 270 with the display at 0
	 * it gives 270, mirrored to (360-270)%360 = 90.
	 */
	public int getCurrentCameraOrientation() {

		Camera.CameraInfo info =
				new Camera.CameraInfo();
		Camera.getCameraInfo(_cameraID, info);
		int rotation = _parent.getActivity().getWindowManager().getDefaultDisplay()
				.getRotation();


		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		default: degrees = 0;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * When the model already begins with the manufacturer, only the model is returned, so the name
	 * is not doubled; otherwise the capitalised manufacturer comes first and the model follows
	 * unchanged.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Upper-cases the first letter after each whitespace, skipping non-letters, so "4k tv" becomes
	 * "4K Tv"; an empty or null string is returned as is.
	 */
	private static String capitalize(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		char[] arr = str.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}
}
