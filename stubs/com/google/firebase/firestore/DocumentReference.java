// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served): a
// document path in the in-memory store with the reads, writes and listener the app uses.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes run at once on the in-memory store and return already finished tasks, unlike
 * Firebase, whose tasks complete asynchronously once the server or cache answers.
 */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return path; }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        return write(FirebaseFirestore.Write.Kind.SET, DocumentMapper.toDocument(data));
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            fields.put(entry.getKey(), DocumentMapper.serialize(entry.getValue()));
        }
        return write(FirebaseFirestore.Write.Kind.UPDATE, fields);
    }

    public Task<Void> delete() {
        return write(FirebaseFirestore.Write.Kind.DELETE, null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshotOf(path));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(null, this, listener);
    }

    private Task<Void> write(FirebaseFirestore.Write.Kind kind, Map<String, Object> data) {
        return firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(kind, path, data)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference && path.equals(((DocumentReference) other).path);
    }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "DocumentReference(" + path + ")"; }
}
