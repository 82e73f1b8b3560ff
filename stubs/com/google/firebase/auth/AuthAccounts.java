// Stand-in for the Firebase Authentication service side: the accounts (e-mail, password, uid,
// display name) and the e-mail sign-in links it has issued, all kept in memory.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The account store of the local sign-in service. The sign-in screen (com.firebase.ui.auth) and
 * the getUserData function stand-in make accounts and links here; FirebaseAuth signs them in.
 */
public final class AuthAccounts {
    /** Issued links have this form; the lead's manifest routes it to SplashActivity. */
    public static final String LINK_PREFIX = "https://resortnavigator.example/__/auth/action?mode=signIn&oobCode=";

    /** One account of the service. */
    public static final class Account {
        public final String uid;
        public final String email;
        public final String password;
        public final String displayName;

        Account(String uid, String email, String password, String displayName) {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.displayName = displayName;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> links = new HashMap<>();

    private AuthAccounts() {
    }

    /** E-mail addresses are matched without regard to case, as Firebase does. */
    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** A new 28-character uid, the length Firebase uses. */
    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /** The account of that e-mail, or null if there is none. */
    public static synchronized Account find(String email) {
        return accounts.get(key(email));
    }

    /** Makes an account with a new uid; the password may be null (e-mail link accounts). */
    public static synchronized Account create(String email, String password, String displayName) {
        Account account = new Account(newUid(), email.trim(), password, displayName);
        accounts.put(key(email), account);
        return account;
    }

    static synchronized void remove(String email) {
        accounts.remove(key(email));
        links.remove(key(email));
    }

    /** Issues a new sign-in link for the e-mail; it replaces any earlier one. */
    public static synchronized String issueLink(String email) {
        String link = LINK_PREFIX + UUID.randomUUID().toString().replace("-", "");
        links.put(key(email), link);
        return link;
    }

    static synchronized boolean isIssuedLink(String link) {
        return links.containsValue(link);
    }

    /** Uses up the link if it is the one issued for that e-mail and returns its account, else null. */
    static synchronized Account useLink(String email, String link) {
        if (link == null || !link.equals(links.get(key(email)))) {
            return null;
        }
        links.remove(key(email));
        return accounts.get(key(email));
    }
}
