/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a number field.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A text field that takes a number.
 */
public class FormElementTextNumber extends BaseFormElement {

    public static FormElementTextNumber createInstance() {
        return new FormElementTextNumber();
    }

    @Override
    public FormElementTextNumber setTag(int tag) {
        return (FormElementTextNumber) super.setTag(tag);
    }

    @Override
    public FormElementTextNumber setTitle(String title) {
        return (FormElementTextNumber) super.setTitle(title);
    }

    @Override
    public FormElementTextNumber setValue(String value) {
        return (FormElementTextNumber) super.setValue(value);
    }

    @Override
    public FormElementTextNumber setHint(String hint) {
        return (FormElementTextNumber) super.setHint(hint);
    }

    @Override
    public FormElementTextNumber setRequired(boolean required) {
        return (FormElementTextNumber) super.setRequired(required);
    }
}
