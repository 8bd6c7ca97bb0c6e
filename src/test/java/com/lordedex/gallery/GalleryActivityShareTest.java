/*
 * Opens GalleryActivity on one saved photo, presses share, and follows the activity results it
 * gets back. Sharing starts UploadFileActivity for a result with the photo in "e0" and its
 * thumbnail in "z7". A result whose "z1" holds a file id makes the gallery start
 * CopyToClipboardActivity with a download link built from that id. A "z1" naming a storage folder
 * makes it start one with the download URL Firebase Storage reports for the photo in that folder.
 */
package com.lordedex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lordedex.camarada.R;
import com.lordedex.drive.UploadFileActivity;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityShareTest {

    @Test
    public void sharesThePhotoShownWithItsThumbnailAndCopiesItsDownloadLink() throws IOException {
        // Runs every AsyncTask inline on the caller, so the gallery's background work finishes
        // before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDirectories.saveDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        File photo = new File(AppDirectories.saveDir, "SBS_5_0.jpg");
        photo.createNewFile();
        File thumb = new File(AppDirectories.thumbDir, photo.getName());
        thumb.createNewFile();
        // The photo is added to the gallery cache by hand so the activity can list and open it.
        GalleryFiles.addToCache(photo.getPath());

        // Cleanup runs whatever the outcome, so the cache entry and files do not carry into other
        // tests.
        try {
            shareAndCopy(photo, thumb);
        } finally {
            GalleryFiles.removeFromCache(photo.getPath());
            photo.delete();
            thumb.delete();
        }
    }

    private static void shareAndCopy(File photo, File thumb) {
        Intent open = new Intent().putExtra("e0", photo.getPath()).putExtra("v", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        gallery.findViewById(R.id.share_button).performClick();

        ShadowActivity.IntentForResult upload = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(UploadFileActivity.class.getName(), upload.intent.getComponent().getClassName());
        assertEquals(photo.getPath(), upload.intent.getStringExtra("e0"));
        assertEquals(thumb.getPath(), upload.intent.getStringExtra("z7"));

        // Delivers RESULT_OK to the request that was just started, as UploadFileActivity would on
        // finishing.
        shadowOf(gallery).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("z1", "0Babc"));
        Intent copy = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CopyToClipboardActivity.class.getName(), copy.getComponent().getClassName());
        // The id "0Babc" is set as the id query parameter, followed by export=download.
        assertEquals("https://docs.google.com/uc?id=0Babc&export=download", copy.getDataString());

        // a subscriber's share is in a Firebase folder: the link is the file's download URL there
        String folder = "aQsWdEfRZGxAZXhhbXBsZS5jb20=";
        StorageReference shared = FirebaseStorage.getInstance().getReference().child(folder + "/" + photo.getName());
        // One byte is enough: only the file's download URL is used.
        shared.putBytes(new byte[] { 1 });
        shadowOf(gallery).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("z1", folder));
        // The download URL arrives through an asynchronous task whose result is handled on the
        // main thread, so the copy activity starts only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shared.getDownloadUrl().getResult().toString(), shadowOf(gallery).getNextStartedActivity().getDataString());
    }
}
