// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a plain stand-in, sign-in is not rebuilt (see README).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
