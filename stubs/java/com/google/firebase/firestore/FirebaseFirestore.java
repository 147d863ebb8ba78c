// Stand-in for Cloud Firestore: one in-memory document store per database name, kept for the life
// of the process. Documents are keyed by their full path ("themes/t1/likes/u1").
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    private static final Map<String, FirebaseFirestore> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance(String database) {
        return INSTANCES.computeIfAbsent(database, name -> new FirebaseFirestore());
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, new HashMap<>(data));
    }

    synchronized void remove(String path) {
        documents.remove(path);
    }

    /** A copy of the stored document, or null when there is none. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }
}
