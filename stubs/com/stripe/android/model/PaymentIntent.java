// Stand-in for com.stripe.android.model.PaymentIntent: a payment by id and state.
package com.stripe.android.model;

/** A payment. The stand-in billing never confirms one. */
public class PaymentIntent implements StripeIntent {
    private final String id;
    private final Status status;

    PaymentIntent(String id, Status status) {
        this.id = id;
        this.status = status;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
