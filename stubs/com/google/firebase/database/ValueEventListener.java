// Stand-in for Firebase Realtime Database's ValueEventListener: a small working replacement (see README).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
