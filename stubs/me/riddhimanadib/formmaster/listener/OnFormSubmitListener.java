/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: the callback of the form's submit button.
 */
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.FormElementSubmit;

/**
 * Called when the user taps a submit element of the form.
 */
public interface OnFormSubmitListener {

    void onSubmit(FormElementSubmit element);
}
