// Stand-in for Firebase Storage's UploadTask under the obfuscated name the uploader calls
// (com.google.firebase.b.k): a Task of a snapshot, with a(...) adding listeners.
package com.google.firebase.b;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class k extends Task<k.a_2> {

    /** The upload's snapshot: bytes sent. */
    public static class a_2 {
        final long bytesTransferred;

        a_2(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }
    }

    public k a(OnFailureListener listener) {
        addOnFailureListener(listener);
        return this;
    }

    public k a(OnCompleteListener<a_2> listener) {
        addOnCompleteListener(listener);
        return this;
    }

    public void succeed(long bytesTransferred) {
        setResult(new a_2(bytesTransferred));
    }

    public void fail(Exception e) {
        setException(e);
    }
}
