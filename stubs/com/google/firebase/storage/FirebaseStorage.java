// Stand-in for Firebase Storage's FirebaseStorage: a small working replacement whose bucket is a
// folder on this machine, named by the system property firebase.storage.dir (see README).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }

    public StorageReference getReference(String path) { return getReference().child(path); }

    /** The bucket folder, read on every use. */
    static File bucketDir() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }
}
