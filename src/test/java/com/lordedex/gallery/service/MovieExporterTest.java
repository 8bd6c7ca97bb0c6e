/*
 * Runs a full export of a .cvr pair through MovieExporter. The gallery's Export button starts the
 * service, two malformed archives are queued ahead of the real one, and the pair becomes a
 * side-by-side mp4 in DCIM, announced by a local broadcast. The clips come from an ffmpeg test
 * source and the output size is checked with ffprobe, so both tools must be on the PATH. Video
 * dimensions are registered on the metadata retriever shadow beforehand.
 */
package com.lordedex.gallery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieExporterTest {

    /** A one-second 64x48 test-pattern video made with ffmpeg. */
    private static File video(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Ten frames of 64x48 H.264 in yuv420p (rate 10 over one second); -y overwrites any file
        // of that name.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=64x48:rate=10", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                file.getPath()).redirectErrorStream(true).start();
        // waitFor returns false on the one-minute timeout, failing the test rather than hanging
        // it; a nonzero exit code fails it too.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return file;
    }

    @Test
    public void aCvrPairBecomesOneSideBySideMovieInDcim() throws Exception {
        File work = Files.createTempDirectory("pair").toFile();
        String left = "ep_left_20180114201846_p0_r001";
        // Offsets 0 and +100; the size check on the output does not depend on them.
        String right = "ep_right_20180114201846_p100_r001";
        AppDirectories.saveDir.mkdirs();
        AppDirectories.dcimDir.mkdirs();
        // The cvr name leaves out the side and offset fields and is the base of the output name.
        File cvr = new File(AppDirectories.saveDir, "ep_20180114201846_r001.cvr");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cvr))) {
            for (File f : new File[]{video(work, left + ".mp4"), video(work, right + ".mp4")}) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
            // Here the right entry carries the config.
            zip.putNextEntry(new ZipEntry(right + ".config"));
            zip.write("1 0 2 0 1 -1".getBytes(StandardCharsets.UTF_8));
        }
        // what the framework's retriever reads from the left video once it is unpacked
        String unpacked = AppDirectories.picturesPath + left + ".mp4";
        // The dimensions are registered for the unpacked left path, where they are read after
        // extraction.
        ShadowMediaMetadataRetriever.addMetadata(unpacked, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(unpacked, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        final List<Intent> done = new ArrayList<>();
        // Collects completion broadcasts with action "d"; exactly one is expected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("d"));

        // started from the gallery's Export button on the cvr
        Intent show = new Intent().putExtra("e0", cvr.getPath()).putExtra("v", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, show).setup().get();
        gallery.findViewById(R.id.export_button).performClick();
        Intent start = shadowOf(gallery).getNextStartedService();
        // The Export button's service intent carries the cvr path in "e0".
        assertEquals(cvr.getPath(), start.getStringExtra("e0"));
        // Created but not yet started, so the two broken archives can be queued ahead of the real
        // export.
        ServiceController<MovieExporter> exporter = Robolectric.buildService(MovieExporter.class, start).create();
        // an archive with only a left video, and one with only a config, are passed over and the
        // export queued after them still runs
        String[] lone = {"ep_left_20180114201900_p0_r002.mp4", "ep_right_20180114201900_p0_r002.config"};
        // Each archive holds a single entry with config text; start ids 1 and 2 come before the
        // real export's 3.
        for (int id = 0; id < lone.length; id++) {
            File broken = new File(work, id + ".cvr");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
                zip.putNextEntry(new ZipEntry(lone[id]));
                zip.write("1 0 0 0 1 0".getBytes(StandardCharsets.UTF_8));
            }
            exporter.withIntent(new Intent().putExtra("e0", broken.getPath())).startCommand(0, id + 1);
        }
        exporter.withIntent(start).startCommand(0, 3);
        // Up to 1200 rounds of 100 ms, two minutes in all, idling the main looper each time so a
        // broadcast posted there is delivered.
        for (int i = 0; i < 1200 && done.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String out = AppDirectories.dcimPath + "ep_20180114201846_r001_SBS.mp4";
        // Only the third start produces a result: one broadcast, carrying start id 3 in "d" and
        // the output path in "e0".
        assertEquals(1, done.size());
        assertEquals(3, done.get(0).getIntExtra("d", 0));
        assertEquals(out, done.get(0).getStringExtra("e0"));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", out).start();
        String size = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Two 64-pixel-wide views side by side give a width of 128; the height stays 48.
        assertEquals("128,48", size);
        // Removes the archive, the lone entries' unpacked files and the cache entry, so later
        // tests see an empty gallery.
        cvr.delete();
        for (String entry : lone) {
            new File(AppDirectories.picturesPath + entry).delete();
        }
        GalleryFiles.removeFromCache(cvr.getPath());
    }
}
