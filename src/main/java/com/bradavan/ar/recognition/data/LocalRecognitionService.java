/*
 * Keeps markers, their marker databases and deep models as SQLite rows, and deletes the matching
 * files along with marker and model rows. Reads build model objects column by column, turning the
 * stored JSON date strings back into Dates; writes turn them into strings and choose, on a key
 * conflict, between replacing the old row and keeping it. Reading or saving a marker stamps
 * lastAccessDate, and deleteOldestMarkers evicts by that stamp. Marker deletions can ask
 * RecognitionManager to resync the engine with the markers folder. deleteObsoleteLocalData is
 * static and opens and closes a helper of its own.
 */
package com.bradavan.ar.recognition.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The local store of markers, marker databases and deep models: rows in the tables that
 * SQLiteRecognitionStorageOpenHelper declares, with each marker's descriptor in
 * markers/&lt;id&gt;.dat and each model in deepModels/&lt;code&gt;.tflite under the app data path.
 * It opens the same database file, with the same version, as LocalRenderingService.
 */
public class LocalRecognitionService {
    /**
     * Name and version go to both the precompiled-database loader and the open helper; changing
     * them here alone would stop this class opening the same file and version as
     * LocalRenderingService.
     */
    static final String DATABASE_NAME = "bradavan.db";
    static final int DATABASE_VERSION = 4;
    static final String MARKERS_TABLENAME = "Markers";
    static final String MARKERSDATABASES_TABLENAME = "MarkersDatabases";
    static final String MODELS_TABLENAME = "RecognitionModels";

    protected SQLiteRecognitionStorageOpenHelper _databaseHelper;

    /**
     * Leaves _databaseHelper null; every instance method dereferences it, so a subclass using this
     * constructor must set the helper before calling them.
     */
    protected LocalRecognitionService() {
    }

    public LocalRecognitionService(Context context) {
        _databaseHelper = openHelper(context);
    }

