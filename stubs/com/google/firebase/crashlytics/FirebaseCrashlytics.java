// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: messages go to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Logs each message under the tag "FirebaseCrashlytics". */
public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
