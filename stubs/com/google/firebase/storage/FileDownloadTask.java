// Stand-in for Firebase Storage's FileDownloadTask: a copy out of the bucket folder (see README).
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask, FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> copy) { super(copy); }

    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
