// Stand-in for Firebase Storage: objects are files under the folder named by the system property
// "firebase.storage.dir".
package com.google.firebase.storage;

public class FirebaseStorage {

    static final String DIR_PROPERTY = "firebase.storage.dir";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
