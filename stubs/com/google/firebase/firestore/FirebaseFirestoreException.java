// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is not
// served): the failure of a store operation, e.g. NOT_FOUND for update() of a missing document.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        NOT_FOUND(5),
        UNAVAILABLE(14);

        private final int value;

        Code(int value) { this.value = value; }

        public int value() { return value; }
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() { return code; }
}
