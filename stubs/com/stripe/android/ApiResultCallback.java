// Stand-in for com.stripe.android.ApiResultCallback: the callback of a Stripe call.
package com.stripe.android;

/** Receives the result of a Stripe call. */
public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
