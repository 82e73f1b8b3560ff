// Stand-in for com.google.firebase.functions.HttpsCallableResult: a function's answer.
package com.google.firebase.functions;

/** The answer, decoded as Firebase does: maps, lists, strings, numbers and booleans. */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
