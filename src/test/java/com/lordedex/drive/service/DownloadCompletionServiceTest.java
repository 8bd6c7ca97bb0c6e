/*
 * Runs DownloadCompletionService synchronously on one finished or failed download and checks what
 * it leaves on disk and what it broadcasts. The process helper builds the intent with the success
 * flag under "u" and the file path under "e0", hands it straight to onHandleIntent, then drains
 * the main looper so the local "g" broadcasts reach a collecting receiver. The tests cover a .cvr
 * archive unpacked under picturesPath, a shared photo and a thumbnail converted into cache and
 * thumbnail files, and a failure that removes the matching shared placeholder from disk and from
 * the gallery cache.
 */
package com.lordedex.drive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.gallery.StereoFormat;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompletionServiceTest {

    /** runs the processing of one download and returns the "g" broadcasts it sent */
    private List<Intent> process(boolean successful, String path) {
        final List<Intent> results = new ArrayList<>();
        // A new receiver is registered on each call and never unregistered, so a receiver from an
        // earlier call in the same test also collects the broadcasts of later calls.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        results.add(intent);
                    }
                }, new IntentFilter("g"));

        Intent done = new Intent().putExtra("u", successful).putExtra("e0", path);
        // setupService runs the service's creation lifecycle; calling onHandleIntent directly does
        // the work on the test thread instead of a worker thread.
        Robolectric.setupService(DownloadCompletionService.class).onHandleIntent(done);
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so receivers
        // run only once the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void aDownloadedPairIsUnpackedAndReported() throws IOException {
        AppDirectories.sharedDir.mkdirs();
        File cvr = new File(AppDirectories.sharedDir, "p_left_k_m0_t.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cvr));
        out.putNextEntry(new ZipEntry("pair/p_left_k_m0_t.mp4"));
        out.write(new byte[] {1});
        out.close();
        List<Intent> results = process(true, cvr.getPath());

        assertTrue(new File(AppDirectories.picturesPath + "pair/p_left_k_m0_t.mp4").exists());
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getIntExtra("d", 0));
        assertEquals(cvr.getPath(), results.get(0).getStringExtra("e0"));
        assertTrue(results.get(0).getBooleanExtra("u", false));
    }

    @Test
    public void aPhotoIsConvertedAndAThumbnailCached() throws IOException {
        AppDirectories.sharedDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        AppDirectories.cacheDir.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.settings_file), Context.MODE_PRIVATE).edit()
                .putInt("g", StereoFormat.Anaglyph.getCode()).commit();
        File jpg = new File(AppDirectories.sharedDir, "SBS_k2_k4.jpg");
        // A blank 64x32 RGB image written as JPEG, so the service has a real decodable photo to
        // convert.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File jpeg = new File(AppDirectories.thumbDir, "p_left_k_m0_t.jpeg");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        List<Intent> results = process(true, jpg.getPath());
        // The receiver registered by the first call also hears this second broadcast, so results
        // holds both: index 0 for jpg, index 1 for jpeg.
        process(true, jpeg.getPath());

        assertTrue(new File(AppDirectories.cachePath + "A10_SBS_k2_k4.jpg").length() > 0);
        assertTrue(new File(AppDirectories.thumbPath + "SBS_k2_k4.jpg").length() > 0);
        assertTrue(new File(AppDirectories.thumbPath + "p_left_k_m0_t.jpg").length() > 0);
        assertEquals(2, results.size());
        assertEquals(1, results.get(1).getIntExtra("d", 0));
        assertEquals(jpg.getPath(), results.get(0).getStringExtra("e0"));
        assertEquals(jpeg.getPath(), results.get(1).getStringExtra("e0"));
    }

    @Test
    public void aFailedDownloadDropsItsSharedPlaceholder() throws IOException {
        AppDirectories.sharedDir.mkdirs();
        File placeholder = new File(AppDirectories.sharedDir, "p_left_f_m0_t.cvr");
        GalleryFiles.addToCache(placeholder.getPath());
        placeholder.createNewFile();

        // The failed path is the thumbnail ".jpeg" with the same base name as the ".cvr"
        // placeholder; the test expects the placeholder in the shared directory to go.
        List<Intent> results = process(false, AppDirectories.thumbPath + "p_left_f_m0_t.jpeg");

        assertFalse(placeholder.exists());
        assertFalse(GalleryFiles.getCachedList(false).contains(placeholder.getPath()));
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getIntExtra("d", 0));
        assertFalse(results.get(0).getBooleanExtra("u", true));
    }
}
