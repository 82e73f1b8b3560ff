/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the
 * transaction handler and its result.
 */
package com.google.firebase.database;

/**
 * What DatabaseReference.runTransaction works with.
 */
public class Transaction {

    /** Changes the current data, then learns the outcome. */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /** Whether to commit, and the data to write. */
    public static class Result {
        final boolean success;
        final Object node;

        Result(boolean success, Object node) {
            this.success = success;
            this.node = node;
        }
    }

    /** Commits the handler's data. */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData.node);
    }
}
