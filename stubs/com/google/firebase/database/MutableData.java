// Stand-in for Firebase Realtime Database's MutableData: a small working replacement (see README).
// The node's data inside a transaction.
package com.google.firebase.database;

public class MutableData {

    Object value;   // tree form (see FirebaseDatabase)

    MutableData(Object value) {
        this.value = value;
    }

    /** As DataSnapshot.getValue(); null when the node is missing. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }

    /** The value the transaction commits; null removes the node. */
    public void setValue(Object value) {
        this.value = FirebaseDatabase.toTree(value);
    }
}
