/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: the fields every form element shares.
 */
package me.riddhimanadib.formmaster.model;

/**
 * One row of a form: a tag to find it by, a title, the value the user entered, a hint shown while
 * the value is empty, and whether the form needs a value before it is valid. The subclasses say
 * which kind of row FormBuilder shows.
 */
public class BaseFormElement {

    private int mTag = -1;
    private String mTitle;
    private String mValue;
    private String mHint;
    private boolean mRequired;
    private boolean mDisabled;

    public BaseFormElement setTag(int tag) {
        mTag = tag;
        return this;
    }

    public BaseFormElement setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BaseFormElement setValue(String value) {
        mValue = value;
        return this;
    }

    public BaseFormElement setHint(String hint) {
        mHint = hint;
        return this;
    }

    public BaseFormElement setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The entered value, never null: an element without a value gives "".
     */
    public String getValue() {
        return mValue == null ? "" : mValue;
    }

    public String getHint() {
        return mHint;
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Set through setDisabled of the elements that offer it; a disabled row cannot be edited.
     */
    protected void setDisabledState(boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }
}
