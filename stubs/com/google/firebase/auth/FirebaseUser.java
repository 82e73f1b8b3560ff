// Stand-in for com.google.firebase.auth.FirebaseUser: a signed-in user of the local sign-in
// service (AuthAccounts), anonymous or with an e-mail account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A user; an anonymous one has no e-mail and no display name. */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final boolean anonymous;

    FirebaseUser(String uid, String email, String displayName, boolean anonymous) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.anonymous = anonymous;
    }

    FirebaseUser(AuthAccounts.Account account) {
        this(account.uid, account.email, account.displayName, false);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** Deletes the account and signs this user out if it is the current one. */
    public Task<Void> delete() {
        return Tasks.call(FirebaseAuth.MAIN, () -> {
            if (email != null) {
                AuthAccounts.remove(email);
            }
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (auth.getCurrentUser() != null && uid.equals(auth.getUid())) {
                auth.signOut();
            }
            return null;
        });
    }

    /** Succeeds when the credential is this user's e-mail with the account's password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return Tasks.call(FirebaseAuth.MAIN, () -> {
            AuthAccounts.Account account = AuthAccounts.find(credential.email);
            if (account == null || !account.uid.equals(uid) || account.password == null
                    || !account.password.equals(credential.password)) {
                throw new Exception("The password is invalid or the user does not have a password.");
            }
            return null;
        });
    }
}
