/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a time picker.
 */
package me.riddhimanadib.formmaster.model;

import java.util.Calendar;

/**
 * A time chosen in a time picker dialog; the value is the time printed with the element's
 * SimpleDateFormat pattern.
 */
public class FormElementPickerTime extends BaseFormElement {

    private String mTimeFormat = "KK:mm a";
    private Calendar mStartTime;

    public static FormElementPickerTime createInstance() {
        return new FormElementPickerTime();
    }

    @Override
    public FormElementPickerTime setTag(int tag) {
        return (FormElementPickerTime) super.setTag(tag);
    }

    @Override
    public FormElementPickerTime setTitle(String title) {
        return (FormElementPickerTime) super.setTitle(title);
    }

    @Override
    public FormElementPickerTime setValue(String value) {
        return (FormElementPickerTime) super.setValue(value);
    }

    @Override
    public FormElementPickerTime setHint(String hint) {
        return (FormElementPickerTime) super.setHint(hint);
    }

    @Override
    public FormElementPickerTime setRequired(boolean required) {
        return (FormElementPickerTime) super.setRequired(required);
    }

    /**
     * The java.text.SimpleDateFormat pattern the value is written and read in.
     */
    public FormElementPickerTime setTimeFormat(String timeFormat) {
        mTimeFormat = timeFormat;
        return this;
    }

    public String getTimeFormat() {
        return mTimeFormat;
    }

    /**
     * The time the picker opens at while the element has no value (otherwise the current time).
     */
    public FormElementPickerTime setStartTime(Calendar startTime) {
        mStartTime = startTime;
        return this;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }
}
