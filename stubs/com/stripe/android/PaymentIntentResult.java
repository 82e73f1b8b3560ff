// Stand-in for com.stripe.android.PaymentIntentResult: a confirmed PaymentIntent.
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/** The outcome of a payment confirmation. The stand-in billing never produces one. */
public class PaymentIntentResult {
    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
