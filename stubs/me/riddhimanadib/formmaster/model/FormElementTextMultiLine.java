/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a text field of several lines.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A text field of several lines.
 */
public class FormElementTextMultiLine extends BaseFormElement {

    public static FormElementTextMultiLine createInstance() {
        return new FormElementTextMultiLine();
    }

    @Override
    public FormElementTextMultiLine setTag(int tag) {
        return (FormElementTextMultiLine) super.setTag(tag);
    }

    @Override
    public FormElementTextMultiLine setTitle(String title) {
        return (FormElementTextMultiLine) super.setTitle(title);
    }

    @Override
    public FormElementTextMultiLine setValue(String value) {
        return (FormElementTextMultiLine) super.setValue(value);
    }

    @Override
    public FormElementTextMultiLine setHint(String hint) {
        return (FormElementTextMultiLine) super.setHint(hint);
    }

    @Override
    public FormElementTextMultiLine setRequired(boolean required) {
        return (FormElementTextMultiLine) super.setRequired(required);
    }
}
