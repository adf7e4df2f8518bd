package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradavan.commons.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Opens the recognition database and can seed it from a file bundled under the "databases/" asset
 * folder. The static fields hold the single context, name and path that loadPrecompiledDatabase
 * sets up for the static helpers below.
 */
public class SQLiteRecognitionStorageOpenHelper  extends SQLiteOpenHelper {
    private static String _databaseName;
    private static boolean _dbChecked = false;
    private static Context _context = null;
    private static String _databasePath = null;

    /**
     * Only the first call in the process has any effect. Later calls, even with another context or
     * name, are ignored. databaseVersion is not used here. Copy errors are logged, not thrown.
     */
    public static void loadPrecompiledDatabase(Context context, String databaseName, int databaseVersion){
        if(!_dbChecked){
            // Set before copying, so a failed copy is not retried on the next call.
            _dbChecked = true;
            _context = context;
            _databaseName = databaseName;
            try{
                createDataBaseFromAssets();
            }catch(Exception ee)
            {
                Log.e("SQLiteStorageOpenHelper", "loadPrecompiledDatabase error:" + ee.getMessage());
            }
        }
    }

    public SQLiteRecognitionStorageOpenHelper(final Context context, final String databaseName, final int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns carry no declared types, so SQLite stores each value with the type it was given.
        // IF NOT EXISTS lets these statements run against a copied asset database that already
        // holds the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS Markers (markerId PRIMARY KEY, markerDatabaseId, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, lastAccessDate, arLogoEnabled)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkersDatabases (id PRIMARY KEY, code, customData, cloud, updateDate, downloadDate, lastAccessDate)");
        db.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code, localHash, serverHash, updateDate, downloadDate, url, quantized, height, width, channel, batch, listClass)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database runs this block and also gets arLogoEnabled from the next block.
        // Its existing rows get today's date as both publishedFrom and publishedTo, and caching
        // turned off.
        if (oldVersion == 1){
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedFrom");
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedTo");
            db.execSQL("ALTER TABLE Markers ADD COLUMN cacheEnabled INTEGER");
            Date today = new Date();
            db.execSQL("UPDATE Markers SET publishedFrom='" + Convert.DateToJSONString(today) +
                    "', publishedTo='" + Convert.DateToJSONString(today) +
                    "', cacheEnabled=0");
        }
        // Covers both version 1 and version 2.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Markers ADD COLUMN arLogoEnabled INTEGER");
        }
        // Covers every version before 5, so versions 1 to 3 get the table too.
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code, localHash, serverHash, updateDate, downloadDate, url, quantized)");
        }
        // Adds the shape and class-list columns that onCreate declares for RecognitionModels, also to
        // the table that the block above has just made.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN height");
            db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN width");
            db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN channel");
            db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN batch");
            db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN listClass");
        }
    }


    /**
     * Copies the asset only when no file exists at the database path, so an existing local
     * database is never overwritten here. Returns true only when a copy was made. It returns false
     * when the file already existed or the copy failed.
     */
    public static boolean createDataBaseFromAssets() throws IOException {
        if(!checkDataBase()) {
            try {
                return copyDataBaseFromAssets();
            } catch (IOException e) {
                Log.e("SQLiteStorageOpenHelper", "createDataBaseFromAssets error:" + e.getMessage());
            }
        }
        return false;
    }

    /**
    * Check if the database already exists
    * to avoid re-copying the file each time the app is opened
    * @return true if it exists, false if it doesn't
    */
    private static boolean checkDataBase()
    {
        boolean exists  = false;
        try
        {
            // getDatabasePath also creates the parent folder if it is missing.
            File file  = new File(getDatabasePath(_databaseName));
            if(file.exists())
            {
                exists = true;
            }
        }
        catch (SQLiteException e)
        {
            Log.e("SQLiteStorageOpenHelper", "checkDataBase error:" + e.getMessage());
        }
        return exists;
    }



    /**
     * Copies your database from your local assets-folder to the database path in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private static boolean copyDataBaseFromAssets() throws IOException {
      // Any failure, including a missing asset, makes this return false and removes a partly
      // written file, so the next launch copies again.
      try (
            //Open your local db as the input stream
            InputStream inputStream = _context.getAssets().open("databases/"+_databaseName);
            //Open the destination db file as the output stream
            OutputStream outputStream = new FileOutputStream(getDatabasePath(_databaseName))) {
            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and the loop stops on any value of 0 or less.
            while ((length = inputStream.read(buffer))>0) {
                outputStream.write(buffer, 0, length);
            }
            //Close the streams
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return true;
        }
        catch (Exception e)
        {
            new File(getDatabasePath(_databaseName)).delete();
            return false;
        }
    }

    /**
     * The first result is cached, and every later call returns it whatever filename is passed.
     * Example: name "recognition" gives ".../databases/recognition.db". _context must already be
     * set by loadPrecompiledDatabase.
     */
    public static String getDatabasePath(String filename){
        if (_databasePath != null) return _databasePath;
        String databasePath = _context.getDatabasePath(filename).getPath();
        if(!databasePath.endsWith(".db"))
        {
            databasePath += ".db";
        }


        File databaseFile = new File(databasePath);
        // The folder has to exist before FileOutputStream can create the file in it.
        if (!databaseFile.getParentFile().exists())
            databaseFile.getParentFile().mkdirs();
        _databasePath = databasePath;
        return _databasePath;
    }


    /**
     * Same copy as copyDataBaseFromAssets but with no existence check, so it replaces the current
     * database file with the bundled one.
     */
    public static boolean forceCopyDataBaseFromAssets() throws IOException {
        try (
            //Open your local db as the input stream
            InputStream inputStream = _context.getAssets().open("databases/"+_databaseName);
            //Open the destination db file as the output stream
            OutputStream outputStream = new FileOutputStream(getDatabasePath(_databaseName))) {
            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer))>0) {
                outputStream.write(buffer, 0, length);
            }
            //Close the streams
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    protected void finalize () throws Throwable{
        // Closes any open database when the helper is garbage-collected.
        close();
        super.finalize();
    }
}
