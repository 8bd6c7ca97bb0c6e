package com.lordedex.drive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompletionServiceTest {

    @Test
    public void aDownloadedPairIsUnpackedAndReported() throws IOException {
        AppDirectories.sharedDir.mkdirs();
        File cvr = new File(AppDirectories.sharedDir, "p_left_k_m0_t.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cvr));
        out.putNextEntry(new ZipEntry("pair/p_left_k_m0_t.mp4"));
        out.write(new byte[] {1});
        out.close();
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        results.add(intent);
                    }
                }, new IntentFilter("g"));

        Intent done = new Intent().putExtra("u", true).putExtra("e0", cvr.getPath());
        Robolectric.setupService(DownloadCompletionService.class).onHandleIntent(done);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(AppDirectories.picturesPath + "pair/p_left_k_m0_t.mp4").exists());
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getIntExtra("d", 0));
        assertEquals(cvr.getPath(), results.get(0).getStringExtra("e0"));
        assertTrue(results.get(0).getBooleanExtra("u", false));
    }
}
