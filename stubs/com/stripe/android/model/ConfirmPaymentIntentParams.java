// Stand-in for com.stripe.android.model.ConfirmPaymentIntentParams: what to confirm a
// PaymentIntent with.
package com.stripe.android.model;

/**
 * A PaymentIntent's client secret with a saved payment method id or a new card. The stand-in
 * billing confirms no payment, so nothing reads them.
 */
public class ConfirmPaymentIntentParams {
    private ConfirmPaymentIntentParams() {
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams();
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams paymentMethodCreateParams,
                                                                                 String clientSecret, Boolean savePaymentMethod) {
        return new ConfirmPaymentIntentParams();
    }
}
