// Stand-in for com.google.firebase.auth.EmailAuthProvider: makes e-mail/password credentials.
package com.google.firebase.auth;

/** The e-mail/password provider of the local sign-in service. */
public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
