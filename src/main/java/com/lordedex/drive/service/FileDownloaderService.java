/*
 * Keeps a list of download jobs with the newest or most recently re-requested job at index 0. Each
 * start request validates the path and looks up a resource id by file name. It then adds a job at
 * the front and starts it while fewer than four are active, or moves an existing idle job to the
 * front. A local "g" broadcast with "d"=1, or a failed Firebase URL lookup, calls updateJob. That
 * drops the finished job, stops the service once the list is empty, and starts the first idle job.
 * The list is touched from the receiver, onStart and Task listeners, which by default all run on
 * the main thread.
 */
package com.lordedex.drive.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.camarada.R;
import com.lordedex.gallery.DownloadTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;

public class FileDownloaderService extends Service {
    private StorageReference mStorageRef;
    /**
     * Index 0 has the highest priority; updateJob always picks the lowest-index idle job.
     */
    private ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();

    private int countActiveJobs() {
        int count = 0;
        for (DownloadJob job : jobs) {
            if (job.isActive())
                count++;
        }

        return count;
    }

    /**
     * if a job with same path is found, return index; to allow repeated
     * call to service start to upgrade job priority
     */
    private int indexOfJob(String path) {
        for (int i = 0; i < jobs.size(); i++) {
            // Exact string match, so the same file given by a different path string forms a
            // separate job.
            if (jobs.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    private void updateJob(String path, boolean successful) {

        int index = -1;
        for (int i = 0; i < jobs.size(); i++) {
            DownloadJob job = jobs.get(i);
            if (job.getPath().equals(path)) {
                index = i;
                if (!job.isActive()) {
                    FirebaseCrash.report(new Exception("downloadJobUpdate: job found but not active, this is odd."));
                }
                break;
            }
        }
        if (index != -1) {
            // The finished job is removed whether or not it was active.
            jobs.remove(index);
            //if no pending jobs, stop my self
            if (jobs.size() == 0) {
                stopSelf();
            }
        } else {
            FirebaseCrash.report(new Exception("downloadJobUpdate: job not found"));
        }

        //find first inactive job
        for (DownloadJob job : jobs) {
            if (!job.isActive()) {
                job.start();
                break;
            }
        }
    }

    /**
     * retrieve drive resource id for a given local path
     */
    private String getRecordId(String name) {

        SharedPreferences settings = getSharedPreferences(getString(R.string.drive_file_record), Context.MODE_PRIVATE);
        if (settings != null) {
            // Keyed by file name only, so two paths with the same name share one resource id.
            return settings.getString(name, null);
        }

        return null;
    }

    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only action 1 is handled; a missing "d" reads as -1 and is ignored.
            int action = intent.getIntExtra("d",-1);
            String path = intent.getStringExtra("e0");
            boolean successful = intent.getBooleanExtra("u", false);

            switch (action) {
                case 1:
                    updateJob(path,successful);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register completionReceiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(completionReceiver,
                new IntentFilter("g"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(completionReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if (intent == null) {
            FirebaseCrash.report(new Exception("onStart: intent is null - shouldn't happen"));
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            FirebaseCrash.report(new Exception("onStart: error, wrong parameter"));
            return;
        }

        String path = bundle.getString("e0");
        if (path == null) {
            FirebaseCrash.report(new Exception("FileDownloader Service onStart: error, path is null"));
            return;
        }

        String name = new File(path).getName();
        String resourceId = getRecordId(name);
        if (resourceId == null) {
            FirebaseCrash.report(new Exception("FileDownloader Service onStart: error, resId is null"));
            return;
        }

        //if job exists, then no need to add
        int index = indexOfJob(path);
        if (index == -1) {
            //add to jobs and start executing in reverse order
            DownloadJob job = new DownloadJob(FileDownloaderService.this,path, resourceId);
            // Example: five quick requests A to E start A to D, then E is added at index 0 as
            // [E,D,C,B,A] and stays idle; when any job finishes, E is the first idle job and
            // starts.
            jobs.add(0, job);

            if (countActiveJobs() < 4) {
                job.start();
            }
        }
        //upgrade priority of this job
        else {
            DownloadJob job = jobs.get(index);
            // Active jobs keep their place; an idle job moved to index 0 is the next one started.
            if (!job.isActive()) {
                jobs.remove(index);
                jobs.add(0, job);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Asks the system to recreate the service and redeliver the intent if the process is
        // killed before the work finishes.
        return START_REDELIVER_INTENT;
    }

    private class DownloadJob {

        private Context context = null;
        private String path = null;
        private String resourceId = null;
        /**
         * Set by start and never cleared; a job leaves the list instead of becoming idle again.
         */
        private boolean started = false;

        public DownloadJob(Context context, String path, String resourceId) {
            this.context = context;
            this.path = path;
            this.resourceId = resourceId;
        }

        public String getPath() {
            return this.path;
        }

        public boolean isActive() {
            return started;
        }

        public void start() {

            if (resourceId != null) {
                //drive id
                if (!resourceId.startsWith("aQsWdEfR")) {
                    String url = "https://docs.google.com/uc?id="+resourceId+"&export=download";
                    DownloadTask downloadTask = new DownloadTask(context, url, path);
                    downloadTask.execute();
                }
                else {
                    //firebase resources
                    mStorageRef = FirebaseStorage.getInstance().getReference();
                    String filename = new File(path).getName();
                    mStorageRef.child(resourceId + "/" + filename).getDownloadUrl().addOnCompleteListener(
                            new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    // A failed URL lookup starts no download and ends the job.
                                    if (!task.isSuccessful()) {
                                        updateJob(path, false);
                                        return;
                                    }
                                    String url = task.getResult().toString();
                                    DownloadTask downloadTask = new DownloadTask(context, url, path);
                                    downloadTask.execute();
                                }
                            });
                }
            }

            // Set right away, even while the Firebase URL lookup is still pending, so a waiting
            // job counts toward the limit of four.
            started = true;
        }
    }
}
