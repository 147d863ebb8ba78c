// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is a marker that a write replaces
// with the time of that write.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
