/*
 * Plays the part of DownloadManager under Robolectric to drive the broadcast receiver that handles
 * ACTION_DOWNLOAD_COMPLETE. The download helper enqueues a request to the target path plus ".tmp",
 * sets the shadow request's status, records "path::F1" under the download id in the download
 * history, writes the given bytes to the file the manager's cursor names, then sends the
 * completion broadcast and idles the main looper. The tests check that a successful download is
 * moved onto its target, that its history entry is cleared and that DownloadCompletionService is
 * started with "u", "e0" and "z1". They also check that empty or failed downloads show a toast and
 * start the service with "u" false.
 */
package com.lordedex.drive.service;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lordedex.camarada.R;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerBroadcastReceiverTest {
    /**
     * One application instance serves both the system services and the shared preferences the
     * receiver reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** plays DownloadManager: the download of path with the given status, its bytes where the
     *  manager reports them, and the history record the download fragment keeps */
    private File download(String path, int status, byte[] content) throws IOException {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://docs.google.com/uc?id=F1"))
                .setDestinationUri(Uri.fromFile(new File(path + ".tmp"))));
        // The status set on the shadow request is what the manager's query cursor reports to the
        // receiver.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        // History value is the target path and an id joined by "::"; the first test expects the id
        // "F1" back under "z1" and the whole history emptied.
        app.getSharedPreferences(app.getString(R.string.download_history), Context.MODE_PRIVATE)
                .edit().putString(Long.toString(id), path + "::F1").commit();
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        c.moveToFirst();
        // COLUMN_LOCAL_FILENAME reports the ".tmp" destination, where a real manager would leave
        // the finished bytes.
        File downloaded = new File(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
        c.close();
        FileOutputStream out = new FileOutputStream(downloaded);
        out.write(content);
        out.close();

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return downloaded;
    }

    private Intent nextProcessing() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadCompletionService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aFinishedDownloadIsMovedIntoPlaceAndProcessed() throws IOException {
        AppDirectories.thumbDir.mkdirs();
        String path = AppDirectories.thumbPath + "p_left_k_m0_t.jpeg";

        File downloaded = download(path, DownloadManager.STATUS_SUCCESSFUL, new byte[] {1, 2, 3});

        // The ".tmp" file is gone and the target holds the 3 bytes, so the file was moved onto its
        // path.
        assertFalse(downloaded.exists());
        assertEquals(3, new File(path).length());
        assertTrue(app.getSharedPreferences(app.getString(R.string.download_history), Context.MODE_PRIVATE).getAll().isEmpty());
        Intent processing = nextProcessing();
        assertTrue(processing.getBooleanExtra("u", false));
        assertEquals(path, processing.getStringExtra("e0"));
        assertEquals("F1", processing.getStringExtra("z1"));
    }

    @Test
    public void anEmptyOrFailedDownloadIsReportedAsFailed() throws IOException {
        AppDirectories.thumbDir.mkdirs();
        String empty = AppDirectories.thumbPath + "p_left_e_m0_t.jpeg";
        // Zero bytes with a successful status counts as a failure: a warning toast and "u" false.
        download(empty, DownloadManager.STATUS_SUCCESSFUL, new byte[0]);
        assertEquals(app.getString(R.string.warning_empty_file), ShadowToast.getTextOfLatestToast());
        assertFalse(nextProcessing().getBooleanExtra("u", true));

        String failed = AppDirectories.thumbPath + "p_left_f_m0_t.jpeg";
        File downloaded = download(failed, DownloadManager.STATUS_FAILED, new byte[] {1});
        // The message appends the status and reason columns; 16 is the value of STATUS_FAILED set
        // above, and the shadow reports reason 0.
        assertEquals(app.getString(R.string.error_download_manager) + ", status=16, reason=0",
                ShadowToast.getTextOfLatestToast());
        // A failed download removes both its ".tmp" file and any file at the target path.
        assertFalse(downloaded.exists());
        assertFalse(new File(failed).exists());
        Intent processing = nextProcessing();
        assertFalse(processing.getBooleanExtra("u", true));
        assertEquals(failed, processing.getStringExtra("e0"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
