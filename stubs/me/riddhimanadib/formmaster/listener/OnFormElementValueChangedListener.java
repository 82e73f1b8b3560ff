/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: the callback for values the user changes.
 */
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.BaseFormElement;

/**
 * Called after the user changed an element's value; the element already holds the new value.
 */
public interface OnFormElementValueChangedListener {

    void onValueChanged(BaseFormElement element);
}
