// Stand-in for com.google.firebase.firestore.DocumentChange (firebase-firestore is not served): how a
// query result differs from the previous one a listener received.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    private DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() { return type; }

    public QueryDocumentSnapshot getDocument() { return document; }

    /** The changes from before (null: nothing received yet) to after. */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        if (before != null) {
            for (QueryDocumentSnapshot doc : before) old.put(doc.path, doc);
        }
        Set<String> kept = new HashSet<>();
        for (QueryDocumentSnapshot doc : after) {
            QueryDocumentSnapshot was = old.get(doc.path);
            kept.add(doc.path);
            if (was == null) changes.add(new DocumentChange(Type.ADDED, doc));
            else if (!was.equals(doc)) changes.add(new DocumentChange(Type.MODIFIED, doc));
        }
        // Removals come last here, in HashMap order; Firestore sorts changes with removals first,
        // then additions, then modifications, each in query order.
        for (QueryDocumentSnapshot doc : old.values()) {
            if (!kept.contains(doc.path)) changes.add(new DocumentChange(Type.REMOVED, doc));
        }
        return changes;
    }
}
