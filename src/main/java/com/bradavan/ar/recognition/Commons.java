package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies asset folders under the app data path ({@link RecognitionManager#getAppDataPath}), where
 * the engines read them. Files already there are replaced.
 */
public class Commons {

    /**
     * Copies the files directly inside the asset folder; sub-folders are skipped.
     */
    public static void copyFolderFromAssets(String folder, Context context) {
        copyFolder(context.getAssets(), folder, RecognitionManager.getAppDataPath(context), false);
    }

    /**
     * Copies the asset folder with all its sub-folders.
     */
    public static void copyFolderRecursivelyFromAssets(String folder, Context context) {
        copyFolder(context.getAssets(), folder, RecognitionManager.getAppDataPath(context), true);
    }

    private static void copyFolder(AssetManager assets, String folder, String appDataPath, boolean recursive) {
        try {
            String[] names = assets.list(folder);
            new File(appDataPath + folder).mkdirs();
            for (String name : names) {
                String path = folder + "/" + name;
                // AssetManager.list gives the entries of a folder and nothing for a file.
                String[] children = assets.list(path);
                if (children != null && children.length > 0) {
                    if (recursive)
                        copyFolder(assets, path, appDataPath, true);
                } else {
                    copyFile(assets, path, new File(appDataPath + path));
                }
            }
        } catch (IOException e) {
            Log.e("Commons", "copy of assets folder " + folder + " failed: " + e.getMessage());
        }
    }

    private static void copyFile(AssetManager assets, String path, File target) throws IOException {
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(target, false);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1)
                out.write(buffer, 0, length);
        } finally {
            in.close();
            out.close();
        }
    }
}
