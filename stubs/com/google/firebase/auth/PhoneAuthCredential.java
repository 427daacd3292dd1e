// Stand-in for Firebase Auth's PhoneAuthCredential: a plain stand-in, sign-in is not rebuilt (see README).
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
