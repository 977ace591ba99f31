// Stand-in for com.google.firebase.functions.FirebaseFunctionsException (firebase-functions is not
// served): the failure of a callable, with the code the app checks. In Java so that both code and
// getCode() read it, as the app does.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code { INTERNAL }

    private final Code code;

    public FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() { return code; }
}
