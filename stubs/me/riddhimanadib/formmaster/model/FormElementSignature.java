/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a signature, typed or drawn.
 */
package me.riddhimanadib.formmaster.model;

import android.graphics.Bitmap;

/**
 * A signature that is either typed as text (the on side of its switch) or drawn on a pad (the
 * off side, the start). Typed, the value is the text; drawn, the value stays "" and getSigned
 * and getSignatureImage give the drawing.
 */
public class FormElementSignature extends BaseFormElement {

    private String mOnText = "Yes";
    private String mOffText = "No";
    private boolean mTyped;
    private Bitmap mSignatureImage;

    public static FormElementSignature createInstance() {
        return new FormElementSignature();
    }

    @Override
    public FormElementSignature setTag(int tag) {
        return (FormElementSignature) super.setTag(tag);
    }

    @Override
    public FormElementSignature setTitle(String title) {
        return (FormElementSignature) super.setTitle(title);
    }

    @Override
    public FormElementSignature setValue(String value) {
        return (FormElementSignature) super.setValue(value);
    }

    @Override
    public FormElementSignature setHint(String hint) {
        return (FormElementSignature) super.setHint(hint);
    }

    @Override
    public FormElementSignature setRequired(boolean required) {
        return (FormElementSignature) super.setRequired(required);
    }

    /**
     * The texts of the typed side and the drawn side of the mode switch.
     */
    public FormElementSignature setSwitchTexts(String onText, String offText) {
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

    /**
     * Chooses typing (true) or drawing (false); going back to drawing drops the typed text.
     */
    public void setTyped(boolean typed) {
        mTyped = typed;
        if (!typed)
            setValue("");
    }

    public boolean isTyped() {
        return mTyped;
    }

    /**
     * True once something was drawn on the pad.
     */
    public boolean getSigned() {
        return mSignatureImage != null;
    }

    /**
     * The drawing on a white background, or null while nothing was drawn.
     */
    public Bitmap getSignatureImage() {
        return mSignatureImage;
    }

    /**
     * Set by the pad with its drawing when the first stroke starts.
     */
    public void setSignatureImage(Bitmap signatureImage) {
        mSignatureImage = signatureImage;
    }
}
