/*
 * Drives RenderingManager, LocalRenderingService and RenderingDataProvider against a local
 * CloudServer whose files sit in a temporary folder, while the licensed engine shadows record what
 * reaches the engine. Results arrive asynchronously on the ListeningFragment, so tests await its
 * fields. The tests cover choosing a scene between cache and cloud, engine lookup keys built from
 * marker id and pattern code, and when media files are downloaded and hashed. They also cover
 * deleting markers together with their scenes, and renderer callbacks reaching the listener.
 */
package com.bradavan.ar.rendering;

import static com.bradavan.ar.recognition.ArTest.await;
import static com.bradavan.ar.recognition.ArTest.cloud;
import static com.bradavan.ar.rendering.RenderingTests.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.LocalRenderingService;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.stubs.cloud.CloudServer;
import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowRenderingNativeWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Scenes and media for found markers, and the renderer's events, through RenderingManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class RenderingManagerTest {
    /**
     * The cloud server's file root; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer cloud;
    private Activity activity;
    private ListeningFragment fragment;
    private RenderingManager manager;
    private LocalRenderingService local;

    @Before
    public void setUp() throws Exception {
        ShadowRenderingNativeWrapper.reset();
        cloud = cloud(folder.getRoot());
        // Cloud data: marker db1_m1 in cloud database db1 with one cached scene s1 at pattern code
        // 0, and s1's JSON linking content 7 in table Products.
        write(folder.getRoot(), "markers/db1_m1.json", "{\"markerDatabase\":{\"id\":\"db1\",\"code\":\"db1\",\"customData\":\"\",\"cloud\":true},"
                + "\"scenes\":[{\"sceneId\":\"s1\",\"patternCode\":0,\"cacheEnabled\":true}]}");
        write(folder.getRoot(), "scenes/s1.json", "{\"recognitionLinkedContentId\":7,\"recognitionLinkedContentTable\":\"Products\"}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new ListeningFragment();
        manager = manager(activity, fragment);
        local = new LocalRenderingService(activity);
        clearVideos();
    }

    @After
    public void tearDown() {
        // Stops the server so each test starts its own.
        cloud.stop();
    }

    /**
     * A marker in database db1, with both database dates set to now.
     */
    private static Marker marker(String id) {
        Marker marker = new Marker();
        marker.setMarkerId(id);
        marker.setDatabase(new MarkerDatabase("db1", "db1", "", true, new Date(), new Date()));
        return marker;
    }

    private String sceneFor(Marker marker) throws InterruptedException {
        // Cleared first so the await waits for this call's scene, not an earlier one.
        fragment.scene = null;
        manager.getMarkerCallback(marker);
        await(() -> fragment.scene != null);
        return fragment.scene.getSceneScriptContent();
    }

    @Test
    public void foundMarkerSceneIsFetchedKeptAndHandedToTheEngine() throws Exception {
        // Local recognition of db1_m1 starts the fetch; the scene arrives later on the fragment.
        manager.localMarkerFound("db1_m1");
        await(() -> fragment.scene != null);

        // The engine key is the marker id, an underscore and the pattern code, here -1: db1_m1_-1.
        assertEquals(Collections.singletonList("db1_m1_-1"), ShadowRenderingNativeWrapper.markersFound);
        assertEquals("s1", local.getMarkerScenes("db1_m1", -1, "").get(0).getSceneId());
        // The engine asks for the scene by key, and the shadow records scene id, JSON, linked
        // content id and table.
        RenderingNativeWrapper.GetSceneInfo("db1_m1_-1");
        Object[] added = ShadowRenderingNativeWrapper.scenes.get("db1_m1_-1");
        assertEquals("s1", added[0]);
        assertEquals(read(new File(folder.getRoot(), "scenes/s1.json")), added[1]);
        assertEquals(7, added[2]);
        assertEquals("Products", added[3]);
    }

    @Test
    public void sceneComesFromFreshCacheElseCloudAndFromAnyCacheOffline() throws Exception {
        // Uses the pattern code the recognition engine reports, so the saved scenes match the
        // marker's lookup.
        int pattern = ARNativeWrapper.GetMarkerByDatabaseId("db1_m1").getPatternCode();
        // A cached scene whose last flag is true is served as is, without asking the cloud.
        local.saveMarkerScenes(List.of(new MarkerScene("db1_m1", pattern, "s1", "{\"v\":\"cached\"}", new Date(), new Date(), true)), "db1_m1");
        assertEquals("{\"v\":\"cached\"}", sceneFor(marker("db1_m1")));

        // With the flag false, the cloud's scene is fetched and also replaces the cached JSON.
        local.saveMarkerScenes(List.of(new MarkerScene("db1_m1", pattern, "s1", "{\"v\":\"stale\"}", new Date(), new Date(), false)), "db1_m1");
        String cloudScene = read(new File(folder.getRoot(), "scenes/s1.json"));
        assertEquals(cloudScene, sceneFor(marker("db1_m1")));
        assertEquals(cloudScene, local.getMarkerScenes("db1_m1", -1, "").get(0).getSceneJSON());

        local.saveMarkerScenes(List.of(new MarkerScene("db1_m1", pattern, "s1", "{\"v\":\"stale\"}", new Date(), new Date(), false)), "db1_m1");
        // Offline, even the stale cached scene is served.
        fragment.online = false;
        assertEquals("{\"v\":\"stale\"}", sceneFor(marker("db1_m1")));
    }

    @Test
    public void scenesReachTheEngineByTargetAndPatternCode() throws Exception {
        manager.getSceneInfoCallback(new MarkerScene("db1_m1", -1, "sA", "{}", new Date(), new Date(), true), new JSONObject());
        manager.getSceneInfoCallback(new MarkerScene("db1_m1", 5, "sB", "{}", new Date(), new Date(), true), new JSONObject());
        // Neither the scene with an empty id and null text nor the one with unparsable text and a
        // null JSON object is recorded for the engine.
        manager.getSceneInfoCallback(new MarkerScene("db1_m2", -1, "", null, new Date(), new Date(), false), null);
        manager.getSceneInfoCallback(new MarkerScene("db1_m3", -1, "sC", "{newer", new Date(), new Date(), true), null);

        // Of these six lookups, only db1_m1 (pattern -1 scene) and db1_m1_0x5 and db1_m1_5_x
        // (pattern 5 scene) find anything, as the count of 3 shows; db1_m1_7 finds none.
        for (String id : new String[]{"db1_m1", "db1_m1_0x5", "db1_m1_5_x", "db1_m1_7", "db1_m2", "db1_m3"})
            RenderingNativeWrapper.GetSceneInfo(id);
        assertEquals("sA", ShadowRenderingNativeWrapper.scenes.get("db1_m1")[0]);
        assertEquals("sB", ShadowRenderingNativeWrapper.scenes.get("db1_m1_0x5")[0]);
        assertEquals("sB", ShadowRenderingNativeWrapper.scenes.get("db1_m1_5_x")[0]);
        assertEquals(3, ShadowRenderingNativeWrapper.scenes.size());
        // At least one of these callbacks reports sceneEngineToUpdate to the listener.
        assertTrue(fragment.events.contains("sceneEngineToUpdate"));
        assertNull(manager.GetSceneInfo("db1_m3", -1));
    }

    @Test
    public void mediaFileIsUsedWhenPresentAndFetchedWhenMissing() throws Exception {
        // m0 already has a local file, so the engine is handed its path and scene id at once.
        write(new File(MediaElement.getLocalFilePath(activity, "m0")).getParentFile(), "m0", "here");
        write(folder.getRoot(), "media/m1.json", "{\"file\":\"m1.obj\"}");
        write(folder.getRoot(), "files/m1.obj", "cloud object");

        RenderingNativeWrapper.GetMediaFile("obj0", "m0", "s1");
        assertArrayEquals(new String[]{MediaElement.getLocalFilePath(activity, "m0"), "s1"}, ShadowRenderingNativeWrapper.objects.get("obj0"));

        // m1 has no local file, so nothing is handed over yet, and the file named by the cloud's
        // media/m1.json is downloaded in the background.
        RenderingNativeWrapper.GetMediaFile("obj1", "m1", "s1");
        assertNull(ShadowRenderingNativeWrapper.objects.get("obj1"));
        File file = new File(MediaElement.getLocalFilePath(activity, "m1"));
        await(file::exists);
        // Asked again once the file exists, the engine gets the local path.
        RenderingNativeWrapper.GetMediaFile("obj1", "m1", "s1");
        assertEquals(file.getPath(), ShadowRenderingNativeWrapper.objects.get("obj1")[0]);
        assertEquals("cloud object", read(file));
        // The stored hash is the MD5 of the downloaded bytes.
        assertEquals(md5("cloud object"), local.getMediaElement("m1").getFileHash());
    }

    /**
     * MD5 as 32 lowercase hex digits; %032x restores the leading zeros that BigInteger drops.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** Hears the media answers of a data provider. */
    private class MediaListener extends ListeningFragment implements IRenderingDataProviderListener {
        /**
         * Synchronized because the test polls it while answers may be added from another thread.
         */
        final List<MediaElement> media = Collections.synchronizedList(new ArrayList<MediaElement>());
        public void getSceneInfoCallback(MarkerScene markerScene, JSONObject sceneJSON) { }
        public void getMediaElementCallback(MediaElement mediaElement) { media.add(mediaElement); }
        public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) { }
        public void getMarkerCallback(Marker marker) { }
        public void getCameraParamCallback(double[] params) { }
        public void findMarkerCallback(Marker marker) { }
        public void findSimilarMarkerCallback(String[] markersId) { }
    }

    @Test
    public void mediaIsDownloadedOnlyWhenItsHashChangedOrItsFileIsMissing() throws Exception {
        write(folder.getRoot(), "media/m2.json", "{\"file\":\"m2.bin\"}");
        write(folder.getRoot(), "files/m2.bin", "new");
        File file = new File(MediaElement.getLocalFilePath(activity, "m2"));
        MediaListener listener = new MediaListener();
        RenderingDataProvider provider = new RenderingDataProvider(activity, new CloudRecognitionInfo(new String[]{"db1"}), listener, "device");
        SceneInfo obsolete = new SceneInfo(new MarkerScene("db1_m1", -1, "s1", "{}", new Date(), new Date(), false), new JSONObject());
        SceneInfo fresh = new SceneInfo(new MarkerScene("db1_m1", -1, "s1", "{}", new Date(), new Date(), true), new JSONObject());
        // The cloud file holds "new". A matching hash keeps the old file even for an obsolete
        // scene, a differing hash triggers a download, and a missing file is downloaded even for a
        // fresh scene.
        String[][] cases = {
                // local hash, local file, scene, expected file
                {md5("new"), "old", "obsolete", "old"},
                {md5("other"), "old", "obsolete", "new"},
                {md5("new"), null, "fresh", "new"},
        };
        for (String[] c : cases) {
            // Stores the row's hash as m2's local record before each run.
            local.saveMediaElement(new MediaElement("m2", "", c[0], new Date(), new Date()), true);
            // Removes the file left by the previous row before this row's file is written.
            file.delete();
            if (c[1] != null)
                write(file.getParentFile(), "m2", c[1]);
            listener.media.clear();
            provider.executeGetMediaElement("m2", "db1_m1_-1", c[2].equals("fresh") ? fresh : obsolete);
            // Waits for the listener's answer before the file is read.
            await(() -> listener.media.size() == 1);
            assertEquals(c[3], read(file));
        }

        // With no local record and no network, the answer is read without waiting, so it comes
        // back at once; it carries an empty hash, and that empty hash is also stored.
        local.deleteMediaElement("m2");
        listener.online = false;
        listener.media.clear();
        provider.executeGetMediaElement("m2", "db1_m1_-1", fresh);
        assertEquals("", listener.media.get(0).getFileHash());
        assertEquals("", local.getMediaElement("m2").getFileHash());
    }

    @Test
    public void deletedMarkersTakeTheirScenesAndNoIdsDeleteNothing() {
        local.saveMarkerScenes(List.of(new MarkerScene("db1_m1", -1, "s1", "{}", new Date(), new Date(), true)), "db1_m1");
        local.saveMarkerScenes(List.of(new MarkerScene("db1_m2", -1, "s2", "{}", new Date(), new Date(), true)), "db1_m2");
        // An empty id array deletes nothing, and only db1_m1's scenes go with the second call.
        local.deleteMarkers(activity, new String[0], false);
        local.deleteMarkers(activity, new String[]{"db1_m1"}, false);
        assertTrue(local.getMarkerScenes("db1_m1", -1, "").isEmpty());
        assertEquals(1, local.getMarkerScenes("db1_m2", -1, "").size());
    }

    @Test
    public void rendererEventsReachTheListener() throws Exception {
        // SceneLoaded fires on a non-main thread, and after the main looper idles the listener
        // hears it on the main thread.
        Thread glThread = new Thread(RenderingNativeWrapper::SceneLoaded);
        glThread.start();
        glThread.join();
        ShadowLooper.idleMainLooper();
        RenderingNativeWrapper.TooMuchRAM("s1");
        // A scene command reaches the listener as a Click event with its label.
        RenderingNativeWrapper.SceneCommand("open:page2", "Page 2");
        assertEquals(List.of("sceneRenderReady on main true", "tooMuchRAM s1", "arEvent open:page2 Click Page 2"), fragment.events);

        // Videos report a 10,000 ms duration and prepare without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        manager.getSceneInfoCallback(new MarkerScene("db1_m1", 5, "s1", "{}", new Date(), new Date(), true), new JSONObject());
        // A scene given to the manager is not yet ready before the engine has fetched it and its
        // media.
        assertFalse(RenderingNativeWrapper.IsSceneReady("db1_m1", 5));
        RenderingNativeWrapper.GetSceneInfo("db1_m1_5");
        write(new File(MediaElement.getLocalFilePath(activity, "v1")).getParentFile(), "v1", "video");
        RenderingNativeWrapper.GetMediaFile("obj1", "v1", "s1");
        RenderingNativeWrapper.VideoCreated("s1", "vid1", "", "v1", false);
        // Creating the video is not enough; the scene reports ready only after the main looper has
        // run.
        assertFalse(RenderingNativeWrapper.IsSceneReady("db1_m1", 5));
        ShadowLooper.idleMainLooper();
        assertTrue(RenderingNativeWrapper.IsSceneReady("db1_m1", 5));
    }
}
