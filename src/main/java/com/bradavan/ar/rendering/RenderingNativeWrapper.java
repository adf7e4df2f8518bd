/*
 * Connects Java-side video playback and scene lookups to a native rendering library through static
 * state shared by every caller. Each frame, UpdateRenderingW passes screen and camera sizes to
 * native code and to the geo projection, and RenderFrameW then sends every video's status to
 * native code, reads marker tracking, advances a VideoAnimStateMachine and calls the native
 * RenderFrame. Video objects live in VideoAssets, keyed by video ID, and every access in this
 * class locks on that map. Non-native methods pass requests to a RenderingManager and the main
 * Activity, so both must be set before those methods run. Loop and restart settings that arrive
 * before their video exists are held in two pending maps and applied in VideoCreated.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.util.Log;

import com.bradavan.ar.geo.GeoNativeWrapper;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.video.TexturePlayback;
import com.bradavan.ar.rendering.video.Video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The class wraps native functions to equivalent java methods that can be called from Native Code.
 */
public class RenderingNativeWrapper extends ARNativeWrapper {

    /**
     * Set by SetRenderingManager; PlayVideo, PauseVideo, GetSceneInfo, GetMediaFile, SceneLoaded,
     * TooMuchRAM and SceneCommand dereference it directly, so it must be set before any of them
     * runs.
     */
    private static RenderingManager _renderingManager;

    /**
     * Used by SceneLoaded to post work to the UI thread and handed to every Video in VideoCreated;
     * null until SetPointerToMainActivity.
     */
    private static Activity _pointerToMainActivity = null;

    /**
     * Keyed by mVideoID. Every read and write in this class synchronizes on this map object, so
     * other code that touches it should lock the same object.
     */
    public static HashMap<String, Video> VideoAssets = new HashMap<>();

    public static String last_videos = "";

    public static boolean do_reset = false;

    private static int _lastCameraHeight = 0;

    /**
     * When true and no marker is tracked, RenderFrameW keeps feeding scene extent and orientation
     * to the animation state machine and can keep drawing the last marker's video.
     */
    private static boolean floating_video_enabled = false;

    /**
     * Set by UpdateRenderingW or forceVideoAngle and read by RenderFrameW to choose between
     * PORTRAIT and LANDSCAPE.
     */
    private static int latest_angle = 0;
    private static String latest_active_marker_original_id = "";
    /**
     * Keeps the last tracked marker key (id_patternCode) after tracking is lost, so frames without
     * tracking can still render that marker's scene.
     */
    private static String latest_active_marker = "";
    /**
     * Set true only by PauseAllVideosExcept. RenderFrameW clears it on each tracked frame, and
     * also in floating mode once a video of latest_marker_video stops playing.
     */
    private static boolean latest_marker_has_video = false;
    private static String latest_marker_video = "";
    private static int screen_width = 0;
    private static int screen_height = 0;

    /**
     * One machine for all frames: RenderFrameW writes marker size, scene geometry, angle and the
     * tracked matrix into it, then reads back m_current_mv to render.
     */
    private static VideoAnimStateMachine latest_videoanimstatemachine = new VideoAnimStateMachine();

    /**
     * Four floats read as x range in [0],[1] and y range in [2],[3]; refreshed by SceneLoaded and
     * on each floating, non-tracking frame.
     */
    private static float [] scene_extent = null;

    //param_name, param_value
    public static HashMap<String,String> VideoLoopingParameters = new HashMap<String,String>();
    /**
     * Like VideoLoopingParameters, holds values for video IDs not yet in VideoAssets until
     * VideoCreated applies them.
     */
    public static HashMap<String,String> VideoRestartOnDetectionParameters = new HashMap<String,String>();

    static {
        // The shared C++ runtime is loaded before the rendering library so that library's
        // dependency on it can be resolved.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_rendering");
    }

    /**
     * set a pointer to the {@link RenderingManager}
     *
     * @param renderingManager pointer to the {@link RenderingManager}
     */
    public static void SetRenderingManager(RenderingManager renderingManager) {
        _renderingManager = renderingManager;
    }

    /**
     * set a pointer to the main activity, completion of @SetRenderingManager
     * needed to run things in other than the opgl-thread thread.
     *
     * @param activity the main activity
     */
    public static void SetPointerToMainActivity(Activity activity) {
        _pointerToMainActivity = activity;
    }

    public static void ResetVideoStatus() {
    	do_reset = true;
    }
    
