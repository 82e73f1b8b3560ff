/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: an on/off switch.
 */
package me.riddhimanadib.formmaster.model;

/**
 * An on/off switch shown between its two texts. Its value is the text of the current side
 * ("Yes" or "No" unless setSwitchTexts gives others).
 */
public class FormElementSwitch extends BaseFormElement {

    private String mOnText = "Yes";
    private String mOffText = "No";
    private boolean mIsTrue;

    public static FormElementSwitch createInstance() {
        return new FormElementSwitch();
    }

    @Override
    public FormElementSwitch setTag(int tag) {
        return (FormElementSwitch) super.setTag(tag);
    }

    @Override
    public FormElementSwitch setTitle(String title) {
        return (FormElementSwitch) super.setTitle(title);
    }

    /**
     * Turns the switch on when the value is its on text, off otherwise.
     */
    @Override
    public FormElementSwitch setValue(String value) {
        mIsTrue = mOnText.equals(value);
        return (FormElementSwitch) super.setValue(value);
    }

    @Override
    public FormElementSwitch setHint(String hint) {
        return (FormElementSwitch) super.setHint(hint);
    }

    @Override
    public FormElementSwitch setRequired(boolean required) {
        return (FormElementSwitch) super.setRequired(required);
    }

    /**
     * The texts shown for the on and the off side; they are also the element's value.
     */
    public FormElementSwitch setSwitchTexts(String onText, String offText) {
        mOnText = onText;
        mOffText = offText;
        return this;
    }

    public String getOnText() {
        return mOnText;
    }

    public String getOffText() {
        return mOffText;
    }

    public FormElementSwitch setIsTrue(boolean isTrue) {
        mIsTrue = isTrue;
        return this;
    }

    public boolean getIsTrue() {
        return mIsTrue;
    }

    @Override
    public String getValue() {
        return mIsTrue ? mOnText : mOffText;
    }
}
