package com.lordedex.main;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lordedex.camarada.R;
import com.lordedex.gallery.DownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

/**
 *
 * Check latest version of the app
 *
 */
public class VersionChecker extends IntentService {

    public VersionChecker() {
        super("");
    }

    private void readVersionFile(String filename) {
        //read the string from the text file
        int temp1 = 0;
        try {
            //open the text file for reading
            FileInputStream fis =
                    new FileInputStream(filename);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            reader.close();
            temp1 = Integer.parseInt(line);
            (new File(filename)).delete();
        } catch (IOException | NumberFormatException e) {
            return;
        }
        //store the value in the app's settings
        SharedPreferences settings =
                getSharedPreferences(getString(R.string.settings_file), 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("", temp1);
            editor.commit();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //lower the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        //direct download from the app web site
        Resources res = getResources();
        String versionTextFile = res.getString(R.string.version_text_file_name);
        String versionUrlstr= "https://" +
                res.getString(R.string.app_domain) + '/' + versionTextFile;
        String versionTargetFilename =
                AppDirectories.picturesPath + versionTextFile;
        DownloadTask versionDownloadTask =
                new DownloadTask(VersionChecker.this, versionUrlstr, versionTargetFilename);

        // block until the version file is downloaded
        versionDownloadTask.execute();
        Boolean retStatus;
        try {
            //wait here to read the version number
            retStatus = versionDownloadTask.get();
            if (retStatus) {
                readVersionFile(versionTargetFilename);
            }
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
    }
}
