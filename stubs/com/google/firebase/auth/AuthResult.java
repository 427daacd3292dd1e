// Stand-in for Firebase Auth's AuthResult: a plain stand-in, sign-in is not rebuilt (see README).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {}
}
