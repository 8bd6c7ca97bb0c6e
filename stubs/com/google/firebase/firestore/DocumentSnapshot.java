// Stand-in for Cloud Firestore's DocumentSnapshot (not served): the fields of one document of the
// FirebaseFirestore stand-in's store, or none if it does not exist.
package com.google.firebase.firestore;

import org.json.JSONObject;

public class DocumentSnapshot {
    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        // Numbers and maps keep org.json types, unlike Firestore.
        return data == null || data.isNull(field) ? null : data.opt(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }
}
