/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a star rating.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A five-star rating whose value is the number of stars as text, for example "4"; "" while
 * nothing is rated.
 */
public class FormElementStarRating extends BaseFormElement {

    public static FormElementStarRating createInstance() {
        return new FormElementStarRating();
    }

    @Override
    public FormElementStarRating setTag(int tag) {
        return (FormElementStarRating) super.setTag(tag);
    }

    @Override
    public FormElementStarRating setTitle(String title) {
        return (FormElementStarRating) super.setTitle(title);
    }

    @Override
    public FormElementStarRating setValue(String value) {
        return (FormElementStarRating) super.setValue(value);
    }

    @Override
    public FormElementStarRating setHint(String hint) {
        return (FormElementStarRating) super.setHint(hint);
    }

    @Override
    public FormElementStarRating setRequired(boolean required) {
        return (FormElementStarRating) super.setRequired(required);
    }
}
