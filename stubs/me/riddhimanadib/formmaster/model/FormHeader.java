/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a section header.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A bold heading row showing its title; it holds no value.
 */
public class FormHeader extends BaseFormElement {

    public static FormHeader createInstance(String title) {
        FormHeader header = new FormHeader();
        header.setTitle(title);
        return header;
    }
}
