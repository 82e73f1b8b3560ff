// Stand-in for com.stripe.android.view.PaymentRelayActivity (billing): returns at once with the
// error that card payments are not available.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Finishes immediately, giving Stripe.onPaymentResult an error. */
public class PaymentRelayActivity extends Activity {
    public static final String EXTRA_ERROR = "extra_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "Card payments are not available"));
        finish();
    }
}
