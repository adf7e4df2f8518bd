/*
 * Tests how RecognitionManager drives the native engine through the activity and fragment: start,
 * option changes and stop with their mode codes, camera parameters from preferences or the cloud,
 * marker callbacks to the listener, cloud search after a local miss, static tracking queries, and
 * the tap-to-scan timers. ShadowARNativeWrapper records the engine mode, the forced marker and the
 * rendered viewport, and the assertions read them back. start() goes through the fragment, so
 * callbacks reach the shared listener and its found and events lists.
 */
package com.bradavan.ar.recognition;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.TAP_TO_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.DATABASE;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.GLOBAL;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class RecognitionTest extends ArTest {

    private void start(RecognitionOptions.RecognitionStorage storage, RecognitionOptions.RecognitionMode mode) {
        fragment.startRecognition(options(storage, mode), listener);
    }

    /**
     * Computes the projection the engine would build from these intrinsics, then sets the engine
     * back to InitProjectionMatrix(60f, 48f), so working out an expected matrix before start
     * leaves no projection in place.
     */
    private static float[] projectionFor(float fx, float fy, float cx, float cy) {
        ARNativeWrapper.InitProjectionMatrix(fx, fy, cx, cy);
        float[] projection = ARNativeWrapper.ProjectionMatrix();
        ARNativeWrapper.InitProjectionMatrix(60f, 48f);
        return projection;
    }

    @Test
    public void startChangeAndStopDriveTheEngine() {
        start(GLOBAL, CONTINUOUS_SCAN);
        assertTrue(ARNativeWrapper.RecognitionRunning());
        assertTrue(activity.isRecognitionActive());
        // GLOBAL storage maps to engine mode 1 and LOCAL to 0.
        assertEquals(1, ShadowARNativeWrapper.mode());

        activity.changeRecognitionOptions(options(LOCAL, CONTINUOUS_SCAN));
        assertEquals(0, ShadowARNativeWrapper.mode());
        assertTrue(ARNativeWrapper.RecognitionRunning());

        activity.stopRecognition();
        assertFalse(ARNativeWrapper.RecognitionRunning());
        assertFalse(activity.isRecognitionActive());
    }

    @Test
    public void modeCodesOnStartAndOnChange() {
        // Codes follow the order of values(): the i-th storage maps to codes[i], and the last one
        // to 99.
        int[] codes = {0, 1, 2, 3, 4, 99};
        RecognitionOptions.RecognitionStorage[] storages = RecognitionOptions.RecognitionStorage.values();
        for (int i = 0; i < storages.length; i++) {
            start(storages[i], CONTINUOUS_SCAN);
            assertEquals(storages[i].name(), codes[i], ShadowARNativeWrapper.mode());
            // Starting with the next storage and then changing back checks that a change sends the
            // same code as a start.
            start(storages[(i + 1) % storages.length], CONTINUOUS_SCAN);
            manager.changeRecognitionOptions(options(storages[i], CONTINUOUS_SCAN));
            assertEquals(storages[i].name(), codes[i], ShadowARNativeWrapper.mode());
        }
        // Not running: the options are only stored.
        manager.stopRecognition();
        manager.changeRecognitionOptions(options(GLOBAL, CONTINUOUS_SCAN));
        // After the stop the change only stores the options, so the mode stays 99 from the loop's
        // last storage rather than GLOBAL's 1.
        assertEquals(99, ShadowARNativeWrapper.mode());
    }

    @Test
    public void cameraParametersComeFromThePreferencesElseFromTheCloud() throws Exception {
        // Four little-endian floats fill 16 of the 20 bytes: fx 800, fy 810, cx 320, cy 240.
        ByteBuffer calibration = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        calibration.putFloat(800f).putFloat(810f).putFloat(320f).putFloat(240f);
        cloudFile("calibration/" + Build.MODEL + ".dat", calibration.array());
        float[] fromCloud = projectionFor(800f, 810f, 320f, 240f);
        float[] fromPreferences = projectionFor(500f, 510f, 330f, 250f);
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + "camera_pref", Context.MODE_PRIVATE);

        preferences.edit().putFloat("camParam1", 500f).putFloat("camParam2", 510f).putFloat("camParam3", 330f).putFloat("camParam4", 250f).commit();
        start(GLOBAL, CONTINUOUS_SCAN);
        // With all four preferences present, they are used and the cloud is not asked.
        assertArrayEquals(fromPreferences, ARNativeWrapper.ProjectionMatrix(), 0f);

        // With one of the four missing, the manager fetches the calibration and writes all four
        // preferences.
        preferences.edit().remove("camParam4").commit();
        start(GLOBAL, CONTINUOUS_SCAN);
        await(() -> preferences.getFloat("camParam4", 0f) == 240f);
        assertEquals(800f, preferences.getFloat("camParam1", 0f), 0f);
        assertArrayEquals(fromCloud, ARNativeWrapper.ProjectionMatrix(), 0f);
    }

    @Test
    public void localMarkerReachesTheListenerWithItsDataFetchedOnce() throws Exception {
        cloudFile("markers/m1.json", ("{\"markerCustomData\":\"cd1\",\"markerDatabase\":"
                + "{\"id\":\"7\",\"code\":\"db1\",\"customData\":\"dbcd\",\"cloud\":true}}").getBytes());
        cloudFile("markers/m2.json", "{\"markerCustomData\":\"cd2\"}".getBytes());
        start(DATABASE, CONTINUOUS_SCAN);

        manager.localMarkerFound("m1");
        await(() -> listener.found.size() == 1);
        assertEquals("cd1", listener.found.get(0).getCustomData());
        assertEquals("db1", listener.found.get(0).getDatabase().getCode());
        assertEquals("dbcd", listener.found.get(0).getDatabase().getCustomData());
        // Known now: reported at once, with the same data.
        manager.localMarkerFound("m1");
        assertEquals(2, listener.found.size());
        assertEquals("cd1", listener.found.get(1).getCustomData());

        // A marker of no database.
        manager.localMarkerFound("m2");
        await(() -> listener.found.size() == 3);
        assertEquals("cd2", listener.found.get(2).getCustomData());
        assertNull(listener.found.get(2).getDatabase());

        manager.markerTrackingLost("m1");
        manager.ARLogoFound("m1", 5);
        manager.markerEngineToUpdate("m1");
        // The listener receives the found, lost, logo (with its value 5) and engine-update calls
        // in the order they were made.
        assertEquals(Arrays.asList("found m1", "found m1", "found m2", "lost m1", "logo m1 5", "engineToUpdate m1"), listener.events);
    }

    @Test
    public void knownIdsAreForgottenOnLossAndOnRestart() throws Exception {
        cloudFile("markers/m1.json", "{\"markerCustomData\":\"cd1\"}".getBytes());
        start(GLOBAL, CONTINUOUS_SCAN);
        manager.localMarkerFound("m1");
        await(() -> listener.found.size() == 1);

        manager.getMarkerFromCloud("m1");
        // Idling the main looper runs any posted callback, so the unchanged count shows that the
        // known m1 was not reported again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, listener.found.size());
        manager.markerTrackingLost("m1");
        manager.getMarkerFromCloud("m1");
        await(() -> listener.found.size() == 2);
        // A restart forgets the known ids, so m1 is fetched again.
        start(GLOBAL, CONTINUOUS_SCAN);
        manager.getMarkerFromCloud("m1");
        await(() -> listener.found.size() == 3);
    }

    @Test
    public void firstFindInTapToScanNarrowsToLocalTrackingOfThatMarker() {
        start(GLOBAL, TAP_TO_SCAN);
        manager.localMarkerFound("m9");
        // The first find switches the engine to the LOCAL code 0, forces tracking of m9 and turns
        // the mode to CONTINUOUS_SCAN.
        assertEquals(0, ShadowARNativeWrapper.mode());
        assertEquals("m9", ShadowARNativeWrapper.forcedMarker());
        assertEquals(CONTINUOUS_SCAN, manager._currentRecognitionOptions.getMode());
    }

    @Test
    public void localMissSearchesTheCloudWithTheEngineDescriptor() throws Exception {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i * 31 + i / 640);
        ARNativeWrapper.UpdateProcessImage(ByteBuffer.wrap(frame), 0, true);
        int length = ARNativeWrapper.UpdateServerBuffer();
        byte[] descriptor = new byte[length];
        for (int i = 0; i < length; i++)
            descriptor[i] = ARNativeWrapper.GetServerBuffer().get(i);
        // The server buffer holds Base64 text; its decoded bytes become the cloud's m4.dat, so the
        // cloud holds this frame's descriptor.
        cloudFile("markers/m4.dat", Base64.getDecoder().decode(descriptor));
        cloudFile("markers/m4.json", "{}".getBytes());

        start(LOCAL, CONTINUOUS_SCAN);
        manager.localMarkerNotFound();
        // With LOCAL storage a local miss does not search the cloud.
        assertTrue(listener.events.isEmpty());

        activity.changeRecognitionOptions(options(GLOBAL, CONTINUOUS_SCAN));
        manager.localMarkerNotFound();
        assertEquals(Arrays.asList("cloudSearch"), listener.events);
        // The cloud's marker is handed to the engine, which keeps it in the markers folder.
        File saved = new File(RecognitionManager.getAppDataPath(activity) + "markers/m4.dat");
        await(() -> saved.isFile() && !manager._dataProvider.isFindMarkerRequestRunning());

        // A blank frame gives a different descriptor, so the cloud finds nothing.
        ARNativeWrapper.UpdateProcessImage(ByteBuffer.wrap(new byte[frame.length]), 0, true);
        manager.localMarkerNotFound();
        await(() -> listener.events.contains("cloudNotFound"));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        manager.localMarkerNotFound();
        // With no network the listener hears internetNeeded instead of another cloudSearch.
        assertEquals(Arrays.asList("cloudSearch", "cloudSearch", "cloudNotFound", "internetNeeded"), listener.events);
    }

    @Test
    public void staticQueriesAndMarkerDatabases() throws Exception {
        assertFalse(RecognitionActivity.isTracking());
        float[] pose = ARNativeWrapper.eye4x4();
        // Index 14 of a column-major 4x4 matrix is the z translation, so this pose is identity
        // moved -3 along z.
        pose[14] = -3f;
        ShadowARNativeWrapper.track("m5", pose);
        ARNativeWrapper.UpdateModelViewMatrix();
        assertTrue(RecognitionActivity.isTracking());
        assertEquals("m5", RecognitionActivity.getCurrentMarker().getId());
        assertArrayEquals(pose, RecognitionActivity.getCurrentModelViewMatrix(), 0f);
        ARNativeWrapper.InitProjectionMatrix(60f, 48f);
        assertArrayEquals(ARNativeWrapper._projectionMatrix, RecognitionActivity.getCurrentProjectionMatrix(), 0f);
        RecognitionActivity.renderCamera(640, 480, 90);
        // renderCamera passes width, height and rotation through to the engine unchanged.
        assertArrayEquals(new int[] {640, 480, 90}, ShadowARNativeWrapper.renderedViewport());

        File dataset = new File(RecognitionManager.getAppDataPath(activity) + "markers_dataset/city.dat");
        dataset.getParentFile().mkdirs();
        dataset.createNewFile();
        // Loading succeeds only when markers_dataset/<name>.dat exists in the app data folder.
        assertTrue(fragment.loadMarkerDatabase("city"));
        assertFalse(fragment.loadMarkerDatabase("town"));
    }

    /**
     * TAP_TO_SCAN with GLOBAL arms a 10 s timer (it ends the search once the cloud came back empty)
     * and a 15 s one (it ends it anyway); stopping disarms them; CONTINUOUS_SCAN arms none.
     */
    @Test
    public void tapToScanTimersEndInMarkerNotFound() throws Exception {
        // Each manager has its own recorder, so each timer's result can be told apart.
        Recorder cloudMiss = new Recorder(), stopped = new Recorder(), continuous = new Recorder();
        RecognitionManager second = new RecognitionManager(activity, fragment, activity.getAssets());
        RecognitionManager third = new RecognitionManager(activity, fragment, activity.getAssets());
        RecognitionManager fourth = new RecognitionManager(activity, fragment, activity.getAssets());
        start(GLOBAL, TAP_TO_SCAN);
        second.startRecognition(options(GLOBAL, TAP_TO_SCAN), cloudMiss);
        // A null cloud result means the cloud came back empty, which is reported as cloudNotFound.
        second.findMarkerCallback(null);
        third.startRecognition(options(GLOBAL, TAP_TO_SCAN), stopped);
        third.stopRecognition();
        fourth.startRecognition(options(GLOBAL, CONTINUOUS_SCAN), continuous);

        // At 10.6 s the 10 s timer has fired, but only for the manager whose cloud came back
        // empty.
        Thread.sleep(10600);
        assertEquals(Arrays.asList("cloudNotFound", "notFound"), cloudMiss.events);
        assertFalse(second.isRecognitionRunning());
        assertTrue(listener.events.isEmpty());
        // At 15.6 s in all the 15 s timer has also ended the main manager's search.
        Thread.sleep(5000);
        assertEquals(Arrays.asList("notFound"), listener.events);
        assertFalse(manager.isRecognitionRunning());
        assertEquals(Arrays.asList("cloudNotFound", "notFound"), cloudMiss.events);
        assertTrue(stopped.events.isEmpty());
        assertTrue(continuous.events.isEmpty());
    }
}
