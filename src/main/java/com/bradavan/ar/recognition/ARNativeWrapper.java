package com.bradavan.ar.recognition;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.items.Marker;

import java.nio.ByteBuffer;

/**
 * JNI wrapper of the bradavan_ar recognition engine. The engine calls back into the
 * {@link RecognitionManager} registered with SetRecognitionManager (localMarkerFound,
 * localMarkerNotFound, markerTrackingLost, markerEngineToUpdate, ARLogoFound, getMarkerFromCloud)
 * and into DiscoverNativeWrapper.InterestPointFound/Lost, once the matching Set...Callback ran.
 */
public class ARNativeWrapper {

    /**
     * Last projection matrix read back from the engine (4x4, column-major, as OpenGL takes it).
     */
    protected static float[] _projectionMatrix = eye4x4();

    static {
        // The shared C++ runtime is loaded first so it is present when bradavan_ar loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }

    public static float[] eye4x4() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1f;
        return m;
    }

    /**
     * Projection from the fixed fields of view of the camera, in degrees.
     */
    public static synchronized void InitProjectionMatrix(float FOV_x, float FOV_y) {
        SetProjectionMatrixFOVs(FOV_x, FOV_y);
        GetProjectionMatrix(_projectionMatrix);
    }

    /**
     * Projection from the calibrated focals and principal point of the camera, in pixels.
     */
    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix(_projectionMatrix);
    }

    /**
     * Returns a value greater than 0 when the licence found in the assets is valid.
     */
    public static native int InitRecognition(AssetManager assetManager, String appDataPath, int cameraFrameWidth, int cameraFrameHeight,
                                             float screenInches, int processWidth, int processHeight, int threads);

    public static native boolean CheckLicense(AssetManager assetManager);

    public static native int CameraFrameWidth();

    public static native int CameraFrameHeight();

    public static native int ProcessWidth();

    public static native int ProcessHeight();

    public static native void SetMarkerNotFoundCallback();

    public static native void SetMarkerFoundCallback();

    public static native void SetMarkerLostCallback();

    public static native void SetMarkerEngineToUpdateCallback();

    public static native void SetMarkerARLogoFoundCallback();

    public static native void SetDownloadMarkerCallback();

    public static native void SetInterestPointFoundCallback();

    public static native void SetInterestPointLostCallback();

    public static native void SetRecognitionManager(RecognitionManager recognitionManager);

    /**
     * The buffer the engine writes the image descriptor of the cloud search into.
     */
    public static native ByteBuffer GetServerBuffer();

    /**
     * Writes the descriptor of the current frame into the server buffer and returns its length.
     */
    public static native int UpdateServerBuffer();

    public static native void SyncMarkersWithFolder();

    public static native void StartRecognition();

    public static native void StopRecognition();

    public static native boolean RecognitionRunning();

    public static native void SetRecognitionMode(int mode, boolean enabled, int notFoundInterval);

    public static native void ForceMarkerSearchName(String markerId);

    public static native Marker GetMarkerByDatabaseId(String markerId);

    public static native Marker CurrentMarker();

    public static native boolean IsTracking();

    public static native float[] ProjectionMatrix();

    public static native float[] ModelViewMatrix();

    public static native void UpdateModelViewMatrix();

    public static native void RenderCameraGL(int viewportWidth, int viewportHeight, int angle);

    public static native void ForceInitCameraGL(int cameraWidth, int cameraHeight);

    public static native void SetCameraOriginalSize(int width, int height);

    public static native void UpdateProcessImage(ByteBuffer frame, int offset, boolean hasTrackedObjects);

    /**
     * Processes the last frame and returns the number of markers matched in it.
     */
    public static native int Process();

    public static native boolean LoadGlobalDataset(String datasetName);

    public static native void SaveLocalMarker(String markerId, String markerDescriptor);

    public static native String CreateServerSignature(String method, String body, String date, String path);

    public static native void DecryptCalibParams(byte[] data, float[] params);

    public static native void SetProjectionMatrixFOVs(float FOV_x, float FOV_y);

    public static native void SetProjectionMatrixFocals(float fx, float fy, float cx, float cy);

    public static native void GetProjectionMatrix(float[] projectionMatrix);
}
