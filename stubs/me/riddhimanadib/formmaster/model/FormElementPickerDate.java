/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a date picker.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A date chosen in a date picker dialog; the value is the date printed with the element's
 * SimpleDateFormat pattern.
 */
public class FormElementPickerDate extends BaseFormElement {

    private String mDateFormat = "dd/MM/yy";

    public static FormElementPickerDate createInstance() {
        return new FormElementPickerDate();
    }

    @Override
    public FormElementPickerDate setTag(int tag) {
        return (FormElementPickerDate) super.setTag(tag);
    }

    @Override
    public FormElementPickerDate setTitle(String title) {
        return (FormElementPickerDate) super.setTitle(title);
    }

    @Override
    public FormElementPickerDate setValue(String value) {
        return (FormElementPickerDate) super.setValue(value);
    }

    @Override
    public FormElementPickerDate setHint(String hint) {
        return (FormElementPickerDate) super.setHint(hint);
    }

    @Override
    public FormElementPickerDate setRequired(boolean required) {
        return (FormElementPickerDate) super.setRequired(required);
    }

    /**
     * The java.text.SimpleDateFormat pattern the value is written and read in.
     */
    public FormElementPickerDate setDateFormat(String dateFormat) {
        mDateFormat = dateFormat;
        return this;
    }

    public String getDateFormat() {
        return mDateFormat;
    }
}
