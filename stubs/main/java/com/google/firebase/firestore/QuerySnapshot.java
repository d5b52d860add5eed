/*
 * Stand-in for Firestore's query snapshot (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import java.util.List;

/**
 * Unlike Firestore's QuerySnapshot, this stub is not Iterable over its documents; it holds only
 * the changes it was built with.
 */
public class QuerySnapshot {

    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentChange> changes) {
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }
}
