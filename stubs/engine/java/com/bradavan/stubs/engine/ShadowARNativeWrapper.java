package com.bradavan.stubs.engine;

import android.content.res.AssetManager;
import android.util.Base64;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.items.Marker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native recognition engine (libbradavan_ar), which is not rebuilt: a Robolectric
 * shadow serving every native method of ARNativeWrapper. It recognises nothing by itself; it keeps
 * the state callers read back (running flag, mode, projection matrix, the markers asked for by id,
 * the last frame), and tests play the engine's callbacks. It refuses the licence: InitRecognition
 * answers 0, and CheckLicense, whose answer its caller does not read, refuses by throwing.
 */
@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {
    private static final int CAMERA_FRAME_WIDTH = 1280;
    private static final int CAMERA_FRAME_HEIGHT = 960;
    private static final int PROCESS_WIDTH = 640;
    private static final int PROCESS_HEIGHT = 480;
    // The cloud descriptor is a tiny grey image of the frame, sent as base64 text.
    private static final int TINY_WIDTH = 32;
    private static final int TINY_HEIGHT = 24;
    private static final float NEAR = 0.1f;
    private static final float FAR = 1000f;

    static String appDataPath;
    static final Set<String> callbacks = new HashSet<String>();
    static boolean running;
    private static RecognitionManager recognitionManager;
    private static int mode = -1;
    private static String forcedMarker;
    private static final Map<String, Marker> markers = new HashMap<String, Marker>();
    private static Marker tracked;
    private static float[] trackedPose;
    private static float[] modelView;
    private static float[] projection = ARNativeWrapper.eye4x4();
    private static int cameraWidth = PROCESS_WIDTH;
    private static int cameraHeight = PROCESS_HEIGHT;
    private static ByteBuffer frame;
    private static int frameOffset;
    private static int frames;
    private static ByteBuffer serverBuffer;
    private static int[] renderedViewport;

    @Resetter
    public static void reset() {
        appDataPath = null;
        callbacks.clear();
        running = false;
        recognitionManager = null;
        mode = -1;
        forcedMarker = null;
        markers.clear();
        tracked = null;
        trackedPose = null;
        modelView = null;
        projection = ARNativeWrapper.eye4x4();
        cameraWidth = PROCESS_WIDTH;
        cameraHeight = PROCESS_HEIGHT;
        frame = null;
        frameOffset = 0;
        frames = 0;
        serverBuffer = null;
        renderedViewport = null;
    }

    // What a test reads back, and how it plays the engine.

    public static RecognitionManager recognitionManager() { return recognitionManager; }

    public static int mode() { return mode; }

    public static String forcedMarker() { return forcedMarker; }

    public static int frames() { return frames; }

    public static int[] renderedViewport() { return renderedViewport; }

    /**
     * The engine starts tracking the marker with this id at this pose, or stops tracking for null.
     */
    public static void track(String markerId, float[] pose) {
        tracked = markerId == null ? null : GetMarkerByDatabaseId(markerId);
        trackedPose = pose;
    }

    @Implementation
    protected static int InitRecognition(AssetManager assetManager, String path, int cameraFrameWidth, int cameraFrameHeight,
                                         float screenInches, int processWidth, int processHeight, int threads) {
        appDataPath = path;
        return 0;
    }

    @Implementation
    protected static boolean CheckLicense(AssetManager assetManager) {
        throw new SecurityException("licence refused");
    }

    @Implementation
    protected static int CameraFrameWidth() { return CAMERA_FRAME_WIDTH; }

    @Implementation
    protected static int CameraFrameHeight() { return CAMERA_FRAME_HEIGHT; }

    @Implementation
    protected static int ProcessWidth() { return PROCESS_WIDTH; }

    @Implementation
    protected static int ProcessHeight() { return PROCESS_HEIGHT; }

    @Implementation
    protected static void SetMarkerNotFoundCallback() { callbacks.add("MarkerNotFound"); }

    @Implementation
    protected static void SetMarkerFoundCallback() { callbacks.add("MarkerFound"); }

    @Implementation
    protected static void SetMarkerLostCallback() { callbacks.add("MarkerLost"); }

    @Implementation
    protected static void SetMarkerEngineToUpdateCallback() { callbacks.add("MarkerEngineToUpdate"); }

    @Implementation
    protected static void SetMarkerARLogoFoundCallback() { callbacks.add("MarkerARLogoFound"); }

    @Implementation
    protected static void SetDownloadMarkerCallback() { callbacks.add("DownloadMarker"); }

    @Implementation
    protected static void SetInterestPointFoundCallback() { callbacks.add("InterestPointFound"); }

    @Implementation
    protected static void SetInterestPointLostCallback() { callbacks.add("InterestPointLost"); }

    @Implementation
    protected static void SetRecognitionManager(RecognitionManager manager) { recognitionManager = manager; }

    @Implementation
    protected static ByteBuffer GetServerBuffer() {
        if (serverBuffer == null)
            serverBuffer = ByteBuffer.allocateDirect(PROCESS_WIDTH * PROCESS_HEIGHT * 2);
        return serverBuffer;
    }

    /**
     * Samples the luminance of the last frame on a TINY_WIDTH x TINY_HEIGHT grid and writes it as
     * base64 text from index 0; 0 when no frame has come yet.
     */
    @Implementation
    protected static int UpdateServerBuffer() {
        if (frame == null)
            return 0;
        byte[] tiny = new byte[TINY_WIDTH * TINY_HEIGHT];
        for (int y = 0; y < TINY_HEIGHT; y++)
            for (int x = 0; x < TINY_WIDTH; x++)
                tiny[y * TINY_WIDTH + x] = frame.get(frameOffset + (y * cameraHeight / TINY_HEIGHT) * cameraWidth + x * cameraWidth / TINY_WIDTH);
        byte[] text = Base64.encode(tiny, Base64.NO_WRAP);
        ByteBuffer buffer = GetServerBuffer();
        for (int i = 0; i < text.length; i++)
            buffer.put(i, text[i]);
        return text.length;
    }

    /**
     * The stand-in keeps no index of the markers folder, so there is nothing to resync.
     */
    @Implementation
    protected static void SyncMarkersWithFolder() {
    }

    @Implementation
    protected static void StartRecognition() { running = true; }

    @Implementation
    protected static void StopRecognition() { running = false; }

    @Implementation
    protected static boolean RecognitionRunning() { return running; }

    @Implementation
    protected static void SetRecognitionMode(int recognitionMode, boolean enabled, int notFoundInterval) { mode = recognitionMode; }

    @Implementation
    protected static void ForceMarkerSearchName(String markerId) { forcedMarker = markerId; }

    /**
     * The engine's own marker object for the id (no pattern: -1), made on the first request and kept, so what a
     * caller sets on it stays.
     */
    @Implementation
    protected static Marker GetMarkerByDatabaseId(String markerId) {
        Marker marker = markers.get(markerId);
        if (marker == null) {
            marker = new Marker(markerId, -1, 1f, 1f);
            markers.put(markerId, marker);
        }
        return marker;
    }

    @Implementation
    protected static Marker CurrentMarker() { return tracked; }

    @Implementation
    protected static boolean IsTracking() { return tracked != null; }

    @Implementation
    protected static float[] ProjectionMatrix() { return projection.clone(); }

    @Implementation
    protected static float[] ModelViewMatrix() { return modelView == null ? null : modelView.clone(); }

    @Implementation
    protected static void UpdateModelViewMatrix() { modelView = tracked == null ? null : trackedPose; }

    @Implementation
    protected static void RenderCameraGL(int viewportWidth, int viewportHeight, int angle) {
        renderedViewport = new int[] {viewportWidth, viewportHeight, angle};
    }

    @Implementation
    protected static void ForceInitCameraGL(int width, int height) {
    }

    @Implementation
    protected static void SetCameraOriginalSize(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    @Implementation
    protected static void UpdateProcessImage(ByteBuffer image, int offset, boolean hasTrackedObjects) {
        frame = image;
        frameOffset = offset;
    }

    @Implementation
    protected static int Process() {
        frames++;
        return tracked == null ? 0 : 1;
    }

    /**
     * Datasets are the files the startup copy puts in the markers_dataset folder.
     */
    @Implementation
    protected static boolean LoadGlobalDataset(String datasetName) {
        return appDataPath != null && new File(appDataPath + "markers_dataset/" + datasetName).isFile();
    }

    @Implementation
    protected static void SaveLocalMarker(String markerId, String markerDescriptor) {
        File folder = new File(appDataPath + "markers");
        folder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, markerId + ".dat"), false);
            out.write(Base64.decode(markerDescriptor, Base64.NO_WRAP));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The stand-in holds no key, so it signs nothing.
     */
    @Implementation
    protected static String CreateServerSignature(String method, String body, String date, String path) {
        return "";
    }

    /**
     * The stand-in holds no key: the 20 bytes carry the four parameters as little-endian floats,
     * followed by 4 bytes it does not read.
     */
    @Implementation
    protected static void DecryptCalibParams(byte[] data, float[] params) {
        ByteBuffer values = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++)
            params[i] = values.getFloat(i * 4);
    }

    /**
     * OpenGL perspective from the horizontal and vertical fields of view, in degrees.
     */
    @Implementation
    protected static void SetProjectionMatrixFOVs(float fovX, float fovY) {
        projection = perspective((float) (1 / Math.tan(Math.toRadians(fovX) / 2)), (float) (1 / Math.tan(Math.toRadians(fovY) / 2)), 0, 0);
    }

    /**
     * OpenGL perspective from focals and principal point in pixels of the camera frame.
     */
    @Implementation
    protected static void SetProjectionMatrixFocals(float fx, float fy, float cx, float cy) {
        projection = perspective(2 * fx / cameraWidth, 2 * fy / cameraHeight, 1 - 2 * cx / cameraWidth, 2 * cy / cameraHeight - 1);
    }

    @Implementation
    protected static void GetProjectionMatrix(float[] matrix) {
        System.arraycopy(projection, 0, matrix, 0, 16);
    }

    private static float[] perspective(float sx, float sy, float ox, float oy) {
        float[] m = new float[16];
        m[0] = sx;
        m[5] = sy;
        m[8] = ox;
        m[9] = oy;
        m[10] = -(FAR + NEAR) / (FAR - NEAR);
        m[11] = -1;
        m[14] = -2 * FAR * NEAR / (FAR - NEAR);
        return m;
    }
}
