// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (firebase-firestore is not
// served): holds what the app sets; the in-memory store has no disk cache and no network.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private final boolean persistenceEnabled;
    private final boolean sslEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        sslEnabled = builder.sslEnabled;
    }

    @Override
    public String toString() {
        return "FirebaseFirestoreSettings{persistenceEnabled=" + persistenceEnabled + ", sslEnabled=" + sslEnabled + "}";
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private boolean sslEnabled = true;

        public Builder setPersistenceEnabled(boolean value) { persistenceEnabled = value; return this; }

        public Builder setSslEnabled(boolean value) { sslEnabled = value; return this; }

        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(this); }
    }
}
