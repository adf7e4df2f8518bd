/*
 * Base class for recognition tests. Before each test it clears the native wrappers' static state,
 * starts a CloudServer over a fresh temporary folder, points the app at its URL through a system
 * property and gives the device an Android id, then launches RecognitionActivity and takes its
 * fragment and RecognitionManager. Subclasses write served content with cloudFile, build
 * RecognitionOptions with options and wait for asynchronous results with await; Recorder turns
 * each listener callback into a string. After each test the server stops and the property is
 * cleared.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.stubs.cloud.CloudServer;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;
import com.bradavan.stubs.engine.ShadowDiscoverNativeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launches RecognitionActivity (the engine's static state reset, the cloud stand-in on 127.0.0.1)
 * and records what reaches a recognition listener.
 */
public abstract class ArTest {
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    protected File cloudRoot;
    protected CloudServer cloud;
    protected RecognitionActivity activity;
    protected RecognitionFragment fragment;
    protected RecognitionManager manager;
    /**
     * An inner-class instance, so it reaches activity, which launch assigns.
     */
    protected final Recorder listener = new Recorder();

    /** Records events in order; the connection answer is the activity's own. */
    public class Recorder implements IRecognitionListener {
        /**
         * Wrapped with synchronizedList so each add and read is synchronized; events keeps the
         * order of all callbacks, found the marker objects themselves.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public final List<Marker> found = Collections.synchronizedList(new ArrayList<Marker>());
        public void markerFound(Marker marker) { found.add(marker); events.add("found " + marker.getId()); }
        public void markerNotFound() { events.add("notFound"); }
        public void ARLogoFound(String markerId, int code) { events.add("logo " + markerId + " " + code); }
        public void executingCloudSearch() { events.add("cloudSearch"); }
        public void cloudMarkerNotFound() { events.add("cloudNotFound"); }
        public void markerTrackingLost(String markerId) { events.add("lost " + markerId); }
        public void internetConnectionNeeded() { events.add("internetNeeded"); }
        public void markerEngineToUpdate(String markerId) { events.add("engineToUpdate " + markerId); }
        /**
         * Delegates to the activity, which is null until launch has built it.
         */
        public boolean isConnectionAvailable(Context context) { return activity.isConnectionAvailable(context); }
    }

    @Before
    public void launch() throws Exception {
        // A static flag, so without this reset one test's value would carry into the next launch.
        RecognitionManager.NativeWrapperInitialized = false;
        ShadowARNativeWrapper.reset();
        ShadowDiscoverNativeWrapper.reset();
        // Each test serves from its own folder.
        cloudRoot = folders.newFolder("cloud");
        cloud = cloud(cloudRoot);
        // A device has an id; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Built only after the server and its URL property are set, so anything the activity reads
        // at launch already sees them.
        activity = Robolectric.buildActivity(RecognitionActivity.class).setup().get();
        // Fields are read directly, so setup must have completed, which setup().get() ensures.
        fragment = activity._recognitionFragment;
        manager = fragment._recognitionManager;
    }

    /** Starts the cloud stand-in over the folder and points the app at it. */
    public static CloudServer cloud(File root) throws IOException {
        CloudServer server = new CloudServer(root);
        // getBaseUrl is read only after start, once the server has its address.
        server.start(0);
        System.setProperty("bradavan.webapi.url", server.getBaseUrl());
        return server;
    }

    @After
    public void stopCloud() {
        // The property is cleared too, so nothing later picks up the stopped server's URL.
        cloud.stop();
        System.clearProperty("bradavan.webapi.url");
    }

    protected static RecognitionOptions options(RecognitionOptions.RecognitionStorage storage, RecognitionOptions.RecognitionMode mode) {
        // An empty array of cloud info, so tests choose only storage and mode.
        return new RecognitionOptions(storage, mode, new CloudRecognitionInfo(new String[0]));
    }

    protected void cloudFile(String path, byte[] content) throws Exception {
        File file = new File(cloudRoot, path);
        // Creates the parent folders so nested paths under cloudRoot work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for up to 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with up to 20 ms of sleep make the 10 s; idle runs pending main-looper tasks
        // before each check, so results posted there become visible.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // Fails the test instead of returning, so callers need no check of their own.
        fail("condition not met in time");
    }
}
