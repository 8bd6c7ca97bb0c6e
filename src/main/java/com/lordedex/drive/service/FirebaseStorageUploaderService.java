/*
 * Uploads a preview and then a media file to a per-account folder in Firebase Storage, keeping the
 * folder's running byte total in an eight-byte file named "dummy" inside that folder.
 * onStartCommand probes for that file; if it exists, readDummyFile loads the total and checks it
 * against maxTotalBytes, otherwise createDummyFile writes a zero total. Either path continues into
 * uploadPreview, which chains into uploadMediaFile, which writes the new total back. The outcome
 * goes out as a local "firebase_storage_event" broadcast: "u" 0 with the folder in "z" on success,
 * 2 for a missing account or no subscription, 4 over the limit, and no "u" on the other failures.
 */
package com.lordedex.drive.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.lordedex.premium.PremiumCheck;
import com.lordedex.camarada.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class FirebaseStorageUploaderService extends Service {

    private StorageReference storageRef;
    /**
     * Points at the file most recently started by uploadPreview or uploadMediaFile; each of them
     * reassigns it.
     */
    private StorageReference uploadRef;

    // each folder's running byte total, so uploads to two folders at once keep apart
    private final HashMap<String, Long> totalBytes = new HashMap<String, Long>();

    /**
     * readDummyFile goes on only while the stored total is at most this many bytes: a total of
     * exactly 20,000,000,000 is allowed, one byte more sends "u" 4 and uploads nothing.
     */
    public final long maxTotalBytes = 20000000000L;

    /**
     * Overwrites the folder's dummy file with its current total; both listeners are empty, so a
     * failed write is not reported and the next readDummyFile sees the old value.
     */
    private void updateDummyFile(String folderName) {

        android.util.Log.v("FBUploaderService", "updateDummyFile: total bytes = " + totalBytes.get(folderName));

        // Long.BYTES is 8, and ByteBuffer writes big-endian by default, which is the order
        // readDummyFile reads back.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(totalBytes.get(folderName));
        buffer.position(0);

        storageRef.child(folderName + "/dummy")
                .putBytes(buffer.array())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                })
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {


                    }
                });
    }

    /**
     * Last stage of the chain; expects readDummyFile or createDummyFile to have put a total for
     * folderName, since unboxing a missing entry throws.
     */
    private void uploadMediaFile(String folderName, String mediaPath) {

        //upload media
        if (mediaPath != null) {
            File file = new File(mediaPath);
            // The file's length is added before the upload runs, so the total that updateDummyFile
            // later writes already includes this file.
            totalBytes.put(folderName, totalBytes.get(folderName) + file.length());

            final String fileName = file.getName();
            Uri uri = Uri.fromFile(file);
            // Stored under the bare file name, so a second file with the same name in the same
            // folder lands on the same path.
            uploadRef = storageRef.child(folderName + "/" + fileName);
            uploadRef.putFile(uri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                    //failures are reported by the failure listener
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Broadcasts success before the dummy file is rewritten and the record saved;
                    // listeners should not assume either has finished.
                    android.util.Log.v("FBUploaderService", "uploadMediaFile: onComplete = " + uri.toString());
                    Intent intent = new Intent("firebase_storage_event");
                    intent.putExtra("u", 0);
                    intent.putExtra("z", folderName);
                    LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);

                    //update dummy file
                    updateDummyFile(folderName);

                    //save file record
                    saveFileRecord(fileName, folderName);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    Intent intent = new Intent("firebase_storage_event");
                    LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
                }
            });

        } else {

            // A null media path ends the chain as a failure, with no "u" extra, even if a preview
            // was uploaded.
            Intent intent = new Intent("firebase_storage_event");
            LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
        }
    }

    /**
     * Called when the probe showed the dummy file exists; loads its total into totalBytes and
     * either continues to uploadPreview or refuses with "u" 4.
     */
    private void readDummyFile(final String folderName, final String previewPath, final String mediaPath) {

        android.util.Log.v("FBUploaderService", "readDummyFile: folderName = " + folderName);

        // Caps the download at eight bytes; a larger file fails the task and takes the failure
        // listener's path.
        storageRef.child(folderName + "/dummy").getBytes(Long.BYTES)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        android.util.Log.v("FBUploaderService", "exception: " + exception.getMessage());
                        Intent intent = new Intent("firebase_storage_event");
                        LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(Task<byte[]> task) {

                //failures are reported by the failure listener
                if (!task.isSuccessful()) {
                    return;
                }

                android.util.Log.v("FBUploaderService", "bytes read: " + task.getResult().length);

                //read the first 8 bytes as the folder's total bytes
                ByteBuffer buffer = ByteBuffer.wrap(task.getResult());
                buffer.position(0);
                totalBytes.put(folderName, buffer.getLong());

                if (totalBytes.get(folderName) <= maxTotalBytes) {
                    //upload preview now
                    uploadPreview(folderName, previewPath, mediaPath);

                } else {
                    Intent intent = new Intent("firebase_storage_event");
                    intent.putExtra("u", 4);
                    LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
                }
            }
        });

    }

    /**
     * Records file name to folder name in the drive_file_record preferences; an existing key is
     * left as it is, so the first folder saved for a name stays.
     */
    private void saveFileRecord(String key, String value) {

        // update the database
        SharedPreferences mediaData = getSharedPreferences(getString(R.string.drive_file_record), MODE_PRIVATE);
        if (mediaData != null) {

            if (mediaData.getString(key, null) != null) { //already saved
                return;
            }

            SharedPreferences.Editor editor = mediaData.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Called when the probe failed; starts the folder at zero and writes eight zero bytes, which
     * readDummyFile would decode as a total of 0.
     */
    private void createDummyFile(final String folderName, final String previewPath, final String mediaPath) {

        android.util.Log.v("FBUploaderService", "createDummyFile: folderName = " + folderName);

        // Set before the write so uploadPreview's addition finds an entry even though the write
        // completes later.
        totalBytes.put(folderName, 0L);

        storageRef.child(folderName + "/dummy")
                .putBytes(new byte[Long.BYTES])
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Intent intent = new Intent("firebase_storage_event");
                        LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                        //failures are reported by the failure listener
                        if (!task.isSuccessful()) {
                            return;
                        }

                        uploadPreview(folderName, previewPath, mediaPath);
                    }
                });
    }

    /**
     * First upload stage; with no preview it goes straight to uploadMediaFile, so the chain always
     * ends there unless this upload fails.
     */
    private void uploadPreview(String folderName, String previewPath, String mediaPath) {

        if (previewPath != null) {
            android.util.Log.v("FBUploaderService", "uploadPreview: mPreviewpath = " + previewPath);

            File file = new File(previewPath);
            // For a 2,000-byte preview on a fresh folder the total goes from 0 to 2,000, and
            // uploadMediaFile then adds the media length on top.
            totalBytes.put(folderName, totalBytes.get(folderName) + file.length());

            final String fileName = file.getName();
            Uri uri = Uri.fromFile(file);
            uploadRef = storageRef.child(folderName + "/" + fileName);
            uploadRef.putFile(uri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                    //failures are reported by the failure listener
                    if (!task.isSuccessful()) {
                        return;
                    }

                    android.util.Log.v("FBUploaderService", "uploadPreview: onComplete = " + uri.toString());
                    //start upload media
                    uploadMediaFile(folderName, mediaPath);

                    //save file record
                    saveFileRecord(fileName, folderName);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    android.util.Log.v("FBUploaderService", "uploadPreview: onFailure = " + e.getMessage());
                    Intent intent = new Intent("firebase_storage_event");
                    LocalBroadcastManager.getInstance(FirebaseStorageUploaderService.this).sendBroadcast(intent);
                }
            });

        } else {

            //do not upload preview. directly upload media file
            uploadMediaFile(folderName, mediaPath);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        storageRef = FirebaseStorage.getInstance().getReference();
    }

    /**
     * Reads the intent without a null check and returns START_NOT_STICKY, so a request is not
     * redelivered after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String accountName = intent.getStringExtra("b1");
        final String mediaPath = intent.getStringExtra("e0");
        final String previewPath = intent.getStringExtra("z7");

        android.util.Log.v("FBUploaderService", "onStartCommand: account name = " + accountName);
        android.util.Log.v("FBUploaderService", "onStartCommand: mMediaPath = " + mediaPath);
        android.util.Log.v("FBUploaderService", "onStartCommand: mPreviewPath = " + previewPath);

        //check premium status
        boolean isSubscribed = PremiumCheck.getSubscribedStatus();
        android.util.Log.v("FBUploaderService", "onStartCommand: isSubscribed = " + isSubscribed);

        // Both a non-null account and an active subscription are needed; otherwise only the "u" 2
        // broadcast is sent.
        if (accountName != null && isSubscribed) {

            // A fixed prefix followed by the account name's Base64 without line breaks, so each
            // account gets its own folder and its own total.
            final String folderName = "aQsWdEfR"
                    + Base64.encodeToString(accountName.getBytes(), Base64.NO_WRAP);

            //request to update dummy file metadata. if success that means the dummy file exist,
            //read its contents to get the folder's total bytes. otherwise, create it first by
            //upload a few bytes and then continue with the upload.
            StorageMetadata metadata = new StorageMetadata.Builder().setCustomMetadata("test", "test").build();

            storageRef.child(folderName + "/dummy")
                    .updateMetadata(metadata).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    //create dummy file
                    android.util.Log.v("FBUploaderService", "updateMetadata: exception = " + exception.getMessage());

                    createDummyFile(folderName, previewPath, mediaPath);
                }
            }).addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {

                    //read dummy file
                    readDummyFile(folderName, previewPath, mediaPath);
                }
            });

        } else {
            //broadcast the failure to the listener
            Intent failureIntent = new Intent("firebase_storage_event");
            failureIntent.putExtra("u", 2);
            LocalBroadcastManager.getInstance(this).sendBroadcast(failureIntent);
        }

        return START_NOT_STICKY; //should not auto-restart
    }
}
