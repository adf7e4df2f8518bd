/*
 * Drives the video side of RenderingNativeWrapper under Robolectric. The native entry points are
 * called directly, playback runs on ShadowMediaPlayer, the main looper is idled by hand, and the
 * shadow wrappers record what each frame reports. Every test starts from setUp, which resets the
 * shadows and the video statics, loads scene s1 for marker db1_m1, and writes the media files v1
 * and v2. The tests then check state changes, the per-frame status bytes and the floating-video
 * matrix.
 */
package com.bradavan.ar.rendering;

import static com.bradavan.ar.rendering.RenderingTests.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;
import com.bradavan.ar.rendering.video.Video;
import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;
import com.bradavan.stubs.engine.ShadowRenderingNativeWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.Date;

/**
 * The scene videos the renderer makes, plays and draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class RenderingVideoTest {
    /**
     * A column-major 4x4 model-view matrix: identity rotation, with the translation (0.1, 0.2, -3)
     * in elements 12 to 14.
     */
    private static final float[] POSE = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.1f, 0.2f, -3, 1};

    @Before
    public void setUp() throws Exception {
        ShadowRenderingNativeWrapper.reset();
        ShadowARNativeWrapper.reset();
        clearVideos();
        // Every media source reports a duration of 10000 ms and no preparation delay, so a 3 s
        // advance stays inside the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderingManager manager = manager(activity, new ListeningFragment());
        // Loads scene s1 for marker db1_m1 with an empty JSON body; the number 5 is the same one
        // that PlayVideo and PauseVideo pass later.
        manager.getSceneInfoCallback(new MarkerScene("db1_m1", 5, "s1", "{}", new Date(), new Date(), true), new JSONObject());
        // The folder is taken from the local path MediaElement gives for v1, so both files land in
        // the folder that MediaElement maps ids to.
        File media = new File(MediaElement.getLocalFilePath(activity, "v1")).getParentFile();
        write(media, "v1", "video 1");
        write(media, "v2", "video 2");
    }

    private static MEDIA_STATE state(String videoId) {
        return RenderingNativeWrapper.VideoAssets.get(videoId).getVideo().getStatus();
    }

    private static int[] status(String videoId) {
        // The shadow keeps each video's status as raw bytes; they are read in order as three
        // little-endian ints.
        ByteBuffer bytes = ByteBuffer.wrap(ShadowRenderingNativeWrapper.videoStatus.get(videoId)).order(ByteOrder.LITTLE_ENDIAN);
        return new int[]{bytes.getInt(), bytes.getInt(), bytes.getInt()};
    }

    @Test
    public void sceneVideosAreCreatedPlayedPausedAndStopped() throws Exception {
        // The loop flag is set before the video exists and is expected to take effect once the
        // video is created.
        RenderingNativeWrapper.SetVideoLoop("vid1", "true");
        RenderingNativeWrapper.VideoCreated("s1", "vid1", "", "v1", false);
        RenderingNativeWrapper.VideoCreated("s2", "vid2", "", "v2", true);
        RenderingNativeWrapper.SetVideoRestartOnDetection("vid1", "true");
        // Creation only starts preparing. The state turns READY, or PLAYING for vid2, which was
        // created with true, only after the main looper runs.
        assertEquals(MEDIA_STATE.NOT_READY, state("vid1"));
        ShadowLooper.idleMainLooper();
        assertEquals(MEDIA_STATE.READY, state("vid1"));
        assertEquals(MEDIA_STATE.PLAYING, state("vid2"));
        assertTrue(RenderingNativeWrapper.VideoAssets.get("vid1").getVideo().isLooping());

        // Playing by marker id and scene number starts vid1 at once, without idling the looper.
        RenderingNativeWrapper.PlayVideo("db1_m1", 5);
        assertEquals(MEDIA_STATE.PLAYING, state("vid1"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Leaving the activity, or a full pause, unloads a playing video, which plays on when reloaded.
        Video video = RenderingNativeWrapper.VideoAssets.get("vid1");
        // pause_activity drops the prepared player, so the state falls back to NOT_READY until
        // checkReload prepares it again and the looper runs.
        video.pause_activity();
        assertEquals(MEDIA_STATE.NOT_READY, state("vid1"));
        video.checkReload();
        ShadowLooper.idleMainLooper();
        assertEquals(MEDIA_STATE.PLAYING, state("vid1"));
        video.pause();
        video.checkReload();
        ShadowLooper.idleMainLooper();
        assertEquals(MEDIA_STATE.PLAYING, state("vid1"));
        RenderingNativeWrapper.PauseVideo("db1_m1", 5);
        assertEquals(MEDIA_STATE.PAUSED, state("vid1"));

        // With the marker tracked, pausing every scene except s1 leaves vid1 playing. Because
        // restart-on-detection was set, vid1 starts again from position 0, while vid2 of scene s2
        // is paused.
        ShadowARNativeWrapper.track("db1_m1", POSE);
        RenderingNativeWrapper.PauseAllVideosExcept("s1");
        assertEquals(MEDIA_STATE.PLAYING, state("vid1"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, RenderingNativeWrapper.VideoAssets.get("vid1").getVideo().getCurrentPosition());
        assertEquals(MEDIA_STATE.PAUSED, state("vid2"));
        // HasSceneAnimationEnded stays false while a video plays and turns true once every video
        // is stopped.
        assertFalse(RenderingNativeWrapper.HasSceneAnimationEnded(0));

        RenderingNativeWrapper.StopAllVideos2();
        assertEquals(MEDIA_STATE.STOPPED, state("vid1"));
        assertEquals(MEDIA_STATE.STOPPED, state("vid2"));
        assertTrue(RenderingNativeWrapper.HasSceneAnimationEnded(0));
    }

    @Test
    public void eachFrameReportsEveryVideoStatusAsThreeLittleEndianInts() throws Exception {
        RenderingNativeWrapper.VideoCreated("s1", "vid1", "", "v1", true);
        RenderingNativeWrapper.VideoCreated("s1", "vid2", "", "v2", false);
        ShadowLooper.idleMainLooper();
        // Closing vid2 after preparation gives it the status {5, 0, 0}. vid1, created with true,
        // reports 3 with its video size, and reports 2 after StopAllVideos2.
        RenderingNativeWrapper.VideoAssets.get("vid2").close();
        RenderingNativeWrapper.RenderFrameW();
        Video playing = RenderingNativeWrapper.VideoAssets.get("vid1");
        assertArrayEquals(new int[]{3, playing.getVideo().getVideoWidth(), playing.getVideo().getVideoHeight()}, status("vid1"));
        assertArrayEquals(new int[]{5, 0, 0}, status("vid2"));
        RenderingNativeWrapper.StopAllVideos2();
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(2, status("vid1")[0]);
    }

    @Test
    public void floatingVideoFollowsTheLostMarkerWhileItPlays() throws Exception {
        RenderingNativeWrapper.VideoCreated("s1", "vid1", "", "v1", true);
        ShadowLooper.idleMainLooper();
        RenderingNativeWrapper.EnableFloatingVideo(true);
        ShadowRenderingNativeWrapper.sceneExtent = new float[]{-1, 1, -0.5f, 0.5f};
        // A 1.7 long/short screen gives the factor 1.25.
        RenderingNativeWrapper.UpdateRenderingW(640, 480, 1700, 1000, 1700, 1000, 0, 0);
        ShadowARNativeWrapper.track("db1_m1", POSE);
        // Forty frames let the drawn pose settle on the tracked POSE.
        for (int i = 0; i < 40; i++)
            RenderingNativeWrapper.RenderFrameW();
        // The frame reports the marker as the database id plus its pattern code, not as db1_m1
        // alone.
        String markerId = "db1_m1_" + com.bradavan.ar.recognition.ARNativeWrapper.GetMarkerByDatabaseId("db1_m1").getPatternCode();
        assertEquals(true, ShadowRenderingNativeWrapper.lastFrame[0]);
        assertEquals(markerId, ShadowRenderingNativeWrapper.lastFrame[1]);
        assertArrayEquals(POSE, (float[]) ShadowRenderingNativeWrapper.lastFrame[4], 1e-5f);
        // Keeps scene s1's video playing, so floating carries on after the marker is lost.
        RenderingNativeWrapper.PauseAllVideosExcept("s1");

        // The marker is lost here. One frame later, the depth is partway from -3 towards -1.25 and
        // the frame still reports the same marker id.
        ShadowARNativeWrapper.track(null, null);
        RenderingNativeWrapper.RenderFrameW();
        float[] moving = (float[]) ShadowRenderingNativeWrapper.lastFrame[4];
        assertEquals(markerId, ShadowRenderingNativeWrapper.lastFrame[1]);
        assertTrue(moving[14] < -1.25f && moving[14] > -3);
        for (int i = 0; i < 40; i++)
            RenderingNativeWrapper.RenderFrameW();
        // The settled position has no rotation, is centred, and is pushed back by the factor 1.25.
        float[] floating = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -1.25f, 1};
        assertArrayEquals(floating, (float[]) ShadowRenderingNativeWrapper.lastFrame[4], 1e-5f);

        RenderingNativeWrapper.StopAllVideos2();
        RenderingNativeWrapper.RenderFrameW();
        // After stopping, frames report no video and an empty marker id.
        assertEquals(false, ShadowRenderingNativeWrapper.lastFrame[0]);
        assertEquals("", ShadowRenderingNativeWrapper.lastFrame[1]);
    }
}
