// Stand-in for Firebase Realtime Database: reads answer from a JSON tree kept in the file named by
// the system property "firebase.database.file" (read again on every get()).
package com.google.firebase.database;

public class FirebaseDatabase {

    static final String FILE_PROPERTY = "firebase.database.file";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference("").child(path);
    }
}
