/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: the submit button.
 */
package me.riddhimanadib.formmaster.model;

/**
 * The form's submit button, labelled with its title ("Submit" without one); tapping it calls
 * the builder's OnFormSubmitListener.
 */
public class FormElementSubmit extends BaseFormElement {

    public static FormElementSubmit createInstance() {
        return new FormElementSubmit();
    }

    @Override
    public FormElementSubmit setTag(int tag) {
        return (FormElementSubmit) super.setTag(tag);
    }

    @Override
    public FormElementSubmit setTitle(String title) {
        return (FormElementSubmit) super.setTitle(title);
    }

    @Override
    public FormElementSubmit setValue(String value) {
        return (FormElementSubmit) super.setValue(value);
    }

    @Override
    public FormElementSubmit setHint(String hint) {
        return (FormElementSubmit) super.setHint(hint);
    }

    @Override
    public FormElementSubmit setRequired(boolean required) {
        return (FormElementSubmit) super.setRequired(required);
    }
}
