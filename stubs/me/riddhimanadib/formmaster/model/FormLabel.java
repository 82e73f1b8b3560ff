/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a line of plain text.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A row of plain text showing its title; it holds no value.
 */
public class FormLabel extends BaseFormElement {

    public static FormLabel createInstance(String title) {
        FormLabel label = new FormLabel();
        label.setTitle(title);
        return label;
    }

    @Override
    public FormLabel setTag(int tag) {
        return (FormLabel) super.setTag(tag);
    }
}
