// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served, and
// no machine here has the server). One in-memory document store per process plays the server: documents
// under slash paths, writes applied at once, queries run over the stored documents, and snapshot
// listeners called on the main looper at once and again after each write that changes their result.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    // document path ("pairings/abc", "channels/g/messages/m") -> fields; path order gives the
    // default order of query results
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private Handler mainHandler;

    private FirebaseFirestore() { }

    public FirebaseFirestoreSettings getFirestoreSettings() { return settings; }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) { this.settings = settings; }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() { return new WriteBatch(this); }

    // ----- used by the references, queries and batches of this package -----

    /** One write: set replaces the document, update changes the given fields, delete removes it. */
    static final class Write {
        enum Kind { SET, UPDATE, DELETE }

        final Kind kind;
        final String path;
        final Map<String, Object> data;

        Write(Kind kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }
    }

    /** Applies all writes or, when one cannot apply, none; then refreshes the listeners. */
    Task<Void> commit(List<Write> writes) {
        synchronized (this) {
            TreeMap<String, Map<String, Object>> next = new TreeMap<>(documents);
            for (Write write : writes) {
                switch (write.kind) {
                    case SET:
                        next.put(write.path, write.data);
                        break;
                    case DELETE:
                        next.remove(write.path);
                        break;
                    case UPDATE:
                        Map<String, Object> old = next.get(write.path);
                        if (old == null) {
                            return Tasks.forException(new FirebaseFirestoreException(
                                    "No document to update: " + write.path, FirebaseFirestoreException.Code.NOT_FOUND));
                        }
                        next.put(write.path, updated(old, write.data));
                        break;
                }
            }
            documents.clear();
            documents.putAll(next);
            for (Watch watch : new ArrayList<>(watches)) watch.refresh(false);
        }
        return Tasks.forResult(null);
    }

    /** A copy of the document with each (dotted) field path of the update set to its value. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> updated(Map<String, Object> old, Map<String, Object> update) {
        Map<String, Object> doc = (Map<String, Object>) DocumentMapper.deepCopy(old);
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            Map<String, Object> map = doc;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = map.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    map.put(parts[i], child);
                }
                map = (Map<String, Object>) child;
            }
            map.put(parts[parts.length - 1], entry.getValue());
        }
        return doc;
    }

    synchronized DocumentSnapshot snapshotOf(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    synchronized List<QueryDocumentSnapshot> select(Query query) {
        return query.select(this, documents);
    }

    synchronized ListenerRegistration watch(Query query, DocumentReference document, EventListener<?> listener) {
        Watch watch = new Watch(query, document, listener);
        watches.add(watch);
        watch.refresh(true);
        return watch;
    }

    private synchronized void post(Runnable runnable) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /** A snapshot listener on a query or on one document. */
    private final class Watch implements ListenerRegistration {
        private final Query query;
        private final DocumentReference document;
        @SuppressWarnings("rawtypes")
        private final EventListener listener;
        private List<QueryDocumentSnapshot> lastDocuments;
        private DocumentSnapshot lastDocument;
        private volatile boolean removed;

        Watch(Query query, DocumentReference document, EventListener<?> listener) {
            this.query = query;
            this.document = document;
            this.listener = listener;
        }

        /** Called with the store locked: posts a snapshot when the result differs from the last one. */
        void refresh(boolean first) {
            Object snapshot;
            if (query != null) {
                List<QueryDocumentSnapshot> docs = query.select(FirebaseFirestore.this, documents);
                if (!first && docs.equals(lastDocuments)) return;
                snapshot = new QuerySnapshot(docs, DocumentChange.between(lastDocuments, docs));
                lastDocuments = docs;
            } else {
                DocumentSnapshot doc = new DocumentSnapshot(FirebaseFirestore.this, document.path, documents.get(document.path));
                if (!first && doc.equals(lastDocument)) return;
                snapshot = doc;
                lastDocument = doc;
            }
            post(() -> deliver(snapshot));
        }

        @SuppressWarnings("unchecked")
        private void deliver(Object snapshot) {
            if (!removed) listener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
