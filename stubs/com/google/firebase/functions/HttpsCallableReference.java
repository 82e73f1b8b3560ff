// Stand-in for com.google.firebase.functions.HttpsCallableReference: calls one function by name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

/** A callable function; its task completes on the main looper. */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Calls the function with the data; an unknown name fails with NOT_FOUND. */
    public Task<HttpsCallableResult> call(Object data) {
        return CloudFunctions.call(name, data).continueWith(task -> new HttpsCallableResult(task.getResult()));
    }
}
