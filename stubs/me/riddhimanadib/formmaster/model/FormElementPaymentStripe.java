/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: the card entry of the payment step.
 */
package me.riddhimanadib.formmaster.model;

import com.stripe.android.view.CardInputWidget;

/**
 * A card entry row: FormBuilder puts the billing stand-in's CardInputWidget into it, and
 * getCard gives that widget back (null until the row was shown).
 */
public class FormElementPaymentStripe extends BaseFormElement {

    private CardInputWidget mCard;

    public static FormElementPaymentStripe createInstance() {
        return new FormElementPaymentStripe();
    }

    @Override
    public FormElementPaymentStripe setTag(int tag) {
        return (FormElementPaymentStripe) super.setTag(tag);
    }

    @Override
    public FormElementPaymentStripe setTitle(String title) {
        return (FormElementPaymentStripe) super.setTitle(title);
    }

    @Override
    public FormElementPaymentStripe setValue(String value) {
        return (FormElementPaymentStripe) super.setValue(value);
    }

    @Override
    public FormElementPaymentStripe setHint(String hint) {
        return (FormElementPaymentStripe) super.setHint(hint);
    }

    @Override
    public FormElementPaymentStripe setRequired(boolean required) {
        return (FormElementPaymentStripe) super.setRequired(required);
    }

    public CardInputWidget getCard() {
        return mCard;
    }

    /**
     * Kept by FormBuilder when it first shows the row, so the same widget is shown again when
     * the form is refreshed.
     */
    public void setCard(CardInputWidget card) {
        mCard = card;
    }
}
