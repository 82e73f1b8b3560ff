// Stand-in for com.firebase.ui.auth.ErrorCodes: the error codes the app tests for.
package com.firebase.ui.auth;

/** Error codes of a failed sign-in (FirebaseUI's values). */
public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
