// Stand-in for Firebase Storage's StorageReference (no Firebase project here): a path in the
// FirebaseStorage stand-in's local folder; uploads write the file, reads and metadata updates
// fail for an object that is not there.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    private File object() {
        return new File(storage.bucket(), path);
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        try {
            if (!object().isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            source.setResult(storage.downloadUrl(path));
        } catch (IOException e) {
            // Failures here are plain IOExceptions, not the StorageException with an error code
            // that Firebase Storage gives.
            source.setException(e);
        }
        return source.getTask();
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            write(new java.io.ByteArrayInputStream(bytes));
            task.succeed(bytes.length);
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try (InputStream in = new FileInputStream(uri.getPath())) {
            task.succeed(write(in));
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        try {
            if (object().length() > maxDownloadSizeBytes) {
                throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes");
            }
            source.setResult(Files.readAllBytes(object().toPath()));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Stores the custom metadata next to the object (in .metadata/); fails if there is no object. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        try {
            if (!object().isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            File sidecar = new File(new File(storage.bucket(), ".metadata"), path);
            sidecar.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(sidecar)) {
                // Overwrites the whole sidecar, dropping keys from earlier calls, while Firebase
                // updates only the given keys and keeps the rest.
                metadata.custom.store(out, null);
            }
            source.setResult(metadata);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private long write(InputStream in) throws IOException {
        File target = object();
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            return in.transferTo(out);
        }
    }
}
