/*
 * Stand-in for Firestore (com.google.firebase.firestore), which no registry here serves. It holds
 * only the members the app calls. Documents come from a JSON data file that the setting
 * (system property) "firestore.data" names: {"collection": [{"field": value, ...}, ...], ...}.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {

    /** The setting that names the data file. */
    public static final String DATA_FILE = "firestore.data";

    private static FirebaseFirestore instance;

    /**
     * This needs no FirebaseApp; Firestore throws IllegalStateException when no default app is
     * initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** A trailing slash, as in "domains/", names the same collection. */
    public CollectionReference collection(String path) {
        return new CollectionReference(path.replaceAll("/+$", ""));
    }
}
