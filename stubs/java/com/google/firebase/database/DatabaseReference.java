// Stand-in for Firebase Realtime Database's reference: a path into the JSON tree; get() reads the
// node at that path from the file named by "firebase.database.file".
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Parts are joined with no check; the Firebase client throws a DatabaseException for a path
     * holding '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String name) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : name.split("/")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(part);
            }
        }
        return new DatabaseReference(sb.toString());
    }

    public Task<DataSnapshot> get() {
        String key = path.substring(path.lastIndexOf('/') + 1);
        String fileName = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
        if (fileName == null || !new File(fileName).isFile()) {
            return Tasks.forResult(new DataSnapshot(key, null));
        }
        try {
            String json = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
            Object node = new JSONTokener(json).nextValue();
            for (String part : path.split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
            }
            return Tasks.forResult(new DataSnapshot(key, DataSnapshot.toPlain(node)));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }
}
