// Stand-in for com.stripe.android.Stripe (billing): card payments are not available, so a
// confirmed payment always ends in an error, never in a payment.
package com.stripe.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.view.PaymentRelayActivity;

/**
 * Confirming a payment opens PaymentRelayActivity for a result, as Stripe does; the relay answers
 * with an error, which onPaymentResult passes to the callback.
 */
public class Stripe {
    /** Request code of a payment confirmation (Stripe's value). */
    public static final int PAYMENT_REQUEST_CODE = 50000;

    public Stripe(Context context, String publishableKey, String stripeAccountId) {
    }

    public void confirmPayment(ComponentActivity activity, ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        activity.startActivityForResult(new Intent(activity, PaymentRelayActivity.class), PAYMENT_REQUEST_CODE);
    }

    /**
     * Handles the result of confirmPayment: reports the relay's error to the callback (posted to
     * the main looper) and returns true; returns false for any other result.
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<? super PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        Exception error = new Exception(data.getStringExtra(PaymentRelayActivity.EXTRA_ERROR));
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(error));
        return true;
    }
}
