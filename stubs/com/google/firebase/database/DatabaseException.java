/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: its
 * exception, thrown for instance when data can't be converted to a class.
 */
package com.google.firebase.database;

/**
 * A database failure.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
