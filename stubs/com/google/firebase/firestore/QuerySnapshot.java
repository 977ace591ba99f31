// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served): the
// result of a query on the in-memory store, with its changes since the listener's previous result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> documentChanges) {
        this.documents = documents;
        this.documentChanges = documentChanges;
    }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }

    public List<DocumentChange> getDocumentChanges() { return new ArrayList<>(documentChanges); }

    public boolean isEmpty() { return documents.isEmpty(); }

    public int size() { return documents.size(); }

    public SnapshotMetadata getMetadata() { return SnapshotMetadata.SERVER; }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return new ArrayList<>(documents).iterator(); }

    @Override
    public String toString() { return "QuerySnapshot" + documents; }
}