    /**
     * Initialize rendering
     */
    public static void InitRenderingW() {
    	// After native rendering gets the projection matrix, ReloadAllVideos binds every existing
    	// Video to the texture ID native code now reports for it and rebuilds its surface.
    	InitRendering(ProjectionMatrix());
    	ReloadAllVideos();
    }

    /**
     * Update rendering
     *
     * @param cameraWidth  camera width
     * @param cameraHeight camera height
     * @param screenWidth  screen width
     * @param screenHeight screen height
     * @param viewportWidth  viewport width
     * @param viewportHeight viewport height
     * @param angle angle in degrees
     */
    public static void UpdateRenderingW(int cameraWidth, int cameraHeight,
                                        int screenWidth, int screenHeight,
                                        int viewportWidth, int viewportHeight,
                                        int angle, int geo_angle) {
        latest_angle = angle;

        // checkReload runs on each video under the map lock before the native size update.
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.checkReload();
            }
        }

        screen_width = screenWidth;
        screen_height = screenHeight;

        // Grows with the screen's aspect ratio whatever the orientation, since max/min is used.
        // For 1920x1080 the ratio is 1.778, so 1 + 0.25 + 0.078 = 1.328; for 1280x800 it is 1.6,
        // giving 1.15.
        float mfactor = 1 + 0.25f + ((Math.max(screenHeight,screenWidth)/(float)Math.min(screenHeight,screenWidth))-1.7f);

        latest_videoanimstatemachine.set_mul_factor(mfactor);

        UpdateRendering(cameraWidth, cameraHeight, screenWidth, screenHeight, viewportWidth, viewportHeight, angle);

        // The geo projection gets geo_angle, not the angle used for rendering and video
        // orientation.
        GeoNativeWrapper.UpdateProjectionCamera(cameraWidth, cameraHeight, viewportWidth, viewportHeight, geo_angle);
    }

    /**
     * Synchronized on the class, so it cannot overlap the synchronized video methods. It sets the
     * field of view in native code, reads the resulting matrix into _projectionMatrix, pushes it
     * to the renderer and then applies it with UpdateRendering2.
     */
    public static synchronized void InitProjectionMatrix(float FOV_x, float FOV_y) {
        SetProjectionMatrixFOVs(FOV_x, FOV_y);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * Same sequence as the field-of-view overload, but the matrix is built from focal lengths and
     * principal point.
     */
    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    public static void EnableFloatingVideo(boolean val) {
        floating_video_enabled = val;
    }

    public static void forceVideoAngle(int angle) {
        // Holds only until the next UpdateRenderingW call overwrites it.
        latest_angle = angle;
    }

    public static void RenderFrameW() {

        {
            synchronized (VideoAssets) {
                for (Video video : VideoAssets.values()) {
                    // update() runs before each status is packed, so native code gets the state
                    // reached this frame.
                    video.update();
                    // Each video's status goes to native as 12 little-endian bytes: three ints for
                    // status code, width and height. A video with no player yet reports NOT_READY
                    // with zero size.
                    ByteBuffer videoStatus = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                    if (video.getVideo() == null) {
                        videoStatus.putInt(TexturePlayback.MEDIA_STATE.NOT_READY.getNumericType());
                        videoStatus.putInt(0);
                        videoStatus.putInt(0);
                        SetVideoStatus(video.mVideoID, videoStatus.array());
                    } else {
                        videoStatus.putInt(video.getVideo().getStatus().getNumericType());
                        videoStatus.putInt(video.getVideo().getVideoWidth());
                        videoStatus.putInt(video.getVideo().getVideoHeight());
                        SetVideoStatus(video.mVideoID, videoStatus.array());
                    }
                }
            }
        }

        // Stays empty unless a marker is tracked; the non-tracking paths below render
        // latest_active_marker or nothing.
        String marker_id = "";

        boolean is_tracking = IsTracking();

        latest_videoanimstatemachine.m_screen_angle = latest_angle;

        if (is_tracking) {
            UpdateModelViewMatrix();
            Marker marker = CurrentMarker();
            if (marker == null) {
                is_tracking = false;
            } else {
                // Key format is id + "_" + pattern code; a marker id "a_b" with pattern 5 gives
                // "a_b_5", which GetSceneInfo splits back into target "a_b" and code 5.
                marker_id = marker.getId()+"_"+Integer.toString(marker.getPatternCode());

                latest_active_marker_original_id = marker.getId();
                latest_active_marker = marker_id;
                latest_videoanimstatemachine.m_marker_w = marker.getWidth();
                latest_videoanimstatemachine.m_marker_h = marker.getHeight();
                latest_videoanimstatemachine.m_latest_tracked_mv = ModelViewMatrix();

                // With no model-view matrix, the frame is treated as not tracking, and identity is
                // stored so the state machine still has a matrix to work with.
                if (latest_videoanimstatemachine.m_latest_tracked_mv == null) {
                    is_tracking = false;
                    latest_videoanimstatemachine.m_latest_tracked_mv = eye4x4();
                }

                // Cleared on each tracked frame; only PauseAllVideosExcept sets it again.
                latest_marker_has_video = false;
                latest_marker_video = "";
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.TRACKING);
            }
        } else {

            // Angles 90 and 270 pick PORTRAIT; 0, 180 and any other value pick LANDSCAPE.
            if (floating_video_enabled) {
                scene_extent = GetSceneExtent();
                latest_videoanimstatemachine.m_scene_w = scene_extent[1] - scene_extent[0];
                latest_videoanimstatemachine.m_scene_h = scene_extent[3] - scene_extent[2];
                latest_videoanimstatemachine.m_scene_cx = (scene_extent[1] + scene_extent[0])/2.0f;
                latest_videoanimstatemachine.m_scene_cy = (scene_extent[3] + scene_extent[2])/2.0f;
                if (latest_angle == 90) {
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                } else if (latest_angle == 180) {
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
                } else if (latest_angle == 270) {
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                } else {
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
                }

                // The floating video is dropped as soon as any video of the remembered scene is
                // not playing, so the next branch renders nothing.
                if (latest_marker_has_video) {
                    if (!latest_marker_video.isEmpty()) {
                        synchronized (VideoAssets) {
                            for (Video video : VideoAssets.values()) {
                                if (video.mSceneID.compareTo(latest_marker_video) == 0) {
                                    if (!video.isVideoPlaying()) {
                                        latest_marker_has_video = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Advances the animation by a fixed 0.03 step per call, whatever the real frame time.
        latest_videoanimstatemachine.update(0.03f);

        // Three cases: a live tracked marker; a floating video of the last marker; or no marker at
        // all, where the size is passed as -1.
        if (is_tracking) {
            RenderFrame(true,marker_id,latest_videoanimstatemachine.m_marker_w,latest_videoanimstatemachine.m_marker_h,latest_videoanimstatemachine.m_current_mv);
        } else {
            if (floating_video_enabled && (!latest_active_marker.isEmpty()) && latest_marker_has_video) {
                RenderFrame(true, latest_active_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
            } else {
                RenderFrame(false, "", -1.0f, -1.0f, latest_videoanimstatemachine.m_current_mv);
            }
        }
    }

    public static void PlayVideo(String target, int patternCode) {
        // An unknown target/pattern pair yields null, and nothing is played.
        SceneInfo scinfo = _renderingManager.GetSceneInfo(target,patternCode);
        if (scinfo!=null) {
            String sceneId = scinfo.getSceneId();
            synchronized (VideoAssets) {
                for (Video video : VideoAssets.values()) {
                    if (video.mSceneID.compareTo(sceneId) == 0) {
                        // Every video whose mSceneID equals the scene ID is played, so one scene
                        // can start several videos.
                        video.play(false);
                    }
                }
            }
        }
    }

    public static void PauseVideo(String target, int patternCode) {
        SceneInfo scinfo = _renderingManager.GetSceneInfo(target, patternCode);
        if (scinfo!=null) {
            // Videos are paused here only while no marker is tracked.
            if (!IsTracking())  {
                String sceneId = scinfo.getSceneId();
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        if (video.mSceneID.compareTo(sceneId) == 0) {
                            video.pause_video();
                        }
                    }
                }
            }
        }
    }

    /**
     * markerId must contain at least one underscore, or idParts[1] throws. With exactly two parts the
     * whole id is the target and the pattern code is -1. Otherwise the third part goes through
     * Integer.decode, so "0x" and leading-zero forms are accepted and non-numeric text throws.
     * Parts after the third are ignored.
     */
    public static void GetSceneInfo(String markerId) {
        SceneInfo scinfo;
        String[] idParts = markerId.split("_");
        String target = "";
        int pattern_code = -1;
        if (idParts.length == 2) {
            target = markerId;
            pattern_code = -1;
        } else {
            target = idParts[0] + "_" + idParts[1];
            pattern_code = Integer.decode(idParts[2]);
        }

        scinfo = _renderingManager.GetSceneInfo(target, pattern_code);
        // Native code gets the scene only when it exists and has non-empty script content.
        if (scinfo != null && !scinfo.getSceneScriptContent().isEmpty()) {
            AddSceneInfo(markerId, scinfo.getSceneId(), scinfo.getSceneScriptContent(), scinfo.getRecognitionLinkedContentId(),
                    scinfo.getRecognitionLinkedContentTable(), scinfo.isRecognitionOnly());
        }
    }

    public static void GetMediaFile(String Id, String mediaElementId, String sceneOwner) {
        String mediaFilePath = _renderingManager.getMediaFilePath(mediaElementId);
        // The native object is created only when a path was found and all three strings are
        // non-null and non-empty.
        if (mediaFilePath != null && Id != null && !Id.isEmpty() && mediaElementId!=null && !mediaElementId.isEmpty()
                && sceneOwner != null && !sceneOwner.isEmpty()) {
            Log.w("Create3DObject", "call native Create3DObject");
            Create3DObject(Id, mediaFilePath, sceneOwner);
        }
    }

    public static void SceneLoaded() {
        // SceneRenderReady is posted to the UI thread and runs later; the scene extent is read at
        // once on the calling thread.
        _pointerToMainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                _renderingManager.SceneRenderReady();
            }
        });
        scene_extent = GetSceneExtent();
    }

    public static void TooMuchRAM(String sceneID) {
        _renderingManager.TooMuchRAM(sceneID);
    }

    public static void VideoCreated(String sceneID, String ID, String videoUrl, String mediaId, boolean playOnStart) {
        // The texture ID comes from native code for this video ID; a later VideoCreated with the
        // same ID replaces the map entry.
        int textureId = GetExternTextureID(ID);
        Video video = new Video();
        video.init(mediaId, videoUrl, _pointerToMainActivity, textureId);
        video.setData(0, playOnStart);
        video.createVideoSurface();
        video.mVideoID = ID;
        video.mSceneID = sceneID;
        synchronized (VideoAssets) {
            VideoAssets.put(video.mVideoID, video);
        }

        // Applies loop and restart values that were requested before this video existed.
        if (VideoLoopingParameters.size() != 0) { //There was a SetVideoLoop Before Creation
            if (VideoLoopingParameters.containsKey(ID)) {
                SetVideoLoop(ID, VideoLoopingParameters.get(ID));
            }
        }

        if (VideoRestartOnDetectionParameters.size() != 0) { //There was a SetVideoRestartOnDetection Before Creation
            if (VideoRestartOnDetectionParameters.containsKey(ID)) {
                SetVideoRestartOnDetection(ID, VideoRestartOnDetectionParameters.get(ID));
            }
        }
    }

    public static synchronized void FullPauseAllVideos() {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.pause();
            }
        }
    }

    /**
     * Videos of other scenes are paused. Videos of scene_id are resumed only while tracking, and
     * only if they are not playing and not at their end.
     */
    public static synchronized void PauseAllVideosExcept(String scene_id) {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                if (video.mSceneID.compareTo(scene_id) != 0) {
                    video.pause_video();
                } else {
                    if (IsTracking()) {
                        if ((!video.isVideoPlaying())&&(!video.ReachedEnd())) {
                            video.play(false);
                        }
                    }
                    // Set only when at least one video belongs to scene_id; this is what lets
                    // RenderFrameW keep a floating video for that scene.
                    latest_marker_has_video = true;
                    latest_marker_video = scene_id;
                }
            }
        }
    }

    public static synchronized void PauseAllVideos() {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.pause_video();
            }
        }
    }

    public static synchronized void StopAllVideos2() {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.stop();
            }
        }
    }

    /**
     * Returns true when no video is playing or not ready, including when VideoAssets is empty.
     */
    public static boolean HasSceneAnimationEnded(int start) {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                if (video.isVideoPlayingorNotReady())
                    return false;
            }
        }
        return true;
    }
    
    
    public static synchronized void ReloadAllVideos() {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                // Each video gets the texture ID native code now reports for its mVideoID, then is
                // reset with its stored media ID and URL before its surface is rebuilt.
                video.setGLTexture(GetExternTextureID(video.mVideoID));
                video.reset(video.mMediaId, video.mMediaUrl);
                video.mLoadRequested = true;
                video.createVideoSurface();
            }
        }
    }
    
    public static synchronized void StopAllVideos() {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.pause_video();
                // Each video is paused and closed, but entries stay in VideoAssets.
                video.close();
            }
        }
    }

    public static void SceneCommand(String cmd_string, String title) {
        _renderingManager.arEventHandler(cmd_string, RenderingManager.ArEventType.Click,title);
    }

    public static boolean IsSceneReady(String marker, int patternCode) {
        // Native code returns "flag|mediaId|mediaId..."; Pattern.quote is needed because split
        // takes a regex, in which "|" means alternation.
        String mid = marker + "_" + Integer.toString(patternCode);
        String scenevideos = IsRenderingMarkerScene(mid);
        String[] tokens = scenevideos.split(Pattern.quote("|"));
        boolean ret = false;
        if (tokens[0].compareTo("true") == 0)
            ret = true;
        // For "true|m1|m2" the result stays true unless a video with mMediaId m1 or m2 is playing
        // or not ready, or any map value is null; for a bare "true" no video is checked.
        for (int i =1; i < tokens.length;i++) {
            synchronized (VideoAssets) {
                Iterator<Map.Entry<String, Video>> it = VideoAssets.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Video> pair = it.next();
                    Video v = pair.getValue();
                    if (v != null)
                        if ((v.mMediaId.compareTo(tokens[i]) == 0) && v.isVideoPlayingorNotReady())
                            ret = false;
                    if (v == null)
                        ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Any value other than exactly "true" turns looping off; an unknown ID is stored for
     * VideoCreated to apply.
     */
    public static void SetVideoLoop(String object_name, String value) {
        synchronized (VideoAssets) {
            Video vid = VideoAssets.get(object_name);
            if (vid != null) {
                if (value.compareTo("true") == 0)
                    vid.SetLooping(true);
                else
                    vid.SetLooping(false);
            } else {
                VideoLoopingParameters.put(object_name,value);
            }
        }
    }

    /**
     * Same rules as SetVideoLoop: only "true" enables restart, and unknown IDs are held as
     * pending.
     */
    public static void SetVideoRestartOnDetection(String object_name, String value) {
        synchronized (VideoAssets) {
            Video vid = VideoAssets.get(object_name);
            if (vid != null) {
                if (value.compareTo("true") == 0)
                    vid.SetRestartOnDetection(true);
                else
                    vid.SetRestartOnDetection(false);
            } else {
                VideoRestartOnDetectionParameters.put(object_name,value);
            }
        }
    }

    public static native void ClearRAM();

    public static native void SetFreeRAM(long freeRam);

    public static native void AddSceneInfo(String id,String sceneId, String content,
                                           int linkedContentId, String linkedcontentTable,
                                           boolean isRecognitionOnly);

    public static native void SetupRendering(int screen_rot, String appdir, long asset_manager);

    public static native void InitRendering(float[] projectionMatrix);

    public static native void UpdateRendering(int cameraWidth, int cameraHeight,
                                              int screenWidth, int screenHeight,
                                              int viewportWidth, int viewportHeight, int angle);

    public static native void UpdateRendering2();

    public static native void UpdateProjectionMatrix(float[] projectionMatrix);

    public static native void ResetRendering();

    /**
     * RenderFrameW passes video_w and video_h as -1 with an empty marker_id when nothing is
     * tracked or floating.
     */
    public static native void RenderFrame(boolean tracking, String marker_id, float video_w, float video_h, float [] mv_matrix);

    public static native void MarkerFound(String marker);

    public static native void Create3DObject(String ID, String path, String sceneOwner);

    public static native String ProcessTouchEvent(String command, float [] parameters);

    /**
     * The pipe-separated result is parsed by IsSceneReady.
     */
    public static native String IsRenderingMarkerScene(String markerId);

    /**
     * status is the 12-byte little-endian block built in RenderFrameW: state code, width, height.
     */
    public static native void SetVideoStatus(String id, byte[] status);

    /**
     * Used by VideoCreated and ReloadAllVideos to bind each video to its texture.
     */
    public static native int GetExternTextureID(String vid_id);

    /**
     * RenderFrameW reads four values: x range at indices 0 and 1, y range at 2 and 3.
     */
    public static native float[] GetSceneExtent();

    public static native String GetVideoId(String MediaId);

    public static native int GetOpenGlEsVersionNative();
}
