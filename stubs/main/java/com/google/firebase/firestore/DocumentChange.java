/*
 * Stand-in for Firestore's document change (see FirebaseFirestore): every document read from the
 * data file arrives as ADDED.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentChange {

    public enum Type {
        ADDED
    }

    private final QueryDocumentSnapshot document;

    DocumentChange(Map<String, Object> data) {
        this.document = new QueryDocumentSnapshot(data);
    }

    public Type getType() {
        // The type is always ADDED here; Firestore also reports MODIFIED and REMOVED.
        return Type.ADDED;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
