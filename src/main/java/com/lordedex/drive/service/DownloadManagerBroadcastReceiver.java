/*
 * Handles the system's download-complete broadcast for downloads recorded in the download-history
 * preferences. onReceive maps the download id to a "target::second" history record and drops every
 * history entry for that target. It then reads status, reason and local file name from
 * DownloadManager. Success means the file is renamed to the target path and is not empty. Any
 * other status shows a toast, reports the error and deletes the local file. In both cases
 * DownloadCompletionService is started with the outcome and target path. Unknown ids and cursor
 * errors end the call without starting it.
 */
package com.lordedex.drive.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.Map;

public class DownloadManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive; the helper methods read it, so they work only after that
     * assignment.
     */
    private Context context;

    /**
     * remove completed download from history.
     */
    private void removeHistory(String path) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.download_history),Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            Map<String, ?> allEntries = settings.getAll();
            // Matching is by substring, so "/a/b.jpg" also removes an entry holding
            // "/x/a/b.jpg::t" under another id.
            for (String id : allEntries.keySet()) {
                // Every value in this file is assumed to be a String; another type throws
                // ClassCastException.
                String entry = (String) allEntries.get(id);
                if (entry.contains(path)) {
                    editor.remove(id);
                }
            }

            // commit writes synchronously, so the removal is on disk before the status query runs.
            editor.commit();
        }
    }

    /**
     * look up the history record of a download manager id. the record
     * holds two fields separated by "::".
     */
    private String[] findHistory(long id) {

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.download_history),Context.MODE_PRIVATE);
        if (settings != null) {
            Map<String, ?> allEntries = settings.getAll();
            for (String key : allEntries.keySet()) {
                // Keys must be numeric download ids; a non-numeric key makes parseLong throw
                // NumberFormatException out of onReceive.
                if (Long.parseLong(key) == id) {
                    // "/p/a.jpg::t" splits into two fields; "/p/a.jpg::" yields one, because split
                    // drops trailing empty strings, and is reported as malformed.
                    String fields[] = ((String)(allEntries.get(key))).split("::");
                    if (fields.length != 2) {
                        FirebaseCrash.report(new Exception("onHandleIntent: download history format wrong."));
                        return null;
                    } else {
                        return fields;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        String action = intent.getAction();
        boolean successful = false;

        DownloadManager downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            // -1 is used when the extra is absent and is then looked up like any other id.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            String fields[] = findHistory(downloadId);
            if (fields == null) {
                return;
            }
            String path = fields[0];
            String temp = fields[1];
            // History is cleared before the status is known, so a failed download also loses its
            // record.
            removeHistory(path);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            String filename;
            int status;
            int reason;

            // Null until query returns, so the catch closes the cursor only if one was obtained.
            Cursor c = null;
            try
            {
                // If the id is no longer known, moveToFirst returns false and the getters throw,
                // which leads to the report, the cursor's close and return.
                c = downloadManager.query(query);
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                c.close();
            } catch (Exception e) {
                FirebaseCrash.report(e);
                if (c != null) c.close();
                return;
            }

            switch(status)
            {
                case DownloadManager.STATUS_SUCCESSFUL:
                    String targetName = new File(path).getName();
                    /*
                    the downloaded file is renamed to the expected path.
                     */
                    String downloadedName = new File(filename).getName();
                    // Compares text before the first dot: "photo-1.jpg" against "photo.jpg" gives
                    // "photo-1" containing "photo", so nothing is reported; a mismatch is only
                    // reported and the rename still runs.
                    String downloadedStem = downloadedName.split("\\.")[0];
                    String targetStem = targetName.split("\\.")[0];
                    if (!downloadedStem.contains(targetStem)) {
                        FirebaseCrash.report(new Exception("file downloaded and saved to "+ filename +", does not contain expected path " + path));
                    }

                    try {
                        // renameTo signals failure by returning false, not by throwing, so this
                        // catch covers only exceptions such as a SecurityException.
                        new File(filename).renameTo(new File(path));
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                        return;
                    }

                    //file must not be empty
                    if (new File(path).length() == 0) {
                        Toast.makeText(this.context, R.string.warning_empty_file, Toast.LENGTH_LONG).show();
                    } else {
                        successful = true;
                    }
                    break;

                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_FAILED:
                // Running, pending and paused are all treated like failure here, so only
                // STATUS_SUCCESSFUL can set successful.
                default:
                    //download failed, clean up the downloaded file (a failed download may have none)
                    Toast.makeText(this.context, this.context.getString(R.string.error_download_manager)+
                            ", status="+status+", reason="+reason, Toast.LENGTH_LONG).show();
                    FirebaseCrash.report(new Exception("DownloadManager error, status="+status+",reason="+reason));
                    try {
                        // The local file name column can be null when nothing was written, hence
                        // the check.
                        if (filename != null) new File(filename).delete();
                        successful = false;
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                        return;
                    }
                    break;
            }

            // Keys "u" and "e0" match what DownloadCompletionService reads.
            Intent i = new Intent(this.context, DownloadCompletionService.class);
            i.putExtra("u", successful);
            i.putExtra("e0",path);
            i.putExtra("z1",temp);
            this.context.startService(i);
        }
    }
}
