/*
 * Tests how a shared gallery item that exists locally only as an empty placeholder gets filled and
 * shown. Opening it in GalleryActivity starts FileDownloaderService, and that service's completion
 * starts DownloadCompletionService; the tests run each step by hand in the order the services are
 * started. Each test first writes the placeholder and a shared-preferences record that maps a file
 * name to a folder or file id. The last test takes the WebView-based DownloadFragment path for a
 * thumbnail and ends on a server-error page.
 */
package com.lordedex.gallery;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.firebase.storage.FirebaseStorage;
import com.lordedex.camarada.R;
import com.lordedex.drive.DownloadFragment;
import com.lordedex.drive.service.DownloadCompletionService;
import com.lordedex.drive.service.FileDownloaderService;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryDownloadTest {
    /**
     * The Robolectric application, used here both for shared preferences and to read back which
     * services were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** an empty shared placeholder, with the Drive record of name */
    private String placeholder(String placeholder, String name, String id) throws IOException {
        // Both folders are created up front so the placeholder and any fetched thumbnail have
        // somewhere to go.
        AppDirectories.sharedDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        // Removes every cached gallery path and deletes its file, so nothing left over from an
        // earlier test is listed when the activity opens.
        for (String path : GalleryFiles.getCachedList(false)) {
            GalleryFiles.removeFromCache(path);
            new File(path).delete();
        }
        // The path is put in the cache before the file exists, and the file is left empty, so its
        // length stays 0 until a download fills it.
        File file = new File(AppDirectories.sharedDir, placeholder);
        GalleryFiles.addToCache(file.getPath());
        file.createNewFile();
        // commit() writes the record synchronously, so the name-to-id mapping is readable as soon
        // as the activity starts.
        app.getSharedPreferences(app.getString(R.string.drive_file_record), Context.MODE_PRIVATE)
                .edit().putString(name, id).commit();
        return file.getPath();
    }

    private static ActivityController<GalleryActivity> openShared(String path) {
        // Extra "e0" carries the path and "v" is false; setup() takes the activity through create,
        // start and resume.
        Intent open = new Intent().putExtra("e0", path).putExtra("v", false);
        return Robolectric.buildActivity(GalleryActivity.class, open).setup();
    }

    /**
     * Runs pending main-looper work so queued startService calls land, then pops the next started
     * intent and checks its target class; intents come out in start order, so callers must take
     * them in sequence.
     */
    private Intent nextStarted(Class<?> service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aSharedPhotoOpenedInTheGalleryIsDownloadedAndShown() throws Exception {
        // AsyncTasks run inline on the calling thread, so their results are ready once the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String folder = "aQsWdEfRZGxAZXhhbXBsZS5jb20=";
        String path = placeholder("SBS_s_0.jpg", "SBS_s_0.jpg", folder);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Uploads a 200x100 JPEG to Firebase Storage under the recorded folder id and the file
        // name.
        FirebaseStorage.getInstance().getReference().child(folder + "/SBS_s_0.jpg").putBytes(jpeg.toByteArray());

        GalleryActivity gallery = openShared(path).get();
        ImageView image = (ImageView) gallery.findViewById(R.id.gallery_image);

        FileDownloaderService downloader = Robolectric.setupService(FileDownloaderService.class);
        // The framework does not run the service here, so its queued start intent is fed to
        // onStartCommand directly.
        downloader.onStartCommand(nextStarted(FileDownloaderService.class), 0, 1);
        Intent processing = nextStarted(DownloadCompletionService.class);
        // handleIntent runs the completion work synchronously on the test thread.
        Robolectric.buildIntentService(DownloadCompletionService.class, processing).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(path).length() > 0);
        // Compares aspect ratios rather than sizes: 200/100 gives 2 by integer division, even if
        // the shown bitmap was scaled down evenly.
        assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()
                / ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        // Once its only request is done, the downloader has to stop itself.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void aSharedVideoIsShownByItsThumbnailFetchedFromItsFirebaseFolder() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String folder = "aQsWdEfRZGxAZXhhbXBsZS5jb20=";
        // The placeholder is the .cvr, but the record key is the .jpeg thumbnail name, so only the
        // thumbnail has an id.
        String path = placeholder("p_left_v_m1_t.cvr", "p_left_v_m1_t.jpeg", folder);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FirebaseStorage.getInstance().getReference().child(folder + "/p_left_v_m1_t.jpeg").putBytes(jpeg.toByteArray());

        GalleryActivity gallery = openShared(path).get();
        ImageView image = (ImageView) gallery.findViewById(R.id.gallery_image);
        nextStarted(FileDownloaderService.class); // the movie itself, which has no record here
        FileDownloaderService downloader = Robolectric.setupService(FileDownloaderService.class);
        downloader.onStartCommand(nextStarted(FileDownloaderService.class), 0, 1);
        Intent processing = nextStarted(DownloadCompletionService.class);
        Robolectric.buildIntentService(DownloadCompletionService.class, processing).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The completion work has to target the thumbnail path derived from the .cvr name, not the
        // placeholder itself.
        assertEquals(GalleryFiles.buildThumbnailPath("p_left_v_m1_t.cvr"), processing.getStringExtra("e0"));
        // 300/100 gives a ratio of 3 for the shown thumbnail.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()
                / ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aSharedVideoWithoutThumbnailFetchesItAndReportsAnErrorPage() throws IOException {
        // Nothing is uploaded, so the id "thumbid" is fetched through the fragment's web page.
        String path = placeholder("p_left_v_m0_t.cvr", "p_left_v_m0_t.jpeg", "thumbid");

        ActivityController<GalleryActivity> controller = openShared(path);
        GalleryActivity gallery = controller.get();
        // The fragment is tagged with the thumbnail file name, which is how it is found here and
        // later shown to be gone.
        DownloadFragment fragment = (DownloadFragment) gallery.getFragmentManager().findFragmentByTag("p_left_v_m0_t.jpeg");
        WebView page = (WebView) fragment.getView();
        // The page it loads is the download URL built from the recorded id.
        assertEquals("https://docs.google.com/uc?id=thumbid&export=download", shadowOf(page).getLastLoadedUrl());

        // The fragment receives an error page as its content; it must show the server-error toast
        // and remove itself.
        fragment.onPageContent("<html>Error 500</html>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.error_server_error), ShadowToast.getTextOfLatestToast());
        assertNull(gallery.getFragmentManager().findFragmentByTag("p_left_v_m0_t.jpeg"));
        // Ends the activity's lifecycle before the next test.
        controller.destroy();
    }
}
