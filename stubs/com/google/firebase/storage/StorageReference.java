// Stand-in for Firebase Storage's StorageReference: a path in the bucket folder (see README).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    /** '/'-separated; empty segments are ignored. */
    public StorageReference child(String childPath) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : childPath.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    /** Writes the stream to the object, creating parent folders, then closes the stream. */
    public UploadTask putStream(InputStream stream) {
        File object = new File(FirebaseStorage.bucketDir(), path);
        return new UploadTask(() -> {
            try (InputStream in = stream) {
                object.getParentFile().mkdirs();
                Files.copy(in, object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    /** Copies the object to the local file; fails when the object is missing. */
    public FileDownloadTask getFile(File destination) {
        File object = new File(FirebaseStorage.bucketDir(), path);
        return new FileDownloadTask(() -> {
            if (!object.isFile()) throw new FileNotFoundException("No object at " + path);
            Files.copy(object.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }
}