    /**
     * Shared by the constructor and deleteObsoleteLocalData, so both open the database by the same
     * two steps in the same order: the precompiled load, then the helper.
     */
    private static SQLiteRecognitionStorageOpenHelper openHelper(Context context) {
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context, DATABASE_NAME, DATABASE_VERSION);
        return new SQLiteRecognitionStorageOpenHelper(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * The app data path is joined with no separator added, so it must already end in one; id abc
     * gives the app data path followed by markers/abc.dat.
     */
    private static File markerFile(Context context, String markerId) {
        return new File(RecognitionManager.getAppDataPath(context) + "markers/" + markerId + ".dat");
    }

    /**
     * Same layout as markerFile: code x gives deepModels/x.tflite under the app data path.
     */
    private static File modelFile(Context context, String code) {
        return new File(RecognitionManager.getAppDataPath(context) + "deepModels/" + code + ".tflite");
    }

    /**
     * Returns null when no row has this id. The marker comes with its database and without its
     * descriptor; reading it counts as an access, so its lastAccessDate is set to now.
     */
    public Marker getMarker(String markerId) {
        // Writable rather than readable because a found marker gets its lastAccessDate updated
        // below.
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // The LEFT JOIN keeps a marker whose markerDatabaseId is NULL or names no database row,
        // with the d columns then NULL. Those columns are aliased because m also has customData,
        // updateDate and downloadDate, and the getColumnIndex lookups below read the marker's own
        // values by those names.
        Cursor cursor = db.rawQuery("SELECT m.*, d.id AS dbId, d.code AS dbCode, d.customData AS dbCustomData, d.cloud AS dbCloud, "
                + "d.updateDate AS dbUpdateDate, d.downloadDate AS dbDownloadDate FROM " + MARKERS_TABLENAME + " m LEFT JOIN "
                + MARKERSDATABASES_TABLENAME + " d ON d.id = m.markerDatabaseId WHERE m.markerId=?", new String[]{markerId});
        Marker marker = null;
        // Only the first matching row is turned into a marker.
        if (cursor.moveToFirst()) {
            marker = new Marker();
            marker.setMarkerId(cursor.getString(cursor.getColumnIndex("markerId")));
            marker.setCustomData(cursor.getString(cursor.getColumnIndex("customData")));
            marker.setPublishedFrom(Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("publishedFrom"))));
            marker.setPublishedTo(Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("publishedTo"))));
            // Booleans are stored as 1 or 0; any value other than 1 reads as false.
            marker.setCacheEnabled(cursor.getInt(cursor.getColumnIndex("cacheEnabled")) == 1);
            marker.setUpdateDate(Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("updateDate"))));
            marker.setDownloadDate(Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("downloadDate"))));
            marker.setArLogoEnabled(cursor.getInt(cursor.getColumnIndex("arLogoEnabled")) == 1);
            // A NULL dbId means the join found no database row, so the marker is returned with no
            // database.
            if (!cursor.isNull(cursor.getColumnIndex("dbId"))) {
                marker.setDatabase(new MarkerDatabase(cursor.getString(cursor.getColumnIndex("dbId")),
                        cursor.getString(cursor.getColumnIndex("dbCode")),
                        cursor.getString(cursor.getColumnIndex("dbCustomData")),
                        cursor.getInt(cursor.getColumnIndex("dbCloud")) == 1,
                        Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("dbUpdateDate"))),
                        Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("dbDownloadDate")))));
            }
        }
        cursor.close();
        // The stamp is written only for a found marker. deleteOldestMarkers sorts these stamps as
        // stored strings, so they must be written in one format for the order to follow time.
        if (marker != null)
            db.execSQL("UPDATE " + MARKERS_TABLENAME + " SET lastAccessDate=? WHERE markerId=?",
                    new String[]{Convert.DateToJSONString(new Date()), markerId});
        return marker;
    }

    /**
     * replace=true writes over the row with the same id; with replace=false a second row with that
     * id is refused. The marker's database row is always written with the newest values.
     */
    public void saveMarker(Marker marker, boolean replace) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // One timestamp for both rows, so a save gives the marker and its database the same
        // lastAccessDate.
        String now = Convert.DateToJSONString(new Date());
        MarkerDatabase database = marker.getDatabase();
        ContentValues values = new ContentValues();
        values.put("markerId", marker.getMarkerId());
        // A marker with no database is stored with a NULL markerDatabaseId; getMarker then returns
        // it without a database, and the inner join in getMarkersSyncRequestData leaves it out.
        values.put("markerDatabaseId", database != null ? database.getId() : null);
        values.put("customData", marker.getCustomData());
        values.put("publishedFrom", Convert.DateToJSONString(marker.getPublishedFrom()));
        values.put("publishedTo", Convert.DateToJSONString(marker.getPublishedTo()));
        values.put("cacheEnabled", marker.isCacheEnabled() ? 1 : 0);
        values.put("updateDate", Convert.DateToJSONString(marker.getUpdateDate()));
        values.put("downloadDate", Convert.DateToJSONString(marker.getDownloadDate()));
        values.put("lastAccessDate", now);
        values.put("arLogoEnabled", marker.isArLogoEnabled() ? 1 : 0);
        // With replace=false and an existing row, the marker row keeps all its old values, its old
        // lastAccessDate included, while the database row below is still written.
        db.insertWithOnConflict(MARKERS_TABLENAME, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        if (database != null) {
            ContentValues dbValues = new ContentValues();
            dbValues.put("id", database.getId());
            dbValues.put("code", database.getCode());
            dbValues.put("customData", database.getCustomData());
            dbValues.put("cloud", database.isCloud() ? 1 : 0);
            dbValues.put("updateDate", Convert.DateToJSONString(database.getUpdateDate()));
            dbValues.put("downloadDate", Convert.DateToJSONString(database.getDownloadDate()));
            dbValues.put("lastAccessDate", now);
            // Always REPLACE, so a database row shared by several markers holds whatever copy of
            // its fields came with the marker saved last: saving markers A then B of database D
            // leaves D with B's copy.
            db.insertWithOnConflict(MARKERSDATABASES_TABLENAME, null, dbValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Removes the row and the .dat file of one marker.
     */
    public void deleteMarker(Context context, String markerId) {
        deleteMarker(_databaseHelper.getWritableDatabase(), context, markerId);
    }

    /**
     * The row goes first, then the file; File.delete's result is not read, so a missing .dat file
     * raises nothing.
     */
    private static void deleteMarker(SQLiteDatabase db, Context context, String markerId) {
        // Removes every row with this id.
        db.delete(MARKERS_TABLENAME, "markerId=?", new String[]{markerId});
        markerFile(context, markerId).delete();
    }

    /**
     * When recognition is running the engine reloads its marker folder afterwards, so it drops the
     * deleted markers too.
     */
    public void deleteMarkers(Context context, String[] markersId, boolean isRecognitionManagerRunning) {
        // Each id goes through the instance deleteMarker, which fetches the writable database for
        // each marker.
        for (String markerId : markersId)
            deleteMarker(context, markerId);
        // One resync after all deletions rather than one per marker.
        if (isRecognitionManagerRunning)
            RecognitionManager.syncMarkersWithFolder();
    }

    /**
     * The markers of cloud databases, by id: the ones the cloud can update or delete in a sync.
     */
    public HashMap<String, MarkerSyncRequestData> getMarkersSyncRequestData() {
        // The inner join with d.cloud=1 leaves out markers with no database row and markers of
        // databases that are not cloud ones.
        HashMap<String, MarkerSyncRequestData> result = new HashMap<String, MarkerSyncRequestData>();
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery("SELECT m.markerId, m.updateDate, m.lastAccessDate FROM "
                + MARKERS_TABLENAME + " m JOIN " + MARKERSDATABASES_TABLENAME + " d ON d.id = m.markerDatabaseId WHERE d.cloud=1", null);
        // Columns are read by position in the SELECT order: markerId, updateDate, lastAccessDate.
        // A repeated markerId would overwrite the earlier map entry.
        while (cursor.moveToNext()) {
            result.put(cursor.getString(0), new MarkerSyncRequestData(Convert.JSONDateToJavaDate(cursor.getString(1)),
                    Convert.JSONDateToJavaDate(cursor.getString(2))));
        }
        cursor.close();
        return result;
    }

    public int getLocalMarkersCount() {
        // The long count is narrowed to int, exact up to Integer.MAX_VALUE rows.
        return (int) DatabaseUtils.queryNumEntries(_databaseHelper.getReadableDatabase(), MARKERS_TABLENAME);
    }

    /**
     * Deletes the count least recently accessed markers, never the one with markerToKeepId.
     */
    public void deleteOldestMarkers(int count, String markerToKeepId, boolean isRecognitionManagerRunning, Context context) {
        // The kept marker is excluded before LIMIT, so it never takes one of the count slots: with
        // count 3 and the kept marker the oldest, the next three oldest are deleted. Ascending
        // order puts the least recent first, and SQLite sorts NULL lastAccessDate values before
        // all others, so those rows go first.
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery("SELECT markerId FROM " + MARKERS_TABLENAME
                + " WHERE markerId<>? ORDER BY lastAccessDate LIMIT ?", new String[]{markerToKeepId, String.valueOf(count)});
        List<String> markersId = new ArrayList<String>();
        while (cursor.moveToNext())
            markersId.add(cursor.getString(0));
        cursor.close();
        // The ids are all read and the cursor closed before any row is deleted.
        deleteMarkers(context, markersId.toArray(new String[0]), isRecognitionManagerRunning);
    }

    /**
     * Returns null when no model has this code.
     */
    public DeepModel getDeepModel(String code) {
        // A readable database suffices here because, unlike getMarker, nothing is stamped on read.
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM " + MODELS_TABLENAME + " WHERE code=?",
                new String[]{code});
        DeepModel model = null;
        if (cursor.moveToFirst()) {
            // Columns are looked up by name, so their order in the table does not matter;
            // listClass holds the string form written by saveDeepModel.
            model = new DeepModel(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("code")),
                    cursor.getString(cursor.getColumnIndex("localHash")),
                    cursor.getString(cursor.getColumnIndex("serverHash")),
                    Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("updateDate"))),
                    Convert.JSONDateToJavaDate(cursor.getString(cursor.getColumnIndex("downloadDate"))),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getInt(cursor.getColumnIndex("quantized")) == 1,
                    cursor.getInt(cursor.getColumnIndex("height")),
                    cursor.getInt(cursor.getColumnIndex("width")),
                    cursor.getInt(cursor.getColumnIndex("channel")),
                    cursor.getInt(cursor.getColumnIndex("batch")),
                    cursor.getString(cursor.getColumnIndex("listClass")));
        }
        cursor.close();
        return model;
    }

    /**
     * Same rule as saveMarker: replace=true writes over the row with the same id.
     */
    public void saveDeepModel(DeepModel model, boolean replace) {
        // No access date is written for models, so they take no part in the least-recently-used
        // eviction that markers have.
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("code", model.getCode());
        values.put("localHash", model.getLocalHash());
        values.put("serverHash", model.getServerHash());
        values.put("updateDate", Convert.DateToJSONString(model.getUpdateDate()));
        values.put("downloadDate", Convert.DateToJSONString(model.getDownloadDate()));
        values.put("url", model.getUrl());
        values.put("quantized", model.getQuantized() ? 1 : 0);
        values.put("height", model.getHeight());
        values.put("width", model.getWidth());
        values.put("channel", model.getChannel());
        values.put("batch", model.getBatch());
        values.put("listClass", model.getListClassAsString());
        _databaseHelper.getWritableDatabase().insertWithOnConflict(MODELS_TABLENAME, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes the row and the .tflite file of one model.
     */
    public void deleteModel(Context context, String code) {
        // Rows are matched by code, not by id, and the .tflite file is named by the same code.
        _databaseHelper.getWritableDatabase().delete(MODELS_TABLENAME, "code=?", new String[]{code});
        modelFile(context, code).delete();
    }

    /**
     * Deletes the markers whose publish window has ended, and with deleteFilesNotInSqlite the
     * marker and model files that no row names. When recognition is running the engine reloads its
     * marker folder afterwards.
     */
    public static void deleteObsoleteLocalData(Context context, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning) {
        // Opens its own helper through the same openHelper steps as the constructor, since there
        // is no instance here.
        SQLiteRecognitionStorageOpenHelper helper = openHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Both sides are JSON date strings compared as text, so the test follows time only as far
        // as that format sorts in time order. A NULL publishedTo never satisfies the comparison,
        // so markers with no end date are kept.
        Cursor cursor = db.rawQuery("SELECT markerId FROM " + MARKERS_TABLENAME + " WHERE publishedTo<?",
                new String[]{Convert.DateToJSONString(new Date())});
        List<String> expired = new ArrayList<String>();
        while (cursor.moveToNext())
            expired.add(cursor.getString(0));
        cursor.close();
        // The static deleteMarker runs on this helper's database and removes the row and the .dat
        // file of each expired marker.
        for (String markerId : expired)
            deleteMarker(db, context, markerId);
        if (deleteFilesNotInSqlite) {
            // Runs after the expired rows are gone, so it also removes any .dat file whose delete
            // above did not succeed.
            deleteFilesNotInTable(db, new File(RecognitionManager.getAppDataPath(context) + "markers"), ".dat", MARKERS_TABLENAME, "markerId");
            deleteFilesNotInTable(db, new File(RecognitionManager.getAppDataPath(context) + "deepModels"), ".tflite", MODELS_TABLENAME, "code");
        }
        // Closed here because this helper is held nowhere else; the resync below does not use it.
        helper.close();
        if (isRecognitionManagerRunning)
            RecognitionManager.syncMarkersWithFolder();
    }

    private static void deleteFilesNotInTable(SQLiteDatabase db, File folder, String extension, String table, String keyColumn) {
        // listFiles returns null when the folder is missing or cannot be listed, and then nothing
        // is deleted.
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            // Only names ending in the extension are checked, against the key with the extension
            // cut off: abc.dat is kept while a row has markerId abc and deleted otherwise. Files
            // with other names are left alone.
            if (name.endsWith(extension) && DatabaseUtils.queryNumEntries(db, table, keyColumn + "=?",
                    new String[]{name.substring(0, name.length() - extension.length())}) == 0)
                file.delete();
        }
    }
}
