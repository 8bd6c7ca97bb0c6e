/*
 * Finishes each downloaded file on the IntentService worker thread and then reports the outcome as
 * a local broadcast with action "g" and "d" set to 1, which FileDownloaderService listens for.
 * onHandleIntent reads the success flag ("u") and the path ("e0"). A failed download removes the
 * derived secondary file for non-video names. A successful one runs at most one gallery task,
 * chosen by file type, and blocks on it. Any exception from that wait is reported and turned into
 * a failure broadcast.
 */
package com.lordedex.drive.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.camarada.R;
import com.lordedex.gallery.BitmapLoader;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.gallery.StereoFormat;
import com.lordedex.gallery.ThumbnailCacher;
import com.lordedex.gallery.UnzipTask;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

/**
 * this handles media files post download, then local gallery can be refreshed.
 */
public class DownloadCompletionService extends IntentService {
    /**
     * Filled by loadSettings, which only the jpg branch calls, so these keep their defaults until
     * a jpg arrives.
     */
    private StereoFormat imageMode;
    private boolean keepOriginal;

    public DownloadCompletionService() {
        // The string is the worker thread's name; IntentService handles one intent at a time on
        // that thread.
        super("D");
    }

    private void loadSettings() {

        SharedPreferences settings = getSharedPreferences(getString(R.string.settings_file),
                MODE_PRIVATE);
        if (settings != null) {
            keepOriginal = settings.getBoolean("e",false);
            // The stored int is used directly as an index into values(), so a stored value outside
            // that array's range throws here.
            imageMode = StereoFormat.values()[settings.getInt("g", StereoFormat.Wigglegram.getCode())];
        }
    }

    private void deleteTempFile(String path) {
        String name = new File(path).getName();
        // Video names skip deletion entirely; only the secondary path built from the bare file
        // name is evicted from the cache and deleted.
        if (!GalleryFiles.isVideoFile(name)) {
            //delete image
            path = GalleryFiles.buildSecondaryPath(name);
            GalleryFiles.removeFromCache(path);
            new File(path).delete();
        }
    }

    private void broadcastResult(String path, boolean successful) {
        Intent result = new Intent("g");
        result.putExtra("d",1);
        result.putExtra("e0", path);
        result.putExtra("u",successful);

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //run at background priority
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A missing extra reads as false, so an intent without "u" takes the failure path.
        boolean successful = intent.getBooleanExtra("u", false);
        String path = intent.getStringExtra("e0");

        //download failed, remove temporary file
        if (successful == false) {
            deleteTempFile(path);
            broadcastResult(path, successful);
            return;
        }

        //video procedure
        if (GalleryFiles.isVideoFile(path)) {

            UnzipTask unzipTask = new UnzipTask(path);
            unzipTask.execute();
            try {
                // get() blocks this worker thread until the task finishes, so the broadcast only
                // goes out after processing is done.
                unzipTask.get();
                broadcastResult(path, successful);
            } catch (Exception e) {
                FirebaseCrash.report(e);
                broadcastResult(path, false);
            }
        }
        //anaglyph procedure
        else if (GalleryFiles.isJpgFile(path)) {

            // Settings are reread for every jpg, so a change takes effect on the next file.
            loadSettings();

            BitmapLoader bitmapTask = new BitmapLoader(
                    null,
                    path,
                    imageMode,
                    true,
                    keepOriginal,
                    0,
                    0);
            bitmapTask.execute();
            try {
                bitmapTask.get();
                broadcastResult(path, successful);
            } catch (Exception e) {
                FirebaseCrash.report(e);
                broadcastResult(path, false);
            }
        }
        //thumbnail procedure
        else if (GalleryFiles.isJpegFile(path)) {

            ThumbnailCacher thumbnailCacher = new ThumbnailCacher(path);
            thumbnailCacher.execute();
            try {
                thumbnailCacher.get();
                broadcastResult(path, successful);
            } catch (Exception e) {
                FirebaseCrash.report(e);
                broadcastResult(path, false);
            }
        } else {
            // Files of any other type are reported with the original success flag and get no
            // processing.
            broadcastResult(path, successful);
        }

    }
}
