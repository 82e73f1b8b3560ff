// Stand-in for com.google.firebase.auth.FirebaseAuth: a local sign-in service. Accounts and issued
// e-mail links live in memory (AuthAccounts); tasks complete on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Holds the current user and tells the auth-state listeners when it changes. */
public class FirebaseAuth {
    /** Runs work on the main looper, after the call that started it has returned. */
    static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    /** Told of every sign-in and sign-out, and once when added. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    /** Signs in as a new anonymous user with a new uid. */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.call(MAIN, () -> signIn(new FirebaseUser(AuthAccounts.newUid(), null, null, true)));
    }

    /** Signs in an existing account whose password matches. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(MAIN, () -> {
            AuthAccounts.Account account = AuthAccounts.find(email);
            if (account == null) {
                throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            if (account.password == null || !account.password.equals(password)) {
                throw new Exception("The password is invalid or the user does not have a password.");
            }
            return signIn(new FirebaseUser(account));
        });
    }

    /** True for a link that the service issued and that has not been used yet. */
    public boolean isSignInWithEmailLink(String link) {
        return AuthAccounts.isIssuedLink(link);
    }

    /** Signs in the account of that e-mail if the link is the one issued for it; a link works once. */
    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return Tasks.call(MAIN, () -> {
            AuthAccounts.Account account = AuthAccounts.useLink(email, link);
            if (account == null) {
                throw new Exception("The action code is invalid. This can happen if the code is malformed, expired, or has already been used.");
            }
            return signIn(new FirebaseUser(account));
        });
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        MAIN.execute(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private AuthResult signIn(FirebaseUser user) {
        setCurrentUser(user);
        return () -> user;
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            MAIN.execute(() -> listener.onAuthStateChanged(this));
        }
    }
}
