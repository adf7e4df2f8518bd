/*
 * Tests RecognitionDataProvider jobs: fetching a marker from the cache, the local store or the
 * cloud; cloud find requests with cache trimming; camera calibration; marker syncs; deep model
 * downloads; bundled assets; and database upgrades. Cloud content is written with cloudFile as
 * files such as markers/<id>.json and markers/<id>.dat. Results are read back from the SQLite
 * store bradavan.db through localIds and from the app data folder through appFile. Cloud jobs are
 * awaited, while answers from memory, from the store or while offline are asserted right after the
 * call, so those tests rely on such answers arriving synchronously.
 * RecognitionManager.MarkerCacheSize is static, so each test that lowers it restores 9999 in a
 * finally block.
 */
package com.bradavan.ar.recognition;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.GLOBAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.IMarkerProgressListener;
import com.bradavan.ar.recognition.data.IProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.ISyncMarkerCallback;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.commons.Convert;
import com.bradavan.stubs.engine.LicensedEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The jobs of the data providers as RecognitionManager joins them (its own provider, itself as the
 * provider's listener), against the cloud stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class DataProviderTest extends ArTest {
    /**
     * Saved by offline(true) so that offline(false) can restore it; if offline(false) runs first,
     * it sets no network.
     */
    private NetworkInfo network;
    /**
     * Marker database JSON with id d1 and code db1, marked cloud; localMarker gives its cloud
     * markers the same id and code, so they belong to this database.
     */
    private static final String CLOUD_DB = "\"markerDatabase\":{\"id\":\"d1\",\"code\":\"db1\",\"customData\":\"\",\"cloud\":true}";

    /**
     * With GLOBAL storage the manager builds its own provider, and this method returns that
     * provider, whose listener is the manager.
     */
    private RecognitionDataProvider start() {
        fragment.startRecognition(options(GLOBAL, CONTINUOUS_SCAN), listener);
        return manager._dataProvider;
    }

    /**
     * For example, cloudMarker("m1", "\"a\":1") writes {"a":1} as m1.json and the bytes of "m1" as
     * m1.dat, so a downloaded .dat can be checked against id.getBytes().
     */
    private void cloudMarker(String id, String fields) throws Exception {
        cloudFile("markers/" + id + ".json", ("{" + fields + "}").getBytes());
        cloudFile("markers/" + id + ".dat", id.getBytes());
    }

    /**
     * The path is appended directly to the app data path, as in "markers/m1.dat".
     */
    private File appFile(String path) {
        return new File(RecognitionManager.getAppDataPath(activity) + path);
    }

    private void offline(boolean offline) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (offline)
            network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(offline ? null : network);
    }

    /** A local marker with its .dat file, in the cloud database or in a bundled one. */
    private Marker localMarker(RecognitionDataProvider provider, String id, String updateDate, boolean cloud) {
        // The descriptor is the Base64 of the id's bytes, so the marker's .dat file holds those
        // bytes.
        Marker m = new Marker();
        m.setMarkerId(id);
        m.setMarkerDescriptor(Base64.getEncoder().encodeToString(id.getBytes()));
        // The custom data "old" shows whether a later sync rewrote the marker, because cloud
        // markers here carry "new" or "v1".
        m.setCustomData("old");
        m.setCacheEnabled(true);
        m.setUpdateDate(Convert.JSONDateToJavaDate(updateDate));
        // A cloud marker goes in database d1/db1, the cloud's own; otherwise it goes in d2/app, a
        // bundled database that cloud syncs leave alone.
        m.setDatabase(new MarkerDatabase(cloud ? "d1" : "d2", cloud ? "db1" : "app", "", cloud, null, null));
        provider.saveLocalMarker(m, false, true);
        return m;
    }

    private List<String> localIds() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bradavan.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        List<String> ids = new ArrayList<String>();
        // Sorted by id so that assertions can compare against a fixed list whatever the insertion
        // order.
        android.database.Cursor c = db.rawQuery("SELECT markerId FROM Markers ORDER BY markerId", null);
        while (c.moveToNext())
            ids.add(c.getString(0));
        c.close();
        db.close();
        return ids;
    }

    /** Records a sync's progress, errors and end; cancels on the first error when asked to. */
    static class SyncRecorder implements IMarkerProgressListener {
        /**
         * Synchronized because provider callbacks may arrive on a worker thread while the test
         * thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        boolean cancel;
        boolean done;
        public void onComplete(boolean success, String additionalData) { events.add("complete " + success); done = true; }
        /**
         * The value written back decides whether the sync stops after this error.
         */
        public void onProgressError(String error, Ref<Boolean> cancelDownload) { events.add("error"); cancelDownload.Value = cancel; }
        public void onProgressChange(double progress, Marker marker) {
            // One decimal place: one step of three prints as 33.3, and a progress call without a
            // marker prints null.
            events.add(String.format("%.1f %s", progress, marker == null ? null : marker.getMarkerId()));
        }
    }

    @Test
    public void markerComesFromCacheLocalStoreOrCloudAndFromTheStoreOffline() throws Exception {
        cloudMarker("m1", "\"markerCustomData\":\"v1\"," + CLOUD_DB);
        cloudMarker("m2", "\"cacheEnabled\":false," + CLOUD_DB);
        RecognitionDataProvider provider = start();
        // m1 is not stored yet, so it comes from the cloud asynchronously and its .dat file is
        // saved.
        provider.executeGetMarker("m1", true);
        await(() -> listener.found.size() == 1);
        assertEquals("v1", listener.found.get(0).getCustomData());
        assertArrayEquals("m1".getBytes(), Files.readAllBytes(appFile("markers/m1.dat").toPath()));
        provider.executeGetMarker("m2", true);
        await(() -> listener.found.size() == 2);

        // m1 needs no sync: the local store answers at once, whatever the cloud holds now.
        cloudMarker("m1", "\"markerCustomData\":\"v2\"," + CLOUD_DB);
        // Answered synchronously, so found reaches 3 right away, with the stored v1 rather than
        // the cloud's v2.
        provider.executeGetMarker("m1", true);
        assertEquals(3, listener.found.size());
        assertEquals("v1", listener.found.get(2).getCustomData());
        // Offline, m2 comes from the store though it needs a sync.
        offline(true);
        provider.executeGetMarker("m2", true);
        // Also answered synchronously even though m2 has caching disabled.
        assertEquals(4, listener.found.size());

        // The cloud stops publishing m2: the cached m2 still answers, the next cloud answer deletes it.
        offline(false);
        // A publishedTo date in the past means the cloud no longer publishes m2.
        cloudMarker("m2", "\"cacheEnabled\":false,\"publishedTo\":\"2000-01-01T00:00:00\"," + CLOUD_DB);
        provider.executeGetMarker("m2", true);
        assertEquals(5, listener.found.size());
        provider.executeGetMarker("m1", true);
        provider.executeGetMarker("m2", true);
        await(() -> !appFile("markers/m2.dat").exists());
        // m1 gives the sixth answer from the store; the m2 request adds nothing and removes m2's
        // row and file, leaving only m1.
        assertEquals(6, listener.found.size());
        assertEquals(Arrays.asList("m1"), localIds());
    }

    @Test
    public void cloudMatchIsSavedAndTheCacheTrimmedOldestFirst() throws Exception {
        cloudMarker("f1", CLOUD_DB);
        RecognitionDataProvider provider = start();
        String[] ids = {"a", "b", "c"};
        for (String id : ids)
            localMarker(provider, id, "2020-01-01T00:00:00", true);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bradavan.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < ids.length; i++) {
            // i = 0, 1, 2 gives access years 2023, 2022, 2021, so a is the most recently used and
            // c the least.
            db.execSQL("UPDATE Markers SET lastAccessDate=? WHERE markerId=?", new Object[] {"202" + (3 - i) + "-01-01T00:00:00", ids[i]});
        }
        db.close();
        RecognitionManager.MarkerCacheSize = 2;
        try {
            // The descriptor is the Base64 of "f1", which matches the cloud's f1.dat, so the cloud
            // finds f1.
            provider.executeFindMarkerRequest(new StringBuilder(Base64.getEncoder().encodeToString("f1".getBytes())));
            await(() -> !provider.isFindMarkerRequestRunning());
        } finally {
            RecognitionManager.MarkerCacheSize = 9999;
        }
        // Four markers, room for two: the two least recently used go, the match stays.
        assertEquals(Arrays.asList("a", "f1"), localIds());
        assertTrue(appFile("markers/f1.dat").isFile());
        assertFalse(appFile("markers/c.dat").exists());
    }

    @Test
    public void calibrationOfAnotherLengthOrMissingGivesNoParameters() throws Exception {
        final List<double[]> params = Collections.synchronizedList(new ArrayList<double[]>());
        // The recorder is passed to the provider directly as its listener, so no manager is
        // involved.
        IRecognitionDataProviderListener recorder = new IRecognitionDataProviderListener() {
            public void getMarkerCallback(Marker marker) { }
            public void getCameraParamCallback(double[] p) { params.add(p); }
            public void findMarkerCallback(Marker marker) { }
            public void findSimilarMarkerCallback(String[] markersId) { }
            public boolean isConnectionAvailable(Context context) { return true; }
        };
        RecognitionDataProvider provider = new RecognitionDataProvider(activity, new CloudRecognitionInfo(new String[0]), recorder, "dev");
        // Sixteen bytes, while RecognitionTest's usable calibration is 20 bytes (four floats and
        // four more bytes), so this length is refused.
        cloudFile("calibration/" + Build.MODEL + ".dat", new byte[16]);
        provider.executeGetCameraParamFromServer();
        await(() -> params.size() == 1);
        new File(cloudRoot, "calibration/" + Build.MODEL + ".dat").delete();
        provider.executeGetCameraParamFromServer();
        await(() -> params.size() == 2);
        for (double[] p : params)
            assertArrayEquals(new double[] {-1, -1, -1, -1}, p, 0);
    }

    @Test
    public void syncMarkersDeletesThenFetchesWithProgressPastFailures() throws Exception {
        cloudMarker("s1", CLOUD_DB);
        localMarker(start(), "old", "2020-01-01T00:00:00", true);
        SyncRecorder sync = new SyncRecorder();
        // Deletions come first: "old" goes before any download.
        RecognitionDataProvider.SyncMarkers(activity, new String[] {"s1", "gone"}, new String[] {"old"},
                new CloudRecognitionInfo(new String[0]), sync);
        await(() -> sync.done);
        // Progress is index over count times 100: s1 at 0/2 = 0.0; "gone" fails, which is the
        // error, and because cancel is false the sync goes on to 1/2 = 50.0 with no marker, then
        // completes true.
        assertEquals(Arrays.asList("0.0 s1", "error", "50.0 null", "complete true"), sync.events);
        assertEquals(Arrays.asList("s1"), localIds());
        assertFalse(appFile("markers/old.dat").exists());
        assertArrayEquals("s1".getBytes(), Files.readAllBytes(appFile("markers/s1.dat").toPath()));

        // Only deletions: complete once they are done.
        SyncRecorder deletions = new SyncRecorder();
        RecognitionDataProvider.SyncMarkers(activity, new String[0], new String[] {"s1"},
                new CloudRecognitionInfo(new String[0]), deletions);
        // With nothing to fetch, completion is reported synchronously once the deletions are done.
        assertEquals(Arrays.asList("complete true"), deletions.events);
        assertEquals(Collections.emptyList(), localIds());
        assertFalse(appFile("markers/s1.dat").exists());
    }

    @Test
    public void localSyncAppliesTheCloudDiffUpdatesFirst() throws Exception {
        cloudMarker("k1", "\"markerUpdateDate\":\"2024-01-01T00:00:00\",\"markerCustomData\":\"new\"," + CLOUD_DB);
        cloudMarker("k3", "\"markerUpdateDate\":\"2020-01-01T00:00:00\",\"markerCustomData\":\"new\"," + CLOUD_DB);
        cloudMarker("n1", "\"markerUpdateDate\":\"2024-02-01T00:00:00\"," + CLOUD_DB);
        cloudMarker("n2", "\"markerUpdateDate\":\"2023-01-01T00:00:00\"," + CLOUD_DB);
        RecognitionDataProvider provider = start();
        for (String id : new String[] {"k1", "k2", "k3"})
            localMarker(provider, id, "2020-01-01T00:00:00", true);
        // b1 is in the bundled database, which the cloud diff does not touch.
        localMarker(provider, "b1", "2020-01-01T00:00:00", false);
        SyncRecorder sync = new SyncRecorder();
        provider.executeSyncLocalMarkers(false, sync);
        await(() -> sync.done);
        // k2 is gone from the cloud, k1 changed there, n1 and n2 are new (newest first); k3 is current
        // and the bundled b1 is not the cloud's.
        assertEquals(Arrays.asList("0.0 k1", "33.3 n1", "66.7 n2", "complete true"), sync.events);
        assertEquals(Arrays.asList("b1", "k1", "k3", "n1", "n2"), localIds());
        LocalRecognitionService local = new LocalRecognitionService(activity);
        assertEquals("new", local.getMarker("k1").getCustomData());
        assertEquals("old", local.getMarker("k3").getCustomData());
        assertFalse(appFile("markers/k2.dat").exists());
        assertTrue(appFile("markers/n2.dat").isFile());
    }

    @Test
    public void localSyncLeavesOutAMarkerWithoutAnAccessDate() throws Exception {
        for (String id : new String[] {"a", "b"})
            cloudMarker(id, "\"markerUpdateDate\":\"2024-01-01T00:00:00\",\"markerCustomData\":\"new\"," + CLOUD_DB);
        RecognitionDataProvider provider = start();
        localMarker(provider, "a", "2020-01-01T00:00:00", true);
        localMarker(provider, "b", "2020-01-01T00:00:00", true);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bradavan.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // With its access date cleared, a ranks for no cache room.
        db.execSQL("UPDATE Markers SET lastAccessDate=NULL WHERE markerId='a'");
        db.close();
        // Room for one update: it goes to b, the one accessed, and a's dates do not shift b's.
        SyncRecorder sync = new SyncRecorder();
        RecognitionManager.MarkerCacheSize = 1;
        try {
            // The limit is restored as soon as this call returns, before the sync completes, so
            // the sync takes its room from the limit at the call.
            provider.executeSyncLocalMarkers(false, sync);
        } finally {
            RecognitionManager.MarkerCacheSize = 9999;
        }
        await(() -> sync.done);
        assertEquals(Arrays.asList("0.0 b", "complete true"), sync.events);
    }

    @Test
    public void cancelledLocalSyncFreesItsFlagAndAFullCacheSyncsNothing() throws Exception {
        // A marker whose database lacks "cloud" cannot be read, so its download fails.
        cloudMarker("bad", "\"markerDatabase\":{\"id\":\"d9\",\"code\":\"x\",\"customData\":\"\"}");
        RecognitionDataProvider provider = start();
        SyncRecorder sync = new SyncRecorder();
        sync.cancel = true;
        provider.executeSyncLocalMarkers(false, sync);
        await(() -> sync.done);
        // The recorder cancels on the error, so the sync ends with complete false and no progress.
        assertEquals(Arrays.asList("error", "complete false"), sync.events);

        localMarker(provider, "b1", "2020-01-01T00:00:00", false);
        SyncRecorder full = new SyncRecorder();
        RecognitionManager.MarkerCacheSize = 1;
        try {
            // The bundled b1 fills the only slot, so the sync downloads nothing and reports
            // complete false synchronously.
            provider.executeSyncLocalMarkers(false, full);
        } finally {
            RecognitionManager.MarkerCacheSize = 9999;
        }
        assertEquals(Arrays.asList("complete false"), full.events);
    }

    @Test
    public void singleMarkerSyncSavesOrReportsTheError() throws Exception {
        cloudMarker("s1", CLOUD_DB);
        RecognitionDataProvider provider = start();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        ISyncMarkerCallback callback = new ISyncMarkerCallback() {
            public void onSyncMarkerSuccess(Marker marker) { results.add("ok " + marker.getMarkerId()); }
            public void onSyncMarkerError(String error) { results.add("error"); }
        };
        provider.executeSyncMarker("s1", callback);
        provider.executeSyncMarker("none", callback);
        // The two requests run at the same time, so their order is not fixed and containsAll is
        // used.
        await(() -> results.size() == 2);
        assertTrue(results.containsAll(Arrays.asList("ok s1", "error")));
        assertTrue(appFile("markers/s1.dat").isFile());
        offline(true);
        provider.executeSyncMarker("s1", callback);
        // Offline, the error comes back synchronously as the third result.
        assertEquals("error", results.get(2));
    }

    /** Records a model download; done on completion or error. */
    static class ModelRecorder implements IProgressListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Set on completion or error, the two calls that end a download.
         */
        boolean done;
        public void onProgressUpdate(double progress, int id, String code) { events.add("progress"); }
        public void onError(int errorCode, String code, String message) { events.add("error " + message); done = true; }
        public void onDownloadCompleted(int id, String code) { events.add("completed " + code); done = true; }
    }

    @Test
    public void deepModelIsDownloadedWhenChangedOrMissingAndKeptOffline() throws Exception {
        // 20000 bytes makes a download long enough to report progress before it completes.
        byte[] model = new byte[20000];
        Arrays.fill(model, (byte) 7);
        cloudFile("files/dm.bin", model);
        cloudFile("models/dm.json", ("{\"id\":3,\"quantized\":true,\"height\":224,\"width\":224,\"channel\":3,\"batch\":1,"
                + "\"listClass\":[\"cat\",\"dog\"],\"file\":\"dm.bin\"}").getBytes());
        start();
        ModelRecorder first = new ModelRecorder();
        manager.getDeepRecognitionModelFromCloud("dm", first);
        await(() -> first.done);
        // More than two events: progress updates came before the final completion.
        assertTrue(first.events.size() > 2);
        assertEquals("completed dm", first.events.get(first.events.size() - 1));
        // The downloaded bytes are saved as deepModels/<code>.tflite.
        assertArrayEquals(model, Files.readAllBytes(appFile("deepModels/dm.tflite").toPath()));
        assertEquals(Arrays.asList("cat", "dog"), manager.getDeepRecognitionModelData("dm").getListClass());

        // Another provider (no cached model) asks the cloud: current, so no download.
        RecognitionDataProvider other = new RecognitionDataProvider(activity, new CloudRecognitionInfo(new String[0]), manager, "dev");
        ModelRecorder current = new ModelRecorder();
        other.executeGetDeepModel("dm", current);
        await(() -> current.done);
        // The cloud says the model is current, so the provider completes without downloading or
        // reporting progress.
        assertEquals(Arrays.asList("completed dm"), current.events);

        offline(true);
        ModelRecorder stored = new ModelRecorder();
        // With no cloud info and no network, the model file alone is enough to complete.
        new RecognitionDataProvider(activity, null, manager, "dev").executeGetDeepModel("dm", stored);
        assertEquals(Arrays.asList("completed dm"), stored.events);
        appFile("deepModels/dm.tflite").delete();
        ModelRecorder missing = new ModelRecorder();
        new RecognitionDataProvider(activity, null, manager, "dev").executeGetDeepModel("dm", missing);
        // Offline and without the file, the error carries this message.
        assertEquals(Arrays.asList("error Connection NOT available"), missing.events);

        offline(false);
        // Changing one byte changes the model the cloud serves.
        model[0] = 8;
        cloudFile("files/dm.bin", model);
        // The provider that holds the model in memory answers at once, file or not.
        ModelRecorder cached = new ModelRecorder();
        other.executeGetDeepModel("dm", cached);
        assertEquals(Arrays.asList("completed dm"), cached.events);
        ModelRecorder changed = new ModelRecorder();
        // A fresh provider sees the changed cloud model and downloads it again.
        new RecognitionDataProvider(activity, new CloudRecognitionInfo(new String[0]), manager, "dev").executeGetDeepModel("dm", changed);
        await(() -> changed.done);
        assertEquals("completed dm", changed.events.get(changed.events.size() - 1));
        assertArrayEquals(model, Files.readAllBytes(appFile("deepModels/dm.tflite").toPath()));
    }

    @Test
    public void bundledDataIsLoadedAndThePrecompiledDatabaseCopiedOnce() throws Exception {
        // A new process: the precompiled database has not been looked for yet.
        for (String name : new String[] {"_dbChecked", "_databasePath"}) {
            Field field = SQLiteRecognitionStorageOpenHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("_dbChecked") ? (Object) false : null);
        }
        File dbFile = new File(folders.getRoot(), "bradavan.db");
        // A version 4 store with the row 'pre' becomes the precompiled database bundled in the
        // assets.
        SQLiteDatabase db = new SQLiteRecognitionStorageOpenHelper(activity, dbFile.getPath(), 4).getWritableDatabase();
        db.execSQL("INSERT INTO Markers (markerId) VALUES ('pre')");
        db.close();
        File apk = folders.newFile("assets.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        String json = "{\"markerId\":\"j1\",\"markerDescriptor\":\"" + Base64.getEncoder().encodeToString("j1".getBytes())
                + "\",\"markerCustomData\":\"\",\"markerUpdateDate\":\"2024-01-01T00:00:00\",\"cacheEnabled\":true,"
                + "\"publishedFrom\":\"null\",\"publishedTo\":\"null\"}";
        Object[][] entries = {{"markers/j1.json", json.getBytes()}, {"markers3D/t.obj", "3d".getBytes()},
                {"markers_dataset/city.dat", "ds".getBytes()}, {"databases/bradavan.db", Files.readAllBytes(dbFile.toPath())}};
        for (Object[] entry : entries) {
            // Each entry goes under assets/ so the AssetManager built from this archive lists it
            // as an asset.
            zip.putNextEntry(new ZipEntry("assets/" + entry[0]));
            zip.write((byte[]) entry[1]);
        }
        zip.close();
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden, so everything else comes from the activity.
        Context app = new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() { return assets; }
        };

        RecognitionDataProvider provider = new RecognitionDataProvider(app, new CloudRecognitionInfo(new String[0]), manager, "dev");
        provider.loadLocalMarkersOnStartup(false);
        provider.loadLocalMarkers3DOnStartup(false);
        provider.loadLocalMarkerDatabaseOnStartup(false);
        // The bundled marker j1 is added to the copied database, which already holds pre.
        assertEquals(Arrays.asList("j1", "pre"), localIds());
        assertArrayEquals("j1".getBytes(), Files.readAllBytes(appFile("markers/j1.dat").toPath()));
        assertArrayEquals("3d".getBytes(), Files.readAllBytes(appFile("markers3D/t.obj").toPath()));
        assertArrayEquals("ds".getBytes(), Files.readAllBytes(appFile("markers_dataset/city.dat").toPath()));

        // Once copied, the store is the app's own: the bundled copy does not come back.
        new LocalRecognitionService(app).deleteMarker(app, "pre");
        // Constructing the provider is where a precompiled database would be copied in.
        new RecognitionDataProvider(app, null, manager, "dev");
        assertNull(new LocalRecognitionService(app).getMarker("pre"));
        assertNotNull(new LocalRecognitionService(app).getMarker("j1"));
    }

    @Test
    public void olderDatabasesGetTheModelsTableWithTheColumnsTheModelsUse() throws Exception {
        // Before version 5 there is no models table: version 3 opens at the callers' version 4,
        // version 4 at 6, where the upgrade steps end.
        for (int[] upgrade : new int[][] {{3, 4}, {4, 6}}) {
            File file = new File(folders.getRoot(), "v" + upgrade[0] + ".db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE Markers (markerId PRIMARY KEY, markerDatabaseId, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, lastAccessDate, arLogoEnabled)");
            old.execSQL("CREATE TABLE MarkersDatabases (id PRIMARY KEY, code, customData, cloud, updateDate, downloadDate, lastAccessDate)");
            old.setVersion(upgrade[0]);
            old.close();
            SQLiteDatabase db = new SQLiteRecognitionStorageOpenHelper(activity, file.getPath(), upgrade[1]).getWritableDatabase();
            // The insert succeeds only if the upgrade created RecognitionModels with these
            // columns.
            db.execSQL("INSERT INTO RecognitionModels (id, code, height, width, channel, batch, listClass) VALUES (1, 'dm', 224, 224, 3, 1, '[]')");
            android.database.Cursor c = db.rawQuery("SELECT height, listClass FROM RecognitionModels WHERE code='dm'", null);
            assertTrue(c.moveToFirst());
            assertEquals(224, c.getInt(0));
            c.close();
            db.close();
        }
    }
}
