// Stand-in for Cloud Firestore (no Firebase project here): a small document store in memory,
// filled from the app's asset firestore.json, {"collection": {"document": {"field": value}}}.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Application app;
    final JSONObject collections;

    private FirebaseFirestore(Application app) {
        this.app = app;
        try (InputStream in = app.getAssets().open("firestore.json")) {
            collections = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("firestore.json", e);
        }
    }

    /** One store per application start. */
    public static synchronized FirebaseFirestore getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
