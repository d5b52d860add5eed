/*
 * Stand-in for Firestore's collection reference (see FirebaseFirestore): it reads the collection's
 * documents from the data file and hands them to the listener on the main thread, each as ADDED.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    /**
     * This returns nothing and delivers a single snapshot, unlike Firestore, which returns a
     * ListenerRegistration and calls the listener again after every later change.
     */
    public void addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        new Thread("firestore") {
            @Override
            public void run() {
                QuerySnapshot snapshot = null;
                FirebaseFirestoreException error = null;
                try {
                    snapshot = new QuerySnapshot(readDocuments());
                } catch (IOException | RuntimeException e) {
                    error = new FirebaseFirestoreException("Cannot read the collection " + path + ": " + e.getMessage());
                }
                final QuerySnapshot result = snapshot;
                final FirebaseFirestoreException failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(result, failure);
                    }
                });
            }
        }.start();
    }

    /** No data file set means an empty collection. */
    private List<DocumentChange> readDocuments() throws IOException {
        List<DocumentChange> changes = new ArrayList<>();
        String file = System.getProperty(FirebaseFirestore.DATA_FILE);
        if (file == null) {
            return changes;
        }
        try (Reader reader = new FileReader(file)) {
            JsonObject collections = new Gson().fromJson(reader, JsonObject.class);
            if (collections != null && collections.has(path)) {
                List<Map<String, Object>> documents = new Gson().fromJson(collections.get(path),
                        new TypeToken<List<Map<String, Object>>>() { }.getType());
                for (Map<String, Object> data : documents) {
                    changes.add(new DocumentChange(data));
                }
            }
        }
        return changes;
    }
}
