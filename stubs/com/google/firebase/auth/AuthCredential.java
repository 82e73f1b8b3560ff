// Stand-in for com.google.firebase.auth.AuthCredential: an e-mail and password pair.
package com.google.firebase.auth;

/** A credential for FirebaseUser.reauthenticate, made by EmailAuthProvider.getCredential. */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
