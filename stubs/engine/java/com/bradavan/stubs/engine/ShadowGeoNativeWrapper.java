package com.bradavan.stubs.engine;

import android.hardware.SensorManager;

import com.bradavan.ar.geo.GeoNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

/**
 * Stand-in for the native geo engine behind GeoNativeWrapper (libbradavan_ar), as a Robolectric
 * shadow; the real engine is not rebuilt. It keeps the readings and the projection camera it is
 * given, and computes the orientation from the last accelerometer and magnetometer readings with
 * Android's SensorManager.getRotationMatrix: looking down is the device's back camera pointing
 * within 45 degrees of the ground.
 */
@Implements(GeoNativeWrapper.class)
public class ShadowGeoNativeWrapper {

    public static boolean started;
    public static final float[] accelerometer = new float[3];
    public static final float[] magnetic = new float[3];
    public static final float[] gyro = new float[3];
    /** Timestamp of the last ComputeOrientation, 0 before any. */
    public static long orientationTimestamp;
    /** cameraWidth, cameraHeight, viewportWidth, viewportHeight, angle */
    public static final int[] projectionCamera = new int[5];

    private static final float[] rotation = new float[16];
    private static boolean lookingDown;

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        started = false;
        orientationTimestamp = 0;
        lookingDown = false;
        Arrays.fill(accelerometer, 0);
        Arrays.fill(magnetic, 0);
        Arrays.fill(gyro, 0);
        Arrays.fill(projectionCamera, 0);
        Arrays.fill(rotation, 0);
        rotation[0] = rotation[5] = rotation[10] = rotation[15] = 1;
    }

    @Implementation
    protected static void StartGeolocation() {
        started = true;
    }

    @Implementation
    protected static void SetAcceleromenter(float x, float y, float z) {
        set(accelerometer, x, y, z);
    }

    @Implementation
    protected static void SetMagnetic(float x, float y, float z) {
        set(magnetic, x, y, z);
    }

    @Implementation
    protected static void SetGyro(float x, float y, float z) {
        set(gyro, x, y, z);
    }

    @Implementation
    protected static void ComputeOrientation(long timestamp) {
        orientationTimestamp = timestamp;
        // Leaves the last orientation when the readings give none (free fall, no field).
        if (SensorManager.getRotationMatrix(rotation, null, accelerometer, magnetic))
            // rotation[10]: how far the device's z axis points up; up means the back camera looks down.
            lookingDown = rotation[10] > Math.cos(Math.PI / 4);
    }

    @Implementation
    protected static boolean IsLookingDown() {
        return lookingDown;
    }

    @Implementation
    protected static void GetRotationMatrix(float[] rotationMatrix) {
        System.arraycopy(rotation, 0, rotationMatrix, 0, 16);
    }

    @Implementation
    protected static void UpdateProjectionCamera(int cameraWidth, int cameraHeight, int viewportWidth, int viewportHeight, int angle) {
        projectionCamera[0] = cameraWidth;
        projectionCamera[1] = cameraHeight;
        projectionCamera[2] = viewportWidth;
        projectionCamera[3] = viewportHeight;
        projectionCamera[4] = angle;
    }

    private static void set(float[] values, float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }
}
