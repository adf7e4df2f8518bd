/*
 * Exercises the camera side of the recognition manager under Robolectric: the torch, focus modes,
 * the center-focus timer, tap to focus, and the preview-frame path into the native engine and an
 * external processor. Before each test, addCamera registers a back camera with ShadowCamera, and
 * removeCamera clears it after each test so no camera info carries into the next one. A test that
 * needs an open camera must call resume() first, because that is the only place camera is assigned
 * and the two frame buffers are replaced. Frames are fed by calling onPreviewFrame directly with
 * the arrays of those buffers.
 */
package com.bradavan.ar.recognition;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class CameraTest extends ArTest {
    /**
     * Assigned only by resume() from the manager's open camera, and null until then.
     */
    private Camera camera;

    /** A back camera with auto, macro and continuous-video focus and a torch. */
    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Registering the info at index 0 is what lets Camera.open(0) succeed here and later
        // inside the manager.
        Camera opened = Camera.open(0);
        Camera.Parameters parameters = opened.getParameters();
        shadowOf(parameters).setSupportedFocusModes("auto", "macro", "continuous-video");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        // These keys list the color effects and antibanding values the camera offers;
        // cameraWithoutColorEffectsOrAntibandingStarts removes them to check that the manager
        // still opens the camera without them.
        parameters.set("effect-values", "none");
        parameters.set("antibanding-values", "off");
        // Released at once so that the manager can open index 0 itself in resume().
        opened.release();
    }

    @After
    public void removeCamera() {
        // Without this, camera info added by one test would still be registered when the next test
        // adds index 0 again.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Opens the camera through onResume. initCamera stops at allocateDirect(..).array(), which the
     * JVM does not serve (Android's direct buffers have arrays), after it set the camera up; heap
     * buffers stand in for the two frame buffers.
     */
    private void resume() {
        try {
            manager.onResume();
        } catch (UnsupportedOperationException hostDifference) {
        }
        // Read after the catch, so it holds the camera that onResume opened before the exception.
        camera = manager._camera;
        // Each buffer holds one 640 by 480 frame at 1.5 bytes per pixel: 307200 luma bytes plus
        // 153600 chroma bytes, 460800 in all.
        for (int i = 0; i < 2; i++)
            manager._frameData[i] = ByteBuffer.wrap(new byte[640 * 480 * 3 / 2]);
    }

    private void tap() {
        // The center of the display is used; tapFocusesOnTheTouchedAreaOnlyInTapMode expects a
        // focus area centered on 0 from it.
        float x = activity.getResources().getDisplayMetrics().widthPixels / 2f;
        float y = activity.getResources().getDisplayMetrics().heightPixels / 2f;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP with no matching down event is enough for the fragment to act on the
        // tap.
        fragment.onTouch(fragment.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void torchTurnsOnAndOff() {
        // The return value reports whether the flash mode changed: false with no open camera,
        // false when the torch is already on, and false when it is already off.
        assertFalse(activity.enableTorch());
        resume();
        assertTrue(activity.enableTorch());
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertFalse(activity.enableTorch());
        assertTrue(activity.disableTorch());
        assertEquals("off", camera.getParameters().getFlashMode());
        assertFalse(activity.disableTorch());
    }

    @Test
    public void focusModeBranches() {
        // Stored without a camera, applied when it opens: a center mode is auto focus plus the loop.
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        assertEquals("", activity.getFocusMode());
        resume();
        assertEquals("auto", activity.getFocusMode());
        // CENTER_W_TAP sets both flags; a plain camera mode such as macro clears both, and CENTER
        // keeps only the center loop.
        assertTrue(manager._focusAtCenterActive);
        assertTrue(manager._tapToFocusActive);

        activity.setFocusMode("macro");
        assertEquals("macro", activity.getFocusMode());
        assertFalse(manager._focusAtCenterActive);
        assertFalse(manager._tapToFocusActive);

        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER);
        assertEquals("auto", activity.getFocusMode());
        assertTrue(manager._focusAtCenterActive);
        assertFalse(manager._tapToFocusActive);
        // The same names built elsewhere (as a host passes them), with the camera already on auto.
        activity.setFocusMode(new String(CameraManager.FOCUS_MODE_CENTER_W_TAP));
        assertTrue(manager._tapToFocusActive);
        assertTrue(manager._focusAtCenterActive);

        // Not supported: the camera keeps its mode.
        activity.setFocusMode("infinity");
        assertEquals("auto", activity.getFocusMode());
        // The rejected mode still ends the center loop: the flag is false even though the camera
        // stays on auto.
        assertFalse(manager._focusAtCenterActive);
        // A fresh String makes the check compare the mode by content, not by identity with a
        // literal.
        activity.setFocusMode(new String("continuous-video"));
        assertEquals("continuous-video", activity.getFocusMode());

        // A mode set on the open camera is the one it reopens with.
        activity.setFocusMode("macro");
        // onPause closes the camera and resume opens a new one, which must receive the stored
        // macro mode.
        manager.onPause();
        resume();
        assertEquals("macro", activity.getFocusMode());
    }

    /** One focus timer runs, only in a center mode and only while resumed. */
    @Test
    public void focusTimerFollowsModeAndPause() {
        resume();
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER);
        Timer first = manager._focusTimer;
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        // Switching between the two center modes replaces the timer, and the old one must be
        // cancelled so that only one keeps running.
        assertTrue(cancelled(first));
        Timer second = manager._focusTimer;
        manager.onPause();
        assertTrue(cancelled(second));
        resume();
        // On resume the stored center mode (CENTER_W_TAP, set before the pause) starts a new, live
        // timer.
        assertFalse(cancelled(manager._focusTimer));
        activity.setFocusMode("macro");
        assertTrue(cancelled(manager._focusTimer));
    }

    /**
     * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so a
     * throw means cancelled; on a live timer the do-nothing task just stays queued for 60 s.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void cameraWithoutColorEffectsOrAntibandingStarts() {
        Camera opened = Camera.open(0);
        // The keys are removed before the manager opens the camera, so the manager sees parameters
        // without them.
        opened.getParameters().remove("effect-values");
        opened.getParameters().remove("antibanding-values");
        opened.release();
        activity.setFocusMode("macro");
        resume();
        assertEquals("macro", activity.getFocusMode());
    }

    @Test
    public void tapFocusesOnTheTouchedAreaOnlyInTapMode() {
        resume();
        tap();
        // In the default focus mode a tap requests no autofocus.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        tap();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        List<Camera.Area> areas = camera.getParameters().getFocusAreas();
        // Camera.Area coordinates run from -1000 to 1000 with 0 at the center, so a tap at the
        // screen center gives a 300-wide square around 0.
        assertEquals(new Rect(-150, -150, 150, 150), areas.get(0).rect);

        // cancelAutoFocus resets the shadow's request flag, so the next assertion sees only what
        // the tap after it did.
        camera.cancelAutoFocus();
        manager._isTracking = true;
        tap();
        // While a marker is tracked, a tap does not request focus even in tap mode.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void framesGoToTheEngineAndTheExternalProcessor() {
        final List<Integer> processed = new ArrayList<Integer>();
        manager.SetExternalProcessor(new ExternalComputerVisionProcessor() {
            @Override
            public void ProcessImage(ByteBuffer frame, int frameSize, boolean hasTrackedObjects, int orientation, Camera c) {
                processed.add(orientation);
            }
        });
        resume();
        manager.onPreviewFrame(manager._frameData[0].array(), camera);
        // Before recognition starts, frames still reach the engine, but the external processor is
        // not called.
        assertEquals(1, ShadowARNativeWrapper.frames());
        assertTrue(processed.isEmpty());

        fragment.startRecognition(options(LOCAL, CONTINUOUS_SCAN), listener);
        float[] pose = ARNativeWrapper.eye4x4();
        // Index 12 of a column-major 4x4 matrix is the x translation, so this pose is identity
        // moved 2 along x.
        pose[12] = 2f;
        ShadowARNativeWrapper.track("m1", pose);
        byte[] data = manager._frameData[1].array();
        manager.onPreviewFrame(data, camera);
        assertEquals(2, ShadowARNativeWrapper.frames());
        assertEquals(1, processed.size());
        // The processor receives the orientation the manager reports for the camera.
        assertEquals(manager.getCurrentCameraOrientation(), (int) processed.get(0));
        assertArrayEquals(pose, RecognitionActivity.getCurrentModelViewMatrix(), 0f);
        // The frame array is handed back to the camera as a callback buffer so the camera can
        // reuse it.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(data));

        // Focus check while tracking: continuous video; once lost: back to auto.
        activity.setFocusMode("macro");
        // The flag asks for a focus check on the next frame: continuous video while a marker is
        // tracked, auto once it is lost.
        manager._checkfocus = true;
        manager.onPreviewFrame(data, camera);
        assertEquals("continuous-video", activity.getFocusMode());
        ShadowARNativeWrapper.track(null, null);
        manager.onPreviewFrame(data, camera);
        assertEquals("auto", activity.getFocusMode());

        activity.stopRecognition();
        manager.onPreviewFrame(data, camera);
        // Three processor calls in all across the four frames passed since recognition started;
        // only the count is checked.
        assertEquals(3, processed.size());
    }
}
