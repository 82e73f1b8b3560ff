// Stand-in for com.firebase.ui.auth.IdpResponse: reads the result of the sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

/** The response of a finished sign-in; none (null) when the user cancelled. */
public class IdpResponse {
    /** The result Intent extra holding the signed-in e-mail. */
    static final String EXTRA_EMAIL = "extra_idp_response_email";

    private IdpResponse() {
    }

    /** Null for a cancelled sign-in (no result Intent), as FirebaseUI does. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse();
    }

    /** The stand-in screen returns only successes and cancels, so there is never an error. */
    public FirebaseUiException getError() {
        return null;
    }
}
