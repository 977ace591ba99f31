// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not served):
// returned by addSnapshotListener; remove() stops the callbacks.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
