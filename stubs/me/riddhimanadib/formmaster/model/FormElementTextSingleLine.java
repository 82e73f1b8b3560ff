/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a one-line text field.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A one-line text field; setDisabled(true) shows it read-only.
 */
public class FormElementTextSingleLine extends BaseFormElement {

    public static FormElementTextSingleLine createInstance() {
        return new FormElementTextSingleLine();
    }

    @Override
    public FormElementTextSingleLine setTag(int tag) {
        return (FormElementTextSingleLine) super.setTag(tag);
    }

    @Override
    public FormElementTextSingleLine setTitle(String title) {
        return (FormElementTextSingleLine) super.setTitle(title);
    }

    @Override
    public FormElementTextSingleLine setValue(String value) {
        return (FormElementTextSingleLine) super.setValue(value);
    }

    @Override
    public FormElementTextSingleLine setHint(String hint) {
        return (FormElementTextSingleLine) super.setHint(hint);
    }

    @Override
    public FormElementTextSingleLine setRequired(boolean required) {
        return (FormElementTextSingleLine) super.setRequired(required);
    }

    public FormElementTextSingleLine setDisabled(boolean disabled) {
        setDisabledState(disabled);
        return this;
    }
}
