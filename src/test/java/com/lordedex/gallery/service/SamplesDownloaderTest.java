/*
 * Tests SamplesDownloader against a loopback HTTPS server that answers /samples/samples<N>.lnk
 * with a fixed list. The list has a comment line, two link-plus-name lines and one malformed line.
 * Setup empties the shared and thumbnail directories, resets the static
 * GalleryFiles.secondaryCache and records local broadcasts with action "g". The first test lets
 * GalleryActivity start the downloader, runs it, and checks the placeholder files, the stored
 * links and the gallery listing. The second test has every request return 404.
 */
package com.lordedex.gallery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;
import com.lordedex.main.LocalHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/** Serves https://localhost/samples/samples<N>.lnk (the app_domain setting) from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class SamplesDownloaderTest {
    private LocalHttps https;
    /**
     * This flag and the field below are volatile because the server's handler thread reads or
     * writes them while the test thread does the other side.
     */
    private volatile boolean serveLinks = true;
    /**
     * Holds N from the most recent matching request; the test expects it to lie between 1 and 10.
     */
    private volatile int requested;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        https = new LocalHttps();
        https.server.createContext("/samples/", exchange -> {
            Matcher m = Pattern.compile("/samples/samples(\\d+)\\.lnk").matcher(exchange.getRequestURI().getPath());
            byte[] body = new byte[0];
            // Only a path of the exact form samples<digits>.lnk gets a body, and only while
            // serveLinks is true; anything else gets a 404.
            if (serveLinks && m.matches()) {
                requested = Integer.parseInt(m.group(1));
                body = ("# samples\nhttps://localhost/d/1 ep_7_p0_r001.jpeg\n"
                        + "https://localhost/d/2 SBS_7_001.jpg\nnot a link line\n").getBytes(StandardCharsets.UTF_8);
            }
            // An empty body sends 404 with length -1, meaning no body; otherwise it sends 200 with
            // the exact byte count.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.server.start();

        for (File dir : new File[]{AppDirectories.sharedDir, AppDirectories.thumbDir}) {
            dir.mkdirs();
            // mkdirs runs first, so listFiles sees an existing directory and returns an array
            // rather than null.
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        // The gallery listing is cached in a static field, so it is nulled here and after each
        // test to keep one test's listing from leaking into the next.
        setStaticField(GalleryFiles.class, "secondaryCache", null);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("g"));
    }

    @After
    public void stop() {
        // Stopping also restores HttpsURLConnection's default socket factory for later tests.
        https.stop();
        for (File f : AppDirectories.sharedDir.listFiles()) {
            f.delete();
        }
        setStaticField(GalleryFiles.class, "secondaryCache", null);
    }

    private void download(Intent start) {
        // The service work runs on the test thread, and idling the looper then delivers any "g"
        // broadcast.
        Robolectric.buildIntentService(SamplesDownloader.class, start).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLinkFilesEntriesBecomeSharedPlaceholdersWithTheirLinks() {
        // the gallery of the empty shared list fetches the samples
        Intent shared = new Intent().putExtra("v", false);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shared).setup().get();
        // The activity only requests the service, so the test runs it by hand with that same
        // intent.
        Intent start = shadowOf(gallery).getNextStartedService();
        assertEquals(SamplesDownloader.class.getName(), start.getComponent().getClassName());
        download(start);

        assertTrue(requested >= 1 && requested <= 10);
        // The .jpeg entry is stored as a .cvr placeholder with the same base name, while the .jpg
        // entry keeps its name.
        String video = AppDirectories.sharedPath + "ep_7_p0_r001.cvr";
        String photo = AppDirectories.sharedPath + "SBS_7_001.jpg";
        assertTrue(new File(video).exists());
        assertTrue(new File(photo).exists());
        assertEquals(1, broadcasts.size());
        // One broadcast with "d" of 3 covers the whole run, even though two entries were stored.
        assertEquals(3, broadcasts.get(0).getIntExtra("d", 0));
        // The link is kept in "drive_file_record", keyed by the entry's name as written in the
        // list file.
        assertEquals("https://localhost/d/1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("drive_file_record", 0).getString("ep_7_p0_r001.jpeg", null));
        // the gallery lists both, newest first
        assertEquals(Arrays.asList(photo, video), getField(gallery, "files"));

        // another run (another numbered file with the same entries) lists nothing twice
        download(new Intent());
        // The second run sees the same two entries, and the cached list still holds each path
        // once.
        assertEquals(Arrays.asList(photo, video), GalleryFiles.getCachedList(false));
    }

    @Test
    public void aMissingLinkFileStopsWithoutError() {
        // With serveLinks false every request gets a 404, so no files and no broadcast are
        // expected.
        serveLinks = false;
        download(new Intent());
        assertEquals(0, AppDirectories.sharedDir.listFiles().length);
        assertTrue(broadcasts.isEmpty());
    }
}
