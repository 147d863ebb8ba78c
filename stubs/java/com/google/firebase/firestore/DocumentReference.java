// Stand-in for Cloud Firestore's document reference: set, delete and get one document of the
// in-memory store. set() replaces FieldValue.serverTimestamp() markers with the time of the write.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public Task<Void> set(Map<String, Object> data) {
        Timestamp now = new Timestamp(new Date());
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Every FieldValue, and only at the top level, becomes the write time; Firestore
            // applies each kind, such as increment or delete, as its own operation, and nested
            // ones too.
            stored.put(entry.getKey(), value instanceof FieldValue ? now : value);
        }
        firestore.write(path, stored);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.remove(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.read(path)));
    }
}
