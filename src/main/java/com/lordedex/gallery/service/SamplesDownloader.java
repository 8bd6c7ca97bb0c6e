package com.lordedex.gallery.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.gallery.DownloadTask;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Downloads the samples lnk file and parses it off the UI thread.
 */
public class SamplesDownloader extends IntentService {

    public SamplesDownloader() {
        super("SP");
    }

    /**
     * parse the downloaded lnk file and record the listed links
     */
    private void loadLinkFile(String localPath) {
        // Links and names are parallel lists that share each index.
        ArrayList<String> edLinks = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();

        try {
            FileInputStream fis = new FileInputStream(localPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = reader.readLine()) != null) {  // read next line
                // Lines starting with "#" are skipped, and a line counts only if it splits into
                // exactly two fields on single spaces.
                if (!line.startsWith("#")) {
                    /* a valid line has the format
                     * [link] [file_name]
                     */
                    String[] part = line.split(" ");
                    if (part.length == 2) {
                        edLinks.add(part[0]);
                        names.add(part[1]);
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            // A read error keeps the entries parsed before it, and they are still processed below.
            FirebaseCrash.report(e);
        }

        boolean latest = false;

        for (int i=0; i<edLinks.size(); i++) {
            String edLink = edLinks.get(i);
            String name = names.get(i);

            // Both image branches create an empty file at the secondary path and add it to the
            // cache before saving the link record.
            if (GalleryFiles.isJpegFile(name)) {
                // skip if a thumbnail already exists
                String thumbPath = GalleryFiles.buildThumbnailPath(name);
                if (new File(thumbPath).exists())
                    continue;

                String sbsPath = GalleryFiles.buildSecondaryPath(name);
                if (!new File(sbsPath).exists()) {
                    try {
                        GalleryFiles.addToCache(sbsPath);
                        new File(sbsPath).createNewFile();
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.error_accessing_storage, Toast.LENGTH_LONG).show();
                        // but don't throw fatal error
                        FirebaseCrash.report(e);
                        continue;
                    }
                } else {
                    // should never hit this, but alert on the dev console just in case
                    FirebaseCrash.report(new Exception("parseLinkFile: cvr file already exists in Shared Media! shouldn't happen"));
                }
            } else if (GalleryFiles.isJpgFile(name)) {
                String sbsPath = GalleryFiles.buildSecondaryPath(name);
                if (!new File(sbsPath).exists()) {
                    try {
                        GalleryFiles.addToCache(sbsPath);
                        new File(sbsPath).createNewFile();
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.error_accessing_storage, Toast.LENGTH_LONG).show();
                        // but don't throw fatal error
                        FirebaseCrash.report(e);
                        continue;
                    }
                } else {
                    // An existing secondary file means this entry was handled before, so no record
                    // is saved.
                    continue;
                }
            } else {
                continue;
            }

            saveLinkRecord(name, edLink);

            // Set only when at least one record was saved, so one broadcast covers the whole file.
            latest = true;
        }

        // notify that new entries were added
        if (latest) {
            Intent i = new Intent("g");
            i.putExtra("d", 3);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * save the image file name and drive link to shares prefs
     */
    private void saveLinkRecord(String name, String edLink) {
        // Get a handle to the Map
        Context context = getApplicationContext();
        SharedPreferences imageToLinkMap = context.getSharedPreferences(
                context.getString(R.string.drive_file_record), Context.MODE_PRIVATE);
        if (imageToLinkMap != null) {
            SharedPreferences.Editor editor = imageToLinkMap.edit();
            editor.putString(name, edLink);
            // commit writes synchronously, which suits this worker thread.
            editor.commit();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        Resources r = getResources();

        // pick one of 10 link files at random (1 to 10)
        String sampleLinksDirName = r.getString(R.string.samples_link_dir_name);
        String sampleLinksFileName = r.getString(R.string.samples_link_file_name);
        // Yields 1 to 10, e.g. a draw of 7 appends "7.lnk" to the base name.
        int rnd = new Random().nextInt(10) + 1;
        sampleLinksFileName = sampleLinksFileName + Integer.toString(rnd) + ".lnk";
        String httpsLnkUrl = "https://" + r.getString(R.string.app_domain) + "/" + sampleLinksDirName + "/" + sampleLinksFileName;

        // name the local copy without the random number
        String localLinkName = r.getString(R.string.samples_link_file_name) + ".lnk";
        String localLnkPath = AppDirectories.picturesPath + localLinkName;

        // download the lnk file and wait for the result
        DownloadTask task = new DownloadTask(this, httpsLnkUrl, localLnkPath);
        task.execute();
        boolean result = false;
        try {
            // Blocks this worker thread until the download ends; a failure or interruption skips
            // parsing.
            result = task.get();
            if (!result) {
                return;
            }
        } catch (InterruptedException e) {
            return;
        } catch (ExecutionException e) {
            return;
        }

        // parse the lnk file and load the drive link
        loadLinkFile(localLnkPath);
    }
}
