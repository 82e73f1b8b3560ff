// Stand-in for com.google.firebase.functions.FirebaseFunctions: callable functions answered by
// local stand-ins of the app's server functions (CloudFunctions).
package com.google.firebase.functions;

/** Entry point for callable functions. */
public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
