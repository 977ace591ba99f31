// Stand-in for com.google.firebase.firestore.WriteBatch (firebase-firestore is not served): collects
// writes and applies them together to the in-memory store on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) { this.firestore = firestore; }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(FirebaseFirestore.Write.Kind.SET, documentRef.path, DocumentMapper.toDocument(data)));
        return this;
    }

    public Task<Void> commit() {
        return firestore.commit(new ArrayList<>(writes));
    }
}
