// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served): one
// document of the in-memory store as it was when read, with the typed getters and toObject the app uses.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    final FirebaseFirestore firestore;
    final String path;
    // null when the document does not exist
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() { return data != null; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public DocumentReference getReference() { return new DocumentReference(firestore, path); }

    /**
     * Metadata is the fixed SERVER value here, while Firebase reports whether the snapshot came
     * from the cache or still has pending writes.
     */
    public SnapshotMetadata getMetadata() { return SnapshotMetadata.SERVER; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) DocumentMapper.deepCopy(data);
    }

    public Object get(String field) {
        if (data == null) return null;
        Object value = Query.field(data, field);
        return value == Query.MISSING ? null : DocumentMapper.deepCopy(value);
    }

    public String getString(String field) { return typed(field, String.class); }

    public Long getLong(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.longValue();
    }

    public Double getDouble(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.doubleValue();
    }

    public Timestamp getTimestamp(String field) { return typed(field, Timestamp.class); }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : DocumentMapper.toObject(data, valueType);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DocumentSnapshot)) return false;
        DocumentSnapshot snapshot = (DocumentSnapshot) other;
        return path.equals(snapshot.path) && Objects.equals(data, snapshot.data);
    }

    @Override
    public int hashCode() { return Objects.hash(path, data); }

    @Override
    public String toString() { return "DocumentSnapshot{key=" + path + ", data=" + data + "}"; }
}
