/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the
 * listener of a location's children.
 */
package com.google.firebase.database;

/**
 * Receives each child change of a location or query, on the main thread. previousChildName is the
 * key of the child before it in the query's order (null when it is first).
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
