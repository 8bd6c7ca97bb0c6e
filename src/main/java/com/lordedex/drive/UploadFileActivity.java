/*
 * Uploads a local file, plus an optional title file, for the calling activity and returns extra
 * "z1" holding the Drive resource id or an error text. onCreate cancels without a network and
 * returns a stored id when the file was uploaded before. Otherwise each Drive connection runs
 * UploadTask, which checks quota, finds or creates the two app folders and creates an empty file
 * with completion notification. A local broadcast with action "e" then passes the upload to
 * FileUploaderService, or at status 1 to FirebaseStorageUploaderService, whose own broadcast
 * finishes through finishWithResult.
 */
package com.lordedex.drive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.drive.service.FileUploaderService;
import com.lordedex.drive.service.FirebaseStorageUploaderService;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.About;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class UploadFileActivity extends DriveActivity {

    /**
     * rootFolder and sharedFolder are found or created by UploadTask on its background thread;
     * driveId is the file it created, and handleUploadResult acts only on broadcasts naming that
     * id.
     */
    private DriveFolder rootFolder = null;
    private DriveFolder sharedFolder = null;
    private DriveId driveId = null;
    /**
     * Set on the first successful status broadcast; once non-null, further broadcasts are ignored.
     */
    private String resourceId = null;

    /**
     * Account values loaded from and saved to the settings file under "n", "n1" and "n2";
     * savedAccountName picks the account for the quota check and both upload services.
     */
    private String savedAccountName, savedDisplayName, savedImageUrl;      //user account

    private String fileName = null;     //just filename
    private String localPath = null;    //full path of local file
    private String localTitlePath = null;    //full path of local title
    /**
     * localTitle, when present, names the Drive file and is the key for an earlier upload record;
     * fileName is used otherwise.
     */
    private String localTitle = null;   //just name of local title

    /**
     * Returns the value stored under key in the drive_file_record preferences, or null when
     * absent.
     */
    private String getRecordedValue(String key) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.drive_file_record), Context.MODE_PRIVATE);
        if(prefs != null)
            return prefs.getString(key, null);
        else
            return null;
    }

    /**
     * send the result back to the caller and finish.
     *
     * @param msg resource id on success
     * @param status if 0 we will send success to the caller, otherwise an error code
     */
    private void finishWithResult(String msg, int status) {
        // Status 0 returns msg as "z1" with RESULT_OK. Statuses 1, 4 and 2 return fixed error
        // texts, and any other value, such as the -1 a receiver uses when "u" is missing, returns
        // the generic failure text, all with RESULT_CANCELED.
        Intent intent = new Intent();

        switch(status) {
        case 0:
            intent.putExtra("z1", msg);
            setResult(RESULT_OK, intent);
            break;
        case 1:
            intent.putExtra("z1", "Cloud storage full");
            setResult(RESULT_CANCELED, intent);
            break;
        case 4:
            intent.putExtra("z1", "Extra storage full");
            setResult(RESULT_CANCELED, intent);
            break;
        case 2:
            intent.putExtra("z1", "Failed to upload content - no subscription");
            setResult(RESULT_CANCELED, intent);
            break;
        default:
            intent.putExtra("z1", "Failed to upload content");
            setResult(RESULT_CANCELED, intent);
            break;
        }

        finish();
    }

    /**
     * handle the upload status broadcast. if the drive is full, fall back to firebase
     * storage. otherwise, for the file created by the upload task, start the background
     * upload service on success and return the result to the caller.
     *
     * @param rkey encoded drive id of the file
     * @param status completion status
     */
    private void handleUploadResult(String rkey, int status) {
        // Status 1 leaves the activity open; the result arrives later through
        // firebaseStorageReceiver.
        if(status == 1) { //in case of full, try firebase
            startFirebaseUpload();
            //do not call finishWithResult() here
        } else { //on other errors or success, return
            DriveId id = DriveId.decodeFromString(rkey);

            // Broadcasts naming any other file are ignored; driveId is null until UploadTask has
            // created its file, so an earlier broadcast is ignored too.
            if(id.equals(driveId)) {
                driveId = id;
                // resourceId is null only before the first accepted broadcast, so the result is
                // sent once.
                if(resourceId == null) {
                    if (status == 0) {
                        resourceId = driveId.getResourceId();

                        /* also invoke background service to upload video file */
                        Intent intent = new Intent(UploadFileActivity.this,
                                FileUploaderService.class);
                        // The service receives the shared folder, the created file, its resource
                        // id, both local paths and the account, and carries on uploading after
                        // this activity finishes.
                        intent.putExtra("z3", sharedFolder.getDriveId().encodeToString());
                        intent.putExtra("z2", driveId.encodeToString());
                        intent.putExtra("z1", resourceId);
                        intent.putExtra("e0", localPath);
                        intent.putExtra("z7", localTitlePath);
                        intent.putExtra("b1", savedAccountName);
                        startService(intent);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("z1", resourceId);
                        setResult(RESULT_OK, resultIntent); //the service continues the upload
                    } else {
                        // Any other status, including -1 for a missing "u" extra, cancels without
                        // extras.
                        setResult(RESULT_CANCELED, null);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * upload status broadcast receiver
     */
    private BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status comes from "u", defaulting to -1, and the encoded Drive id from "z".
            int status = intent.getIntExtra("u", -1);
            String msg = intent.getStringExtra("z");

            handleUploadResult(msg, status);
        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Hands the same local paths and account to the Firebase service; its outcome returns through
     * firebaseStorageReceiver.
     */
    private void startFirebaseUpload() {
        Intent intent = new Intent();

        intent.setClass(UploadFileActivity.this, FirebaseStorageUploaderService.class);
        intent.putExtra("b1", savedAccountName);
        intent.putExtra("e0", localPath);
        intent.putExtra("z7", localTitlePath);

        startService(intent);
    }

    private BroadcastReceiver firebaseStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("u", -1);
            String id = intent.getStringExtra("z");
            Log.v("UploadFileActivity", "mFirebaseStorageServiceMsgReceiver.onReceive: status = "+status);
            Log.v("UploadFileActivity", "mFirebaseStorageServiceMsgReceiver.onReceive: id = "+id);
            // Only status 0 passes id to the caller; every other status returns a fixed error
            // text.
            finishWithResult(id, status);
        }
    };

    /**
     * Runs with a client that DriveTask has connected on a background thread. If that connection
     * fails DriveTask returns null, which, like every failed step here, makes onUploadResult try
     * Firebase.
     */
    public class UploadTask extends  DriveTask<Void, Void, Metadata> {
        public UploadTask(Context context) {
            super(context);
        }

        /**
         * Asks the Drive REST API for the quota of savedAccountName and compares free bytes with
         * the combined size of both local files. A 2,000-byte title and a 5,000,000-byte file need
         * more than 5,002,000 free bytes; exactly that much fails. An IOException leaves false, so
         * an unreadable quota counts as not enough space.
         */
        private boolean hasEnoughSpace() {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                            Collections.singletonList("https://www.googleapis.com/auth/drive.file"))
                            .setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(savedAccountName);

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive
                    .Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .build();

            // A null path adds nothing, and File.length is also 0 for a file that does not exist.
            long fileSize = (localTitlePath != null ? new File(localTitlePath).length() : 0)
                    + (localPath != null ? new File(localPath).length() : 0);

            boolean ret = false;
            try {
                About about = service.about().get().execute();
                long availableSpace = about.getQuotaBytesTotal() - about.getQuotaBytesUsed();
                ret = availableSpace > fileSize;

                Log.v("UploadFileActivity", "hasEnoughSpace: available bytes" + availableSpace);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected Metadata runInBackground(Void... args) {

            // Each null return below sends the work to the Firebase fallback in onUploadResult.
            if(!hasEnoughSpace()) {
                return null;
            }

            // Fills rootFolder and sharedFolder when they already exist, so only missing folders
            // are created.
            findExistingFolders();

            // create the root folder
            if (rootFolder == null) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle("Camarada").build();

                DriveFolder.DriveFolderResult result = Drive.DriveApi.getRootFolder(getApiClient())
                        .createFolder(getApiClient(), changeSet).await();
                if (!result.getStatus().isSuccess()) {
                    return null;
                }
                rootFolder = result.getDriveFolder();
            }

            // create the shared folder
            if (sharedFolder == null) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle("shared").build();

                // The shared folder is created inside the root folder, which is set by now.
                DriveFolder.DriveFolderResult result = rootFolder.createFolder(getApiClient(), changeSet).await();
                if (!result.getStatus().isSuccess()) {
                    return null;
                }
                sharedFolder = result.getDriveFolder();
            }

            // create the file
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(localTitle != null? localTitle : fileName)
                    .setMimeType(getString(R.string.app_mime)).build();

            // The file below is created with no contents and with completion notification
            // requested.
            ExecutionOptions options = new ExecutionOptions.Builder()
                    .setNotifyOnCompletion(true)
                    .build();

            DriveFolder.DriveFileResult fileResult = sharedFolder.createFile(getApiClient(),
                    changeSet, null, options).await();
            if (!fileResult.getStatus().isSuccess()) {
                return null;
            }

            DriveFile file = fileResult.getDriveFile();
            // Written on the background thread; handleUploadResult compares incoming broadcasts
            // with this id.
            driveId = file.getDriveId();

            DriveResource.MetadataResult mdRslt = file.getMetadata(getApiClient()).await();
            if (!mdRslt.getStatus().isSuccess()) {
                return null;
            }
            return mdRslt.getMetadata();
        }

        /**
         * Runs on the UI thread through onPostExecute; a non-null result needs no action here
         * because success is handled by the status broadcast.
         */
        protected void onUploadResult(Metadata metadata) {
            super.onPostExecute(metadata);

            if(metadata == null) { //if failed to upload to drive. try firebase
                startFirebaseUpload();
            }
        }

        /**
         * find root and shared folders if they are already created. this method should
         * only be called during background thread
         */
        protected void findExistingFolders() {
            // try to find the application folder
            DriveFolder rootNode = Drive.DriveApi.getRootFolder(getApiClient());

            // look in root node to locate root folder
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "Camarada")).build();

            // Takes the first matching child that is a folder and not trashed; the buffer is
            // released after the scan.
            MetadataBuffer buf = rootNode.queryChildren(getApiClient(), query).await().getMetadataBuffer();
            for(Metadata m : buf) {
                if(m.isFolder() && !m.isTrashed()) {
                    rootFolder = m.getDriveId().asDriveFolder();
                    break;
                }
            }

            if(buf != null)
                buf.release();

            //attempt to locate shared folder inside root
            if (rootFolder != null) {
                query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "shared")).build();
            } else {
                // sharedFolder stays null, so runInBackground creates both folders.
                return; //if root folder does not exist then won't find shared folder
            }

            buf = rootFolder.queryChildren(getApiClient(), query).await().getMetadataBuffer();
            for(Metadata m : buf) {
                if(m.isFolder() && !m.isTrashed()) {
                    sharedFolder = m.getDriveId().asDriveFolder();
                    break;
                }
            }

            if(buf != null)
                buf.release();
        }

        @Override
        protected void onPostExecute(Metadata metadata) {
            onUploadResult(metadata);
        }
    }

    private void loadSettings() {
        SharedPreferences settings = getSharedPreferences(
                getString(R.string.settings_file), Context.MODE_PRIVATE);
        if(settings != null) {
            // Missing keys leave these values null.
            savedAccountName = settings.getString("n", null);
            savedDisplayName = settings.getString("n1", null);
            savedImageUrl = settings.getString("n2", null);
        }
    }

    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences(
                getString(R.string.settings_file), Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("n", savedAccountName);
            editor.putString("n1", savedDisplayName);
            editor.putString("n2", savedImageUrl);
            editor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        // Without a network the caller gets RESULT_CANCELED with no extras.
        if(!isNetworkAvailable()) {
            Toast.makeText(UploadFileActivity.this, R.string.error_no_network, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        } else {
            //load settings
            loadSettings();

            //request arguments
            Bundle extras = getIntent().getExtras();
            String recs;
            if(extras == null) {
                // Missing extras are only reported; the activity does not finish here.
                FirebaseCrash.report(new Exception("onCreate: error, wrong parameter"));
            } else {
                localPath = extras.getString("e0");
                fileName = (new File(localPath)).getName();
                localTitlePath = extras.getString("z7");

                //find record of previous upload. title takes priority if it's available
                if(localTitlePath != null) {
                    // A title file takes priority: its name, not the main file's, is the key for
                    // an earlier upload.
                    localTitle = (new File(localTitlePath)).getName();
                    recs = getRecordedValue(localTitle);
                } else {
                    recs = getRecordedValue(fileName);
                }

                //if record was previously uploaded successfully return now
                if(recs != null) {
                    // A recorded value is returned as the resource id without uploading; finish()
                    // from onCreate skips onResume, so no Drive connection or UploadTask follows.
                    Intent intent = new Intent();
                    intent.putExtra("z1", recs);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Receivers are active only while the activity is in the foreground; local broadcasts sent
        // while it is paused are not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firebaseStorageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadStatusReceiver, new IntentFilter("e"));
        LocalBroadcastManager.getInstance(this).registerReceiver(firebaseStorageReceiver, new IntentFilter("firebase_storage_event"));
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The superclass call fills the account values read below.
        super.onConnected(connectionHint);
        String accountName = getAccountName();
        String displayName = getDisplayName();
        String imageUrl = getImageUrl();

        // Differing values replace the saved account and are written to settings.
        if((savedAccountName != accountName) || (savedDisplayName != displayName)
                || (savedImageUrl != imageUrl)) {
            savedAccountName = accountName;
            savedDisplayName = displayName;
            savedImageUrl = imageUrl;
            saveSettings();
        }

        // A new UploadTask starts on every connection, and DriveActivity connects again on each
        // onResume.
        new UploadTask(UploadFileActivity.this).execute();
    }
}
