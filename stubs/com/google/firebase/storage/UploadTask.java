// Stand-in for Firebase Storage's UploadTask: a copy into the bucket folder (see README).
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask, UploadTask.TaskSnapshot> {
    UploadTask(Callable<TaskSnapshot> copy) { super(copy); }

    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
