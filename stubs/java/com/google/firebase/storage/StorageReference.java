// Stand-in for Firebase Storage's reference: a path of an object below the storage root; getFile()
// downloads (copies) that object to a local file.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : name.split("/")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(part);
            }
        }
        return new StorageReference(sb.toString());
    }

    public FileDownloadTask getFile(File destination) {
        String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
        File source = dir == null || path.isEmpty() ? null : new File(dir, path);
        FileDownloadTask task = new FileDownloadTask(source, destination);
        task.start();
        return task;
    }
}
