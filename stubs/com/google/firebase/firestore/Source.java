// Stand-in for com.google.firebase.firestore.Source (firebase-firestore is not served). Reads always go
// to the in-memory store, which plays the server.
package com.google.firebase.firestore;

public enum Source {
    SERVER
}
