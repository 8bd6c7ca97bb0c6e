/*
 * Gathers static file locations: a Camarada folder under the public Pictures directory with cache,
 * save, thumb, shared and debug subfolders, and a second Camarada folder under DCIM for the
 * gallery. Each directory has a matching path string ending in the separator, so a file name can
 * be appended directly, and videoProfiles rows are read by index as width, height and bitrate.
 */
package com.lordedex.app;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * this is the global object referencing all the filename/paths of the app
 */

public class StoragePaths {
    public static File rootDir = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "Camarada");

    public static File cacheDir = new File(rootDir, "cache");

    public static File saveDir = new File(rootDir, "save");

    public static File thumbDir = new File(rootDir, "thumb");

    public static File sharedDir = new File(rootDir, "shared");
    
    public static File debugDir = new File(rootDir, "debug");

    public static File galleryDir =
        new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), "Camarada");

    /**
     * Flags rootDir and galleryDir false and the five subfolders true; a lookup needs a File equal
     * to one of these keys.
     */
    public static final Map<File, Boolean> dirWritable = new HashMap<File, Boolean>() {{
        put(rootDir, false);
        put(galleryDir, false);
        put(cacheDir, true);
        put(saveDir, true);
        put(thumbDir, true);
        put(sharedDir, true);
        put(debugDir, true);
    }};

    /**
     * Static fields initialize in textual order, so each path string is fixed from its directory
     * when the class loads and does not follow later reassignment of that directory field.
     */
    public static String rootPath = rootDir.getPath() + File.separator;

    public static String cachePath = cacheDir.getPath() + File.separator;

    public static String galleryPath = galleryDir.getPath() + File.separator;

    public static String savePath = saveDir.getPath() + File.separator;

    public static String thumbPath = thumbDir.getPath() + File.separator;

    public static String sharedPath = sharedDir.getPath() + File.separator;
    
    public static String debugPath = debugDir.getPath() + File.separator;

		// video profiles: width, height, bitrate
    public static final int videoProfiles[][] = {
    	  {720, 480, 3000000},
        {1280, 720, 8000000},
        {1920, 1080, 18000000},
    };    
}
