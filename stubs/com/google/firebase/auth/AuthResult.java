// Stand-in for com.google.firebase.auth.AuthResult: the result of a sign-in.
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
    FirebaseUser getUser();
}
