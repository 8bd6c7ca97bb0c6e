// Stand-in for Cloud Firestore's CollectionReference (not served): names one collection of the
// FirebaseFirestore stand-in's store.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore db;
    private final String id;

    CollectionReference(FirebaseFirestore db, String id) {
        this.db = db;
        this.id = id;
    }

    public DocumentReference document(String documentPath) {
        // Nested paths are rejected, unlike Firestore.
        if (documentPath.isEmpty() || documentPath.contains("/")) {
            throw new IllegalArgumentException("Invalid document reference: " + id + "/" + documentPath);
        }
        return new DocumentReference(db, id, documentPath);
    }
}
