/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the entry
 * point. The tree is loaded on first use from the JSON file named by the system property
 * "resortnavigator.database" (empty without it).
 */
package com.google.firebase.database;

/**
 * The one database of the process.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * For tests: reloads the tree from the "resortnavigator.database" file (or empties it) and
     * drops every listener. References already handed out stay valid.
     */
    public static void reset() {
        getInstance().repo.reset();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.normalize(path));
    }

    /** Accepted; the tree is always in memory. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
