// Stand-in for com.stripe.android.model.PaymentMethodCreateParams: a card to pay with.
package com.stripe.android.model;

/** Parameters of a new card payment method. */
public class PaymentMethodCreateParams {
    private final Card card;

    private PaymentMethodCreateParams(Card card) {
        this.card = card;
    }

    public static PaymentMethodCreateParams create(Card card) {
        return new PaymentMethodCreateParams(card);
    }

    /** A card, by its number. */
    public static class Card {
        private final String number;

        public Card(String number) {
            this.number = number;
        }
    }
}
