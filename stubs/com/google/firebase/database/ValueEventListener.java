/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the
 * listener of a location's whole data.
 */
package com.google.firebase.database;

/**
 * Receives the data of a location or query, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
