// Stand-in for Cloud Firestore's document snapshot: the fields of a document as read, or nothing
// when the document does not exist.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public Timestamp getTimestamp(String field) {
        Object value = data == null ? null : data.get(field);
        if (value != null && !(value instanceof Timestamp)) {
            throw new RuntimeException("Field '" + field + "' is not a Timestamp");
        }
        return (Timestamp) value;
    }
}
