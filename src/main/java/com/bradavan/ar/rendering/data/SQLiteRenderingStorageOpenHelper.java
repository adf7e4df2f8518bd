package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;

/**
 * Opens the same database as the recognition helper and adds the tables of the scenes and media
 * elements that {@link LocalRenderingService} reads and writes.
 */
public class SQLiteRenderingStorageOpenHelper extends SQLiteRecognitionStorageOpenHelper {

    public SQLiteRenderingStorageOpenHelper(final Context context, final String databaseName, final int databaseVersion) {
        super(context, databaseName, databaseVersion);
    }

    /**
     * The recognition helper may have created this database at the same version already, so the
     * tables are made on every open rather than only in onCreate.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkerScene (markerId, patternCode INTEGER, sceneId, sceneJSON, updateDate, downloadDate, lastAccessDate, cacheEnabled INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MediaElements (id PRIMARY KEY, fileHash, fileUrl, updateDate, downloadDate, lastAccessDate)");
    }
}
