// Stand-in for Firebase Realtime Database's Query: a small working replacement (see README).
// A location in the tree; here only the single value read the app makes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Query {

    static final long LATENCY_MS = 100;

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Reads the node now (a copy, or a refusal by the rules) and delivers it later on the main
     * thread: onDataChange with the snapshot, or onCancelled with PERMISSION_DENIED.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (!FirebaseDatabase.readAllowed(path)) {
            DatabaseError error = new DatabaseError(DatabaseError.PERMISSION_DENIED);
            postToMain(() -> listener.onCancelled(error));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(key(), database.read(path));
        postToMain(() -> listener.onDataChange(snapshot));
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** As the server's answer comes over the network: a round trip (LATENCY_MS, longer than a frame) after the call. */
    static void postToMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, LATENCY_MS);
    }
}
