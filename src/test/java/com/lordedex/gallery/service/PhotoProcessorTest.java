/*
 * Runs PhotoProcessor synchronously under Robolectric on two blank 320x240 JPEGs written into the
 * cache directory before each test. Each test listens for local broadcasts with action "c". fuse()
 * starts the service with the two file names and creator details, then drains the main looper so
 * the broadcast arrives. It asserts exactly one broadcast that names the side-by-side path and has
 * "v" true. The tests then read the "d" code, the output files and the embedded user comment, and
 * teardown deletes the fused photo and its thumbnail.
 */
package com.lordedex.gallery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoProcessorTest {
    private static final String LEFT = "ep_left_20180114201846_p0_001.jpg";
    private static final String RIGHT = "ep_right_20180114201846_p0_001.jpg";
    /**
     * Expected output path: the save path plus SBS_, with the same timestamp (20180114201846) and
     * counter (001) as the left and right input names.
     */
    private static final String SBS = AppDirectories.savePath + "SBS_20180114201846_001.jpg";
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void photosInTheCache() throws Exception {
        for (File dir : new File[]{AppDirectories.cacheDir, AppDirectories.saveDir, AppDirectories.thumbDir}) {
            dir.mkdirs();
        }
        for (String name : new String[]{LEFT, RIGHT}) {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(AppDirectories.cacheDir, name));
        }
        // Each test instance gets a fresh receiver and list, and the receiver collects every
        // broadcast with action "c".
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("c"));
    }

    @After
    public void removeTheFusedPhoto() {
        // Teardown runs even after a failed test, so the next test's check that the fused file
        // does not exist starts from a clean save directory.
        new File(SBS).delete();
        new File(AppDirectories.thumbPath + new File(SBS).getName()).delete();
    }

    private Intent fuse(String lname, String rname) {
        Intent intent = new Intent().putExtra("lname", lname).putExtra("rname", rname)
                .putExtra("creator", "Ann").putExtra("photo", "https://localhost/ann.jpg");
        // handleIntent runs the service's work on the test thread, so every file operation is done
        // when this returns.
        Robolectric.buildIntentService(PhotoProcessor.class, intent).create().handleIntent();
        // LocalBroadcastManager hands broadcasts to the main looper, so the list stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion is exactly one broadcast, so a second call within the same test needs the
        // list cleared first.
        assertEquals(1, broadcasts.size());
        assertEquals(SBS, broadcasts.get(0).getStringExtra("e0"));
        assertTrue(broadcasts.get(0).getBooleanExtra("v", false));
        return broadcasts.get(0);
    }

    @Test
    public void twoCachedPhotosBecomeOneSideBySidePhotoWithThumbnailAndComment() {
        Intent done = fuse(LEFT, RIGHT);

        // A "d" of 1 marks success, and "e1" must be present and false; with a default of true, a
        // missing extra fails the test.
        assertEquals(1, done.getIntExtra("d", 0));
        assertFalse(done.getBooleanExtra("e1", true));
        assertTrue(new File(SBS).length() > 0);
        assertTrue(new File(AppDirectories.thumbPath + new File(SBS).getName()).length() > 0);
        // The comment joins name= and photourl= with no separator between the creator and the URL.
        assertEquals("name=Annphotourl=https://localhost/ann.jpg", GalleryFiles.readUserComment(SBS));
        // A successful fuse removes both source photos from the cache.
        assertFalse(new File(AppDirectories.cacheDir, LEFT).exists());
        assertFalse(new File(AppDirectories.cacheDir, RIGHT).exists());
    }

    @Test
    public void inputsThatCantBePairedReportTheFailure() {
        // a missing right photo, then a right name too short to pair
        assertEquals(2, fuse(LEFT, "ep_right_20180114201846_p0_002.jpg").getIntExtra("d", 0));
        assertFalse(new File(SBS).exists());
        // The clear is required because fuse() asserts that the list holds a single broadcast.
        broadcasts.clear();
        // "ep_right.jpg" has no timestamp or counter, and it must still produce the same failure
        // code 2.
        assertEquals(2, fuse(LEFT, "ep_right.jpg").getIntExtra("d", 0));
    }
}
