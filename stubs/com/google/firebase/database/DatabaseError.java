/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: an error
 * a listener can be given. The in-memory tree raises none itself.
 */
package com.google.firebase.database;

/**
 * A failed read or write, with Firebase's code and message.
 */
public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** An error from a server status such as "permission_denied"; the reason, if any, is the message. */
    public static DatabaseError fromStatus(String status, String reason, String details) {
        return new DatabaseError("permission_denied".equals(status) ? PERMISSION_DENIED : UNKNOWN_ERROR,
                reason != null ? reason : status);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
