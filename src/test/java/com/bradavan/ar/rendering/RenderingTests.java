/*
 * Shared helpers for the rendering tests. ListeningFragment serves as both the rendering and the
 * recognition listener and records the rendering callbacks as strings. manager() wires that
 * fragment to a RenderingManager that is already running recognition. The class also offers UTF-8
 * file writing and reading and a reset of the video statics. A test builds the fragment, hands it
 * to manager(), drives the manager, and then checks events, scene or the files.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.data.SceneInfo;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the rendering tests share: a fragment that hears every event (as the Xamarin one does), the
 * cloud stand-in over a folder, and waiting for answers that come through the main looper.
 */
class RenderingTests {

    public static class ListeningFragment extends RenderingFragment implements IRenderingListener, IRecognitionListener {
        /**
         * Synchronized because sceneRenderReady is logged together with which looper delivered it,
         * so entries can arrive from more than one thread; each entry is one string such as
         * "tooMuchRAM s1".
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * This value is what isConnectionAvailable returns; a test sets it false to act offline.
         */
        volatile boolean online = true;
        volatile SceneInfo scene;

        public void arEventHandler(String command, RenderingManager.ArEventType type, String title) { events.add("arEvent " + command + " " + type + " " + title); }
        public void sceneEngineToUpdate() { events.add("sceneEngineToUpdate"); }
        public void sceneInfoLoaded(SceneInfo sceneInfo) { scene = sceneInfo; }
        /**
         * Records whether the call came on the main looper, so a test can assert which thread
         * delivered it.
         */
        public void sceneRenderReady() { events.add("sceneRenderReady on main " + (Looper.myLooper() == Looper.getMainLooper())); }
        public void tooMuchRAM(String sceneId) { events.add("tooMuchRAM " + sceneId); }
        /**
         * The recognition callbacks are accepted and dropped; only the rendering callbacks above
         * are recorded.
         */
        public void markerFound(Marker marker) { }
        public void markerNotFound() { }
        public void ARLogoFound(String markerId, int code) { }
        public void executingCloudSearch() { }
        public void cloudMarkerNotFound() { }
        public void markerTrackingLost(String markerId) { }
        public void internetConnectionNeeded() { }
        public void markerEngineToUpdate(String markerId) { }
        public boolean isConnectionAvailable(Context context) { return online; }
    }

    /** A manager for the fragment, running recognition with the cloud's database db1. */
    static RenderingManager manager(Activity activity, ListeningFragment fragment) {
        // Sets a fixed Secure ANDROID_ID before the manager is built, so anything that reads it
        // gets "device1" in every test.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device1");
        RenderingManager manager = new RenderingManager(activity, fragment, activity.getAssets());
        // The fragment is also passed as the recognition listener, which is why ListeningFragment
        // implements IRecognitionListener.
        manager.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, new CloudRecognitionInfo(new String[]{"db1"})), fragment);
        return manager;
    }

    static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates any missing folders first; an existing file is overwritten, not appended to.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    static String read(File file) throws IOException {
        return java.nio.file.Files.readString(file.toPath());
    }

    /** RenderingNativeWrapper keeps its videos in statics, which outlive a test. */
    static void clearVideos() {
        // Called between tests so that the videos, the looping and restart flags, and the floating
        // mode from one test do not carry into the next.
        RenderingNativeWrapper.VideoAssets.clear();
        RenderingNativeWrapper.VideoLoopingParameters.clear();
        RenderingNativeWrapper.VideoRestartOnDetectionParameters.clear();
        RenderingNativeWrapper.EnableFloatingVideo(false);
    }
}
