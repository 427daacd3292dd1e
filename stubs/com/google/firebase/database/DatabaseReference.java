// Stand-in for Firebase Realtime Database's DatabaseReference: a small working replacement (see README).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The location at path below this one; path is '/'-separated, empty segments are ignored. */
    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        for (String segment : path.split("/")) if (!segment.isEmpty()) full.add(segment);
        return new DatabaseReference(database, Collections.unmodifiableList(full));
    }

    /** Replaces the node with value (null removes it) and saves the tree. */
    public void setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
    }

    public void removeValue() {
        setValue(null);
    }

    /**
     * Runs handler.doTransaction on the node's current data, here and at once, holding the tree
     * so no other write comes between; commits on Transaction.success. onComplete(null, committed,
     * snapshot of the node afterwards) follows on the main thread.
     */
    public void runTransaction(Transaction.Handler handler) {
        boolean committed;
        DataSnapshot snapshot;
        synchronized (database) {
            Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
            committed = result.success;
            if (committed) database.write(path, result.data.value);
            snapshot = new DataSnapshot(key(), database.read(path));
        }
        postToMain(() -> handler.onComplete(null, committed, snapshot));
    }
}
