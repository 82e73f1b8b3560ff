/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: an e-mail address field.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A text field that takes an e-mail address.
 */
public class FormElementTextEmail extends BaseFormElement {

    public static FormElementTextEmail createInstance() {
        return new FormElementTextEmail();
    }

    @Override
    public FormElementTextEmail setTag(int tag) {
        return (FormElementTextEmail) super.setTag(tag);
    }

    @Override
    public FormElementTextEmail setTitle(String title) {
        return (FormElementTextEmail) super.setTitle(title);
    }

    @Override
    public FormElementTextEmail setValue(String value) {
        return (FormElementTextEmail) super.setValue(value);
    }

    @Override
    public FormElementTextEmail setHint(String hint) {
        return (FormElementTextEmail) super.setHint(hint);
    }

    @Override
    public FormElementTextEmail setRequired(boolean required) {
        return (FormElementTextEmail) super.setRequired(required);
    }
}
