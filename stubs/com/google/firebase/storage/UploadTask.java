// Stand-in for Firebase Storage's UploadTask (no Firebase project here): a Task of a TaskSnapshot,
// completed by the StorageReference stand-in once the bytes are written.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The upload's snapshot: bytes sent. */
    public static class TaskSnapshot {
        /**
         * No getBytesTransferred() getter here, unlike Firebase.
         */
        final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }
    }

    public void succeed(long bytesTransferred) {
        setResult(new TaskSnapshot(bytesTransferred));
    }

    public void fail(Exception e) {
        setException(e);
    }
}
