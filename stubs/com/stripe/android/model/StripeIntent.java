// Stand-in for com.stripe.android.model.StripeIntent: the states of a payment.
package com.stripe.android.model;

/** A Stripe payment intent. */
public interface StripeIntent {
    /** The state of an intent (the ones the app tests for). */
    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }

    String getId();

    Status getStatus();
}
