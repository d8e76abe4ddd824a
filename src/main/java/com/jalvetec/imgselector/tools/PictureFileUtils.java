/*
 * Names one subfolder of the app's cache directory. getCacheDir creates it when asked for, and
 * deleteCacheDirFile empties it.
 */
package com.jalvetec.imgselector.tools;

import android.content.Context;

import java.io.File;

/**
 * The folder where the selector keeps the cropped and compressed copies it makes.
 */
public class PictureFileUtils {
    private static final String CACHE_DIR = "picture_selector";

    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // Creates the folder and any missing parents on each call; a folder that already exists is
        // left as it is.
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the copies the selector has made.
     */
    public static void deleteCacheDirFile(Context context) {
        File[] files = new File(context.getCacheDir(), CACHE_DIR).listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only plain files are deleted, so subfolders stay. A missing folder makes listFiles
            // return null, which returns early.
            if (file.isFile()) file.delete();
        }
    }
}
