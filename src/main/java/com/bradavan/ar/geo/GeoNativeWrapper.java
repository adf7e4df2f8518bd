package com.bradavan.ar.geo;

/**
 * JNI wrapper of the native geo engine: it takes the sensor readings, computes the device
 * orientation and keeps the projection camera of the geo view.
 */
public class GeoNativeWrapper {

    /**
     * Starts the geo engine; called once per process.
     */
    public static native void StartGeolocation();

    /**
     * Accelerometer reading, in m/s^2 along the device axes.
     */
    public static native void SetAcceleromenter(float x, float y, float z);

    /**
     * Magnetometer reading, in uT along the device axes.
     */
    public static native void SetMagnetic(float x, float y, float z);

    /**
     * Gyroscope reading, in rad/s around the device axes.
     */
    public static native void SetGyro(float x, float y, float z);

    /**
     * Computes the device orientation from the readings given so far.
     *
     * @param timestamp the timestamp of the sensor event, in nanoseconds
     */
    public static native void ComputeOrientation(long timestamp);

    /**
     * @return true if, at the last ComputeOrientation, the back camera looks toward the ground
     */
    public static native boolean IsLookingDown();

    /**
     * Writes the rotation of the last ComputeOrientation: a row-major 4x4 matrix that takes a
     * vector from the device axes to the world axes (x east, y north, z up).
     *
     * @param rotationMatrix an array of 16 floats
     */
    public static native void GetRotationMatrix(float[] rotationMatrix);

    /**
     * Updates the projection camera of the geo view
     *
     * @param cameraWidth camera width
     * @param cameraHeight camera height
     * @param viewportWidth viewport width
     * @param viewportHeight viewport height
     * @param angle screen angle in degrees
     */
    public static native void UpdateProjectionCamera(int cameraWidth, int cameraHeight, int viewportWidth, int viewportHeight, int angle);

    static {
        // The shared C++ runtime is loaded first so it is present when bradavan_ar loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }
}
