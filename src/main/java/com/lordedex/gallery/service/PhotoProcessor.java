/*
 * Builds a side-by-side stereo JPEG from a left and a right photo named in the intent, one request
 * at a time on the IntentService worker thread. onHandleIntent resolves the pair into two input
 * paths and an output path and asks the native processor to fuse them. On success it writes a
 * thumbnail from the left half and a user comment, then broadcasts completion. On failure it
 * broadcasts an error and deletes the output file. Once fusing has been attempted, both input
 * photos are deleted whatever the result.
 */
package com.lordedex.gallery.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.gallery.GalleryFiles;
import com.lordedex.imaging.NativeImageProcessor;
import com.lordedex.main.AppDirectories;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * process jpeg files to create sbs jpeg file.
 */
public class PhotoProcessor extends IntentService {

    /**
     * Set at the start of each onHandleIntent, before either notify method reads it.
     */
    private FirebaseAnalytics analytics;

    public PhotoProcessor() {
        // The name given to the superclass names the worker thread.
        super("PP");
    }

    /**
     * called to create a thumbnail from side-by-side photo
     */
    private void createThumbnail(String sbsBmpPath, String thumbnailPath) {
        try {
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(sbsBmpPath, false);
            // Only the left half of the side-by-side image is decoded, so the thumbnail shows one
            // eye's view; a 4000x1500 image gives a 2000x1500 region.
            Bitmap bitmap = regionDecoder.decodeRegion(new Rect(0, 0, regionDecoder.getWidth()/2, regionDecoder.getHeight()), null);

            // scale the bitmap to a thumbnail, cropping as needed
            Bitmap resizedBitmap = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
            FileOutputStream fOut = new FileOutputStream(thumbnailPath);
            // extractThumbnail crops the centre to a 256x256 square, which is saved as JPEG at
            // quality 50.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.close();

            // Bitmaps are recycled only after a successful write. Any exception skips this step
            // and is only printed, so a thumbnail failure never stops the caller.
            if (bitmap != null)
                bitmap.recycle();
            if (resizedBitmap != null)
                resizedBitmap.recycle();

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyCaptureError(String photoname) {
        analytics.logEvent("ev_sync_p_capture_error", null);

        Intent i = new Intent("c");
        i.putExtra("d", 2);
        i.putExtra("e0", photoname);
        i.putExtra("v", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // The output is dropped from the gallery cache and deleted from disk, so a failed fuse
        // leaves no listed photo behind.
        GalleryFiles.removeFromCache(photoname);

        // delete sbs photo file since fused image is no good
        File file = new File(photoname);
        file.delete();
    }

    private void notifyCaptureComplete(String photoname, boolean swapped) {
        analytics.logEvent("ev_sync_p_capture_complete", null);

        Intent i = new Intent("c");
        i.putExtra("d", 1);
        i.putExtra("e0", photoname);
        i.putExtra("v", true);
        // e1 carries the second flag returned by fuseStereoPair.
        i.putExtra("e1", swapped);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extra = intent.getExtras();
        if (extra == null) {
            return;
        }

        String left = extra.getString("lname");
        String right = extra.getString("rname");
        String bankName = extra.getString("creator");
        String photoUrl = extra.getString("photo");
        boolean manuallySync = extra.getBoolean("ab");
        // The side order is reversed only when the int extra equals exactly 1.
        boolean reversed = (extra.getInt("s") == 1);

        String[] namePairs = GalleryFiles.getPairNames(left, right);
        // Without a resolvable pair nothing is fused, and the error names the side-by-side path
        // built from the left name; the input photos are not deleted on this path.
        if (namePairs == null) {
            notifyCaptureError(GalleryFiles.buildSbsPath(left));
            return;
        }

        // Both flags start false, so a RuntimeException from the native call is treated as a
        // failed fuse.
        boolean[] results = {false, false};
        try {
            // fuse the pair into a side-by-side photo
            results = NativeImageProcessor.getInstance().fuseStereoPair(namePairs[0], namePairs[1], namePairs[2],
                    1.0f, manuallySync, reversed);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // results[0] is the success flag; results[1] is forwarded as the swapped flag.
        if (!results[0]) {
            notifyCaptureError(namePairs[2]);
        } else {
            // ready to create thumbnail now
            String thumbPath = AppDirectories.thumbPath + new File(namePairs[2]).getName();
            // The thumbnail takes the output's file name inside the thumbnail directory.
            createThumbnail(namePairs[2], thumbPath);
            
            // write user comment
            String userComment = "name=" + bankName +
                                 "photourl=" + photoUrl;
            // The creator and photo extras are stored in the fused file's user comment.
            GalleryFiles.writeUserComment(namePairs[2], userComment);

            // notify UI
            notifyCaptureComplete(namePairs[2], results[1]);
        }

        // delete everything from left or right side.
        File l = new File(namePairs[0]);
        // Both inputs are removed after any fuse attempt, whether or not it succeeded.
        File r = new File(namePairs[1]);
        l.delete();
        r.delete();
    }
}
