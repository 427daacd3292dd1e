// Stand-in for Firebase Auth's FirebaseAuth: a plain stand-in, sign-in is not rebuilt (see README).
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /** Signs in a new user with no phone number and a random uid; with no network the server can't be reached. */
    public Task<AuthResult> signInAnonymously() {
        if (ActivityThread.currentApplication().getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
            return Tasks.forException(new FirebaseNetworkException("A network error has occurred."));
        }
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null);
        return Tasks.forResult(new AuthResult());
    }

    /** Succeeds only for an issued verification id with its code; the uid follows from the number. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String number = PhoneAuthProvider.numberFor(credential.verificationId, credential.code);
        if (number == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code or verification id is invalid."));
        }
        String uid = UUID.nameUUIDFromBytes(number.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, number);
        return Tasks.forResult(new AuthResult());
    }

    void signOut(FirebaseUser user) {
        if (currentUser == user) currentUser = null;
    }
}
