// Stand-in for Firebase Realtime Database's Transaction: a small working replacement (see README).
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {

        Result doTransaction(MutableData currentData);

        /** error is null when the transaction ran; snapshot is the node afterwards. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    /** Commits data as the node's new value. */
    public static Result success(MutableData data) {
        return new Result(true, data);
    }
}
