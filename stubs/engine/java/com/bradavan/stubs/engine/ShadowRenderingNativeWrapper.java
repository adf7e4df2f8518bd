package com.bradavan.stubs.engine;

import com.bradavan.ar.rendering.RenderingNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native renderer (libbradavan_rendering), which is not rebuilt: a Robolectric
 * shadow serving every native method of RenderingNativeWrapper. It draws nothing; it keeps what
 * callers hand it and read back (scenes, 3D objects, video statuses, texture ids, the last frame),
 * and tests play the renderer's callbacks into RenderingNativeWrapper.
 */
@Implements(RenderingNativeWrapper.class)
public class ShadowRenderingNativeWrapper {
    /** OpenGL ES version the renderer asks its context for. */
    private static final int GL_ES_VERSION = 2;

    public static long freeRam;
    public static int clearRamCount;
    /** SetupRendering's screen rotation, app folder and asset manager. */
    public static Object[] setup;
    public static float[] initProjection;
    public static float[] projection;
    /** UpdateRendering's camera, screen and viewport sizes and angle. */
    public static int[] rendering;
    public static int rendering2Count;
    public static int resetCount;
    /** Scene added per marker id: scene id, content, linked content id and table, recognition only. */
    public static final Map<String, Object[]> scenes = new HashMap<String, Object[]>();
    /** Markers the renderer was told about, in order. */
    public static final List<String> markersFound = new ArrayList<String>();
    /** 3D objects by id: file path and scene owner. */
    public static final Map<String, String[]> objects = new HashMap<String, String[]>();
    public static final Map<String, byte[]> videoStatus = new HashMap<String, byte[]>();
    private static final Map<String, Integer> textures = new HashMap<String, Integer>();
    /** x min, x max, y min, y max of the loaded scene; a test loads a scene by setting it. */
    public static float[] sceneExtent = new float[4];
    public static int frames;
    /** The last RenderFrame: tracking, marker id, width, height, model-view matrix. */
    public static Object[] lastFrame;
    public static String lastTouch;
    public static float[] lastTouchParameters;

    @Resetter
    public static void reset() {
        freeRam = 0;
        clearRamCount = 0;
        setup = null;
        initProjection = null;
        projection = null;
        rendering = null;
        rendering2Count = 0;
        resetCount = 0;
        scenes.clear();
        markersFound.clear();
        objects.clear();
        videoStatus.clear();
        textures.clear();
        sceneExtent = new float[4];
        frames = 0;
        lastFrame = null;
        lastTouch = null;
        lastTouchParameters = null;
    }

    @Implementation
    protected static void ClearRAM() { clearRamCount++; }

    @Implementation
    protected static void SetFreeRAM(long ram) { freeRam = ram; }

    @Implementation
    protected static void AddSceneInfo(String id, String sceneId, String content, int linkedContentId, String linkedContentTable, boolean isRecognitionOnly) {
        scenes.put(id, new Object[]{sceneId, content, linkedContentId, linkedContentTable, isRecognitionOnly});
    }

    @Implementation
    protected static void SetupRendering(int screenRotation, String appDir, long assetManager) {
        setup = new Object[]{screenRotation, appDir, assetManager};
    }

    @Implementation
    protected static void InitRendering(float[] projectionMatrix) { initProjection = projectionMatrix.clone(); }

    @Implementation
    protected static void UpdateRendering(int cameraWidth, int cameraHeight, int screenWidth, int screenHeight,
                                          int viewportWidth, int viewportHeight, int angle) {
        rendering = new int[]{cameraWidth, cameraHeight, screenWidth, screenHeight, viewportWidth, viewportHeight, angle};
    }

    @Implementation
    protected static void UpdateRendering2() { rendering2Count++; }

    @Implementation
    protected static void UpdateProjectionMatrix(float[] projectionMatrix) { projection = projectionMatrix.clone(); }

    @Implementation
    protected static void ResetRendering() { resetCount++; }

    @Implementation
    protected static void RenderFrame(boolean tracking, String markerId, float videoW, float videoH, float[] mv) {
        frames++;
        lastFrame = new Object[]{tracking, markerId, videoW, videoH, mv.clone()};
    }

    @Implementation
    protected static void MarkerFound(String marker) { markersFound.add(marker); }

    @Implementation
    protected static void Create3DObject(String id, String path, String sceneOwner) {
        objects.put(id, new String[]{path, sceneOwner});
    }

    /**
     * The stand-in holds no geometry, so no touch meets the scene: the answer is empty.
     */
    @Implementation
    protected static String ProcessTouchEvent(String command, float[] parameters) {
        lastTouch = command;
        lastTouchParameters = parameters.clone();
        return "";
    }

    /**
     * "true" when the marker's scene was added, else "false", then "|" and the media id (file
     * name) of each 3D object of that scene.
     */
    @Implementation
    protected static String IsRenderingMarkerScene(String markerId) {
        Object[] scene = scenes.get(markerId);
        StringBuilder answer = new StringBuilder(scene != null ? "true" : "false");
        if (scene != null) {
            for (String[] object : objects.values()) {
                if (object[1].equals(scene[0]))
                    answer.append('|').append(new File(object[0]).getName());
            }
        }
        return answer.toString();
    }

    @Implementation
    protected static void SetVideoStatus(String id, byte[] status) { videoStatus.put(id, status.clone()); }

    /**
     * One texture per video id, numbered from 1 in the order asked.
     */
    @Implementation
    protected static int GetExternTextureID(String videoId) {
        Integer texture = textures.get(videoId);
        if (texture == null) {
            texture = textures.size() + 1;
            textures.put(videoId, texture);
        }
        return texture;
    }

    @Implementation
    protected static float[] GetSceneExtent() { return sceneExtent.clone(); }

    /**
     * The renderer makes no videos by itself, so it knows none by media id.
     */
    @Implementation
    protected static String GetVideoId(String mediaId) { return ""; }

    @Implementation
    protected static int GetOpenGlEsVersionNative() { return GL_ES_VERSION; }
}
