/*
 * Caches marker scenes and media elements in a local SQLite database on top of the marker store
 * inherited from LocalRecognitionService. Every instance opens the same database file through
 * getSQLiteStorageOpenHelper, and reads and writes go through the inherited _databaseHelper. Reads
 * of scenes and media stamp lastAccessDate on the rows they return. Saving or deleting a marker
 * also saves or deletes its scenes. deleteObsoleteLocalData runs the parent cleanup first and then
 * removes scenes whose marker no longer exists.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;
import com.bradavan.commons.StringJoiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class (extends {@link LocalRecognitionService}) to handle locally cached marker and marker scene data.
 * Important: all data access methods should NOT be used in the main Activity thread!
 * Features provided:
 * 	- query marker scene info
 * 	- update cached marker info and scene data with the corresponding one found on the cloud
 * 	- remove old/unused data */
public class LocalRenderingService extends LocalRecognitionService {
    /**
     * Table holding one row per marker scene, keyed in practice by markerId plus patternCode; the
     * delete and cleanup queries below rely on that pair and on a markerId column.
     */
    static final String MARKERSCENE_TABLENAME = "MarkerScene";
    /**
     * Table holding one row per media element, looked up and deleted by its id column.
     */
    static final String MEDIAELEMENT_TABLENAME = "MediaElements";

    /**
     * Constructor, initializes a instance of the service to access locally cached data.
     * @param context the app context
     */
    public LocalRenderingService(Context context) {
        super();
        // The helper has to be set before any data method runs, because all of them read
        // _databaseHelper.
        _databaseHelper = getSQLiteStorageOpenHelper(context);
        // Opens the database once here, so creation or upgrade happens in the constructor and not
        // on the first query.
        _databaseHelper.getReadableDatabase();
    }

    /**
     * Both calls must use the same file name and version, so the precompiled load and the helper
     * refer to the same database.
     */
    protected static SQLiteRenderingStorageOpenHelper getSQLiteStorageOpenHelper(Context context){
        SQLiteRenderingStorageOpenHelper.loadPrecompiledDatabase(context, "bradavan.db", 4);
        return new SQLiteRenderingStorageOpenHelper(context, "bradavan.db", 4);
    }

