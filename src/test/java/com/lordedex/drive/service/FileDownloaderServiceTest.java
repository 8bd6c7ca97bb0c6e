/*
 * Drives FileDownloaderService through onStartCommand with paths of empty placeholder files in the
 * shared directory. Each placeholder's drive_file_record entry names where its content is fetched
 * from: the FOLDER key for files uploaded to Firebase Storage, or a Drive-style id. The downloaded
 * helper polls the main looper and the started-service queue for DownloadCompletionService
 * intents, and process runs that service on one of them. The tests show that no more than four
 * downloads are in flight until a processing finishes, that a failed lookup ends its job without
 * processing, that a failed download still starts processing with "u" false, and that the service
 * stops itself only after the last job ends.
 */
package com.lordedex.drive.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.lordedex.camarada.R;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderServiceTest {
    /**
     * Record value naming the storage folder; shared uploads each file under FOLDER + "/" + name.
     */
    private static final String FOLDER = "aQsWdEfRZGxAZXhhbXBsZS5jb20=";
    private final Application app = RuntimeEnvironment.getApplication();

    /** an empty shared placeholder recorded under id */
    private String placeholder(String name, String id) throws IOException {
        AppDirectories.sharedDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        File file = new File(AppDirectories.sharedDir, name);
        file.createNewFile();
        app.getSharedPreferences(app.getString(R.string.drive_file_record), Context.MODE_PRIVATE)
                .edit().putString(name, id).commit();
        return file.getPath();
    }

    private String shared(String name) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The uploaded bytes are a 64x32 JPEG, so processing has a decodable photo to build a
        // thumbnail from.
        FirebaseStorage.getInstance().getReference().child(FOLDER + "/" + name).putBytes(jpeg.toByteArray());
        return placeholder(name, FOLDER);
    }

    private FileDownloaderService start(FileDownloaderService service, String path) {
        service.onStartCommand(new Intent(app, FileDownloaderService.class).putExtra("e0", path), 0, 1);
        return service;
    }

    /** waits for count downloads in flight to end and returns the processing they started */
    private List<Intent> downloaded(int count) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // Downloads end on other threads, so the loop waits up to 20 seconds, idling the main
        // looper to run posted callbacks and sleeping 20 ms when no intent is queued.
        long end = System.currentTimeMillis() + 20000;
        while (started.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else {
                assertEquals(DownloadCompletionService.class.getName(), intent.getComponent().getClassName());
                started.add(intent);
            }
        }
        // Fails when fewer than count processing intents arrive before the deadline; any beyond
        // count stay queued for the next call.
        assertEquals(count, started.size());
        return started;
    }

    private void process(Intent processing) {
        Robolectric.setupService(DownloadCompletionService.class).onHandleIntent(processing);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedFilesDownloadFourAtATimeUntilTheQueueIsEmpty() throws Exception {
        FileDownloaderService service = Robolectric.setupService(FileDownloaderService.class);
        List<String> paths = new ArrayList<>();
        // Five files are queued against one service instance, one start call each.
        for (int i = 0; i < 5; i++) {
            paths.add(shared("SBS_q" + i + "_0.jpg"));
            start(service, paths.get(i));
        }

        // Only four complete while none is processed, and the fifth placeholder is still empty.
        List<Intent> processing = downloaded(4);
        assertEquals(0, new File(paths.get(4)).length());
        // Processing one finished download frees a slot, and only then does the fifth download run
        // and start its own processing.
        process(processing.get(0));
        processing.addAll(downloaded(1));
        assertTrue(new File(paths.get(4)).length() > 0);
        for (int i = 1; i < 5; i++) {
            // The service keeps running while any started job has not been processed.
            assertFalse(shadowOf(service).isStoppedBySelf());
            process(processing.get(i));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(new File(AppDirectories.thumbPath + "SBS_q4_0.jpg").exists());
    }

    @Test
    public void aFailedLookupOrDownloadEndsItsJob() throws Exception {
        FileDownloaderService service = Robolectric.setupService(FileDownloaderService.class);
        // docs.google.com can't be reached from here
        String drive = placeholder("SBS_d_0.jpg", "0BdriveFileId");
        // No file is uploaded under this name in FOLDER, so its lookup fails.
        String missing = placeholder("SBS_m_0.jpg", FOLDER);
        start(service, drive);
        start(service, missing);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the Drive job reaches processing, with "u" false; the failed lookup ends its job
        // without starting any.
        Intent processing = downloaded(1).get(0);
        assertEquals(drive, processing.getStringExtra("e0"));
        assertFalse(processing.getBooleanExtra("u", true));
        assertFalse(shadowOf(service).isStoppedBySelf());
        process(processing);
        // Processing a failure deletes the placeholder, and with both jobs ended the service stops
        // itself.
        assertFalse(new File(drive).exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDownloadedVideoEndsItsJob() throws Exception {
        FileDownloaderService service = Robolectric.setupService(FileDownloaderService.class);
        // A single ".cvr" video: one processing ends the only job, and the service stops.
        String video = shared("p_left_v_m0_t.cvr");
        start(service, video);

        process(downloaded(1).get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
