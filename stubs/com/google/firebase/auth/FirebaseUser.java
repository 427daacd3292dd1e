// Stand-in for Firebase Auth's FirebaseUser: a plain stand-in, sign-in is not rebuilt (see README).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() { return uid; }

    /** The signed-in number, or null for an anonymous user. */
    public String getPhoneNumber() { return phoneNumber; }

    /** Nothing to refresh: completes at once. */
    public Task<Void> reload() { return Tasks.forResult(null); }

    /** Signs this user out if it is the current user. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut(this);
        return Tasks.forResult(null);
    }
}
