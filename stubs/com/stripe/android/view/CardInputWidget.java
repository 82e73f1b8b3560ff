// Stand-in for com.stripe.android.view.CardInputWidget: a card-number field.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

/** A row with one card-number field; it gives no card while the field is empty. */
public class CardInputWidget extends LinearLayout {
    private final EditText cardNumber;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardNumber = new EditText(context);
        cardNumber.setHint("Card number");
        cardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(cardNumber, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** The entered card, or null when the field is empty. */
    public PaymentMethodCreateParams.Card getPaymentMethodCard() {
        String number = cardNumber.getText().toString().trim();
        return TextUtils.isEmpty(number) ? null : new PaymentMethodCreateParams.Card(number);
    }

    /** Parameters for the entered card, or null when the field is empty. */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        PaymentMethodCreateParams.Card card = getPaymentMethodCard();
        return card != null ? PaymentMethodCreateParams.create(card) : null;
    }
}
