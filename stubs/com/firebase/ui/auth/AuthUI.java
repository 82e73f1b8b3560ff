// Stand-in for com.firebase.ui.auth.AuthUI: opens the local sign-in screen (EmailSignInActivity)
// and signs out of the local sign-in service.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/** Entry point of the sign-in UI. */
public class AuthUI {
    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    /** Signs the current user out; completes on the main looper. */
    public Task<Void> signOut(Context context) {
        return Tasks.call(command -> new Handler(Looper.getMainLooper()).post(command), () -> {
            FirebaseAuth.getInstance().signOut();
            return null;
        });
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider. The stand-in screen offers e-mail and password whatever is chosen. */
    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    /**
     * Builds the Intent of the sign-in screen. Providers, logo, terms URL and Smart Lock are
     * accepted and not used by the stand-in screen; the theme is applied to it.
     */
    public static class SignInIntentBuilder {
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return new Intent(context, EmailSignInActivity.class).putExtra(EmailSignInActivity.EXTRA_THEME, theme);
        }
    }
}
