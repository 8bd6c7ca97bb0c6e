// Stand-in for Cloud Firestore's DocumentReference (not served): reads and deletes one document
// of the FirebaseFirestore stand-in's store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection, id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        synchronized (db) {
            JSONObject documents = db.collections.optJSONObject(collection);
            // The task completes before get returns, while Firestore completes it later, from
            // cache or server.
            source.setResult(new DocumentSnapshot(documents == null ? null : documents.optJSONObject(id)));
        }
        return source.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (db) {
            JSONObject documents = db.collections.optJSONObject(collection);
            if (documents != null) {
                documents.remove(id);
            }
        }
        source.setResult(null);
        return source.getTask();
    }
}
