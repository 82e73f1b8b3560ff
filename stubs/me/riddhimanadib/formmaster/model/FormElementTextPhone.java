/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a phone number field.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A text field that takes a phone number.
 */
public class FormElementTextPhone extends BaseFormElement {

    public static FormElementTextPhone createInstance() {
        return new FormElementTextPhone();
    }

    @Override
    public FormElementTextPhone setTag(int tag) {
        return (FormElementTextPhone) super.setTag(tag);
    }

    @Override
    public FormElementTextPhone setTitle(String title) {
        return (FormElementTextPhone) super.setTitle(title);
    }

    @Override
    public FormElementTextPhone setValue(String value) {
        return (FormElementTextPhone) super.setValue(value);
    }

    @Override
    public FormElementTextPhone setHint(String hint) {
        return (FormElementTextPhone) super.setHint(hint);
    }

    @Override
    public FormElementTextPhone setRequired(boolean required) {
        return (FormElementTextPhone) super.setRequired(required);
    }
}
