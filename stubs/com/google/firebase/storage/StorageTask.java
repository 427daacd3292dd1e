// Shared base of the Firebase Storage UploadTask and FileDownloadTask stand-ins: the copy runs on its
// own thread; the listeners, through a served play-services Task, run on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Callable;

abstract class StorageTask<T extends StorageTask<T, S>, S> {
    private final Task<S> task;

    StorageTask(Callable<S> copy) {
        TaskCompletionSource<S> source = new TaskCompletionSource<>();
        Thread thread = new Thread(() -> {
            try {
                source.setResult(copy.call());
            } catch (Exception e) {
                source.setException(e);
            }
        }, "firebase-storage");
        thread.setDaemon(true);
        thread.start();
        task = source.getTask();
    }

    @SuppressWarnings("unchecked")
    public T addOnSuccessListener(OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(listener);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return (T) this;
    }
}
