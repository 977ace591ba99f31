// Stand-in for com.google.firebase.firestore.MetadataChanges (firebase-firestore is not served). The
// in-memory store has no cache, so snapshots never differ in metadata alone.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE
}
