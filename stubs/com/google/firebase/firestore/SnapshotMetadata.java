// Stand-in for com.google.firebase.firestore.SnapshotMetadata (firebase-firestore is not served).
// Every snapshot comes from the in-memory store, which plays the server, so none is from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata SERVER = new SnapshotMetadata();

    private SnapshotMetadata() { }

    public boolean isFromCache() { return false; }

    @Override
    public String toString() { return "SnapshotMetadata{isFromCache=false}"; }
}
