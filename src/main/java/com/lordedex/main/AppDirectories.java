/*
 * Fixes the app's storage locations once, when the class loads: an app folder under the shared
 * Pictures directory and one under DCIM, five subfolders under the Pictures one, a flag for each
 * in a map, and the same paths as strings with a trailing slash for building file names by
 * concatenation.
 */
package com.lordedex.main;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppDirectories {
    public static final int[][] emptyIntArrays = {};

    // e.g. /storage/emulated/0/Pictures/Camarada
    public static File picturesDir =
            new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Camarada");
    /**
     * The five subfolders resolve relative to picturesDir, so changing its location moves all of
     * them.
     */
    public static File cacheDir = new File(picturesDir, "cache");
    public static File saveDir = new File(picturesDir, "save");
    public static File thumbDir = new File(picturesDir, "thumb");
    public static File sharedDir = new File(picturesDir, "shared");
    public static File debugDir = new File(picturesDir, "debug");

    // e.g. /storage/emulated/0/DCIM/Camarada
    public static File dcimDir =
            new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "Camarada");

    // each directory with its flag
    public static final Map<File, Boolean> directoryPolicy = new HashMap<File, Boolean> () {{
        // Only the two top-level folders map to false; the five subfolders map to true.
        put(picturesDir, false);
        put(dcimDir, false);

        put(cacheDir, true);
        put(saveDir, true);
        put(thumbDir, true);
        put(sharedDir, true);
        put(debugDir, true);
    }};

    // the directories as path strings ending in a separator
    public static String picturesPath = picturesDir.getPath()+ "/";
    /**
     * Static initialisers run in textual order, so these path strings must stay below the File
     * fields they read.
     */
    public static String cachePath = cacheDir.getPath() + "/";
    public static String dcimPath = dcimDir.getPath() + "/";
    public static String savePath = saveDir.getPath() + "/";
    public static String thumbPath = thumbDir.getPath() + "/";
    public static String sharedPath = sharedDir.getPath() + "/";
    public static String debugPath = debugDir.getPath() + "/";
}