    /**
     * Returns the cached scenes matching the filters and stamps their lastAccessDate; an empty
     * markerId or sceneId turns off that filter, and with both empty every row is returned and
     * stamped.
     */
    public List<MarkerScene> getMarkerScenes(String markerId, int patternCode, String sceneId){
        String query = "select * from " + MARKERSCENE_TABLENAME;
        List<MarkerScene> records = new ArrayList<MarkerScene>();
        String whereClause;
        String[] parameters = new String[3];
        List<String> queryArgs = new ArrayList<String>();
        // patternCode filters only together with markerId, matching how the cloud request sends
        // pCode only with mfId.
        if(!"".equals(markerId)) {
            parameters[0] = "markerId=?";
            // The pattern code is written into the SQL as a literal number, so queryArgs holds
            // only the string placeholders.
            parameters[1] = "patternCode=" + Integer.toString(patternCode);
            // queryArgs must follow the placeholder order of the joined clause: markerId first,
            // then sceneId.
            queryArgs.add(String.valueOf(markerId));
        }
        if(!"".equals(sceneId)){
            parameters[2] = "sceneId=?";
            queryArgs.add(String.valueOf(sceneId));
        }
        String[] whereArgs = queryArgs.toArray(new String[0]);
        // Null slots are skipped by the join. For example, markerId "m1", patternCode 2 and an
        // empty sceneId give "markerId=? and patternCode=2" with args {"m1"}.
        whereClause = StringJoiner.join(" and ", parameters, StringJoiner.StringJoinOption.IgnoreNullValues);
        if(whereClause != null && !whereClause.isEmpty()) {
            query += " where "+whereClause;
        }
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // A read-write handle is taken because the same handle runs the lastAccessDate update
        // after the read.
        Cursor cursor = db.rawQuery(query, whereArgs);
        if(cursor.getCount() > 0) {
            int markerIdColumnIndex = cursor.getColumnIndex("markerId");
            int sceneIdColumnIndex = cursor.getColumnIndex("sceneId");
            int sceneJSONColumnIndex = cursor.getColumnIndex("sceneJSON");
            int downloadDateColumnIndex = cursor.getColumnIndex("downloadDate");
            int updateDateColumnIndex = cursor.getColumnIndex("updateDate");
            int patternCodeColumnIndex = cursor.getColumnIndex("patternCode");
            int cacheEnabledColumnIndex = cursor.getColumnIndex("cacheEnabled");

            // moveToNext starts before the first row, so the loop visits each matching row once.
            while (cursor.moveToNext()) {
                MarkerScene markerScene = new MarkerScene(cursor.getString(markerIdColumnIndex),
                        cursor.getInt(patternCodeColumnIndex),
                        cursor.getString(sceneIdColumnIndex),
                        cursor.getString(sceneJSONColumnIndex),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateColumnIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateColumnIndex)),
                        cursor.getInt(cacheEnabledColumnIndex) == 1);
                records.add(markerScene);
            }
        }
        cursor.close();
        // Reuses the select's where clause and args, so exactly the rows just read get the current
        // time as their last access.
        String update = "update " + MARKERSCENE_TABLENAME + " SET lastAccessDate='"+ Convert.DateToJSONString(new Date())+"'";
        if(whereClause != null && !whereClause.isEmpty()) {
            update += " where "+whereClause;
        }
        db.execSQL(update, whereArgs);
        return records;
    }

    /**
     * Replaces the cached scenes of a marker. It first deletes the rows for markerId and each
     * scene's pattern code, then inserts every scene in the list. A null list only logs and
     * changes nothing.
     */
    public void saveMarkerScenes(List<MarkerScene> markerScenes, String markerId){
        Log.w("saveMarkerScenes","saving marker "+markerId);
        if(markerScenes == null)
            Log.e("saveMarkerScenes","markerScenes IS NULL");
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        if(markerScenes != null) {
            for(MarkerScene m : markerScenes){
                // The delete is keyed on the markerId argument, while the inserts below take the
                // id stored in each scene.
                db.delete(MARKERSCENE_TABLENAME, "markerId=? AND patternCode="+m.getPatternCode(), new String[]{String.valueOf(markerId)});
            }
        }
        if(markerScenes != null) {
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
                    MARKERSCENE_TABLENAME);
            final int markerIdColumnIndex = ih.getColumnIndex("markerId");
            final int sceneIdColumnIndex = ih.getColumnIndex("sceneId");
            final int sceneJSONColumnIndex = ih.getColumnIndex("sceneJSON");
            final int updateDateColumnIndex = ih.getColumnIndex("updateDate");
            final int downloadDateColumnIndex = ih.getColumnIndex("downloadDate");
            final int lastAccessDateColumnIndex = ih.getColumnIndex("lastAccessDate");
            final int patternCodeColumnIndex = ih.getColumnIndex("patternCode");
            final int cacheEnabledColumnIndex = ih.getColumnIndex("cacheEnabled");
            try {
                // Locking is turned off only for the insert loop, and the finally block always
                // turns it back on.
                db.setLockingEnabled(false);
                for (MarkerScene markerScene : markerScenes) {
                    ih.prepareForInsert();
                    ih.bind(markerIdColumnIndex, markerScene.getMarkerId());
                    ih.bind(patternCodeColumnIndex, markerScene.getPatternCode());
                    ih.bind(sceneIdColumnIndex, markerScene.getSceneId());
                    ih.bind(sceneJSONColumnIndex, markerScene.getSceneJSON());
                    ih.bind(downloadDateColumnIndex, Convert.DateToJSONString(markerScene.getDownloadDate()));
                    ih.bind(updateDateColumnIndex, Convert.DateToJSONString(markerScene.getUpdateDate()));
                    // A freshly saved scene counts as just accessed.
                    ih.bind(lastAccessDateColumnIndex, Convert.DateToJSONString(new Date()));
                    ih.bind(cacheEnabledColumnIndex, (markerScene.isCacheEnabled() ? 1 : 0));
                    ih.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ih != null) {
                    ih.close();
                }
                db.setLockingEnabled(true);
            }
        }
    }

    /**
     * Returns the cached media element with this id, or null when there is none; a hit also stamps
     * its lastAccessDate.
     */
    public MediaElement getMediaElement(String mediaElementId){
        String query = "select * from " + MEDIAELEMENT_TABLENAME + " where id=?";
        MediaElement media = null;
        boolean updateLastAccessDate = false;

        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(mediaElementId)});
        if(cursor.getCount() > 0) {
            updateLastAccessDate = true;
            int mediaIdColumnIndex = cursor.getColumnIndex("id");
            int fileHashColumnIndex = cursor.getColumnIndex("fileHash");
            int fileUrlColumnIndex = cursor.getColumnIndex("fileUrl");
            int updateDateColumnIndex = cursor.getColumnIndex("updateDate");
            int downloadDateColumnIndex = cursor.getColumnIndex("downloadDate");

            // If more than one row matched, the last row read is the one returned.
            while (cursor.moveToNext()) {
                media = new MediaElement(cursor.getString(mediaIdColumnIndex),
                        cursor.getString(fileUrlColumnIndex),
                        cursor.getString(fileHashColumnIndex),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateColumnIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateColumnIndex)));
            }
        }
        cursor.close();
        // The stamp is written only after the cursor is closed, and only when a row was found.
        if(updateLastAccessDate)
            updateMediaElementLastAccessDate(mediaElementId);
        return media;
    }

    /**
     * With replace true the insert replaces an existing row with the same key; with false it is a
     * plain insert. Errors are printed and not rethrown, so the caller gets no failure signal.
     */
    public void saveMediaElement(MediaElement mediaElement, boolean replace){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
                MEDIAELEMENT_TABLENAME);
        final int mediaIdColumnIndex = ih.getColumnIndex("id");
        final int fileHashColumnIndex = ih.getColumnIndex("fileHash");
        final int fileUrlColumnIndex = ih.getColumnIndex("fileUrl");
        final int updateDateColumnIndex = ih.getColumnIndex("updateDate");
        final int downloadDateColumnIndex = ih.getColumnIndex("downloadDate");
        final int lastAccessDateColumnIndex = ih.getColumnIndex("lastAccessDate");
        try {
            db.setLockingEnabled(false);
            if(!replace)
                ih.prepareForInsert();
            else
                ih.prepareForReplace();
            ih.bind(mediaIdColumnIndex, mediaElement.getMediaId());
            ih.bind(fileHashColumnIndex, mediaElement.getFileHash());
            ih.bind(fileUrlColumnIndex, mediaElement.getFileUrl());
            ih.bind(updateDateColumnIndex, Convert.DateToJSONString(mediaElement.getUpdateDate()));
            ih.bind(downloadDateColumnIndex, Convert.DateToJSONString(mediaElement.getDownloadDate()));
            // Saving counts as an access, like saveMarkerScenes.
            ih.bind(lastAccessDateColumnIndex, Convert.DateToJSONString(new Date()));
            ih.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(ih != null)
                ih.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Removes only the database row for this id.
     */
    public void deleteMediaElement(String mediaElementId){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        db.delete(MEDIAELEMENT_TABLENAME, "id=?", new String[]{String.valueOf(mediaElementId)});
    }

    private void updateMediaElementLastAccessDate(String mediaElementId){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }

        // The date goes into the SQL as a quoted literal, while the id is bound as a parameter.
        db.execSQL("update " + MEDIAELEMENT_TABLENAME + " SET lastAccessDate='"+ Convert.DateToJSONString(new Date())+"' WHERE id=?", new String[]{String.valueOf(mediaElementId)});
    }

    /**
     * Deletes scenes whose markerId has no row in the Markers table, so it only finds something
     * once the markers themselves are gone.
     */
    private static void deleteObsoleteMarkerScenes(SQLiteDatabase db){
        db.execSQL("DELETE from " + MARKERSCENE_TABLENAME + " where markerId NOT IN (SELECT markerId FROM Markers)", new String[]{});
    }

    @Override
    public void saveMarker(Marker marker, boolean replace){
        // The marker row is saved first by the parent, then its scenes.
        super.saveMarker(marker, replace);
        if(marker instanceof com.bradavan.ar.rendering.data.models.Marker) {
            // Only the rendering Marker subtype carries scenes. A null or empty scene list skips
            // saveMarkerScenes, so the scenes already cached for that marker stay as they are.
            if (((com.bradavan.ar.rendering.data.models.Marker) marker).getMarkerScenes() != null && ((com.bradavan.ar.rendering.data.models.Marker) marker).getMarkerScenes().size() > 0)
                saveMarkerScenes(((com.bradavan.ar.rendering.data.models.Marker) marker).getMarkerScenes(), marker.getMarkerId());
        }
    }

    @Override
    public void deleteMarkers(Context context, String[] markersId, boolean isRecognitionManagerRunning){
        // The parent removes the markers themselves; this override then removes their scenes.
        super.deleteMarkers(context, markersId, isRecognitionManagerRunning);
        // With no ids there are no scenes to delete (and no placeholder list to cut).
        if (markersId.length == 0)
            return;

        String markersIdClause="";
        String[] markersIdArgs = new String[markersId.length];
        // Builds one placeholder per id, so three ids give "?,?,?" after the trailing comma is
        // cut.
        for(int i = 0; i < markersId.length; i++){
            markersIdClause+="?,";
            markersIdArgs[i] = String.valueOf(markersId[i]);
        }
        markersIdClause = markersIdClause.substring(0, markersIdClause.length() - 1);
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Each id is bound to its own placeholder, so ids are never pasted into the SQL text.
        db.delete(MARKERSCENE_TABLENAME, "markerId IN ("+ markersIdClause +")", markersIdArgs);
    }

    /**
     * Static so it can run without an instance; it builds its own helper, which also repeats the
     * precompiled-database load.
     */
    public static void deleteObsoleteLocalData(Context context, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning){
        //first, delete old files and recognitionInfo
        LocalRecognitionService.deleteObsoleteLocalData(context, deleteFilesNotInSqlite, isRecognitionManagerRunning);
        // The order matters: the parent cleanup must have removed markers before the orphaned
        // scenes can be found.
        SQLiteDatabase db = getSQLiteStorageOpenHelper(context).getWritableDatabase();
        if(db == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        //then deleteObsoleteMarkerScenes
        deleteObsoleteMarkerScenes(db);
        // This handle belongs to the helper built here, so it is closed once the cleanup ends.
        db.close();
    }
}
