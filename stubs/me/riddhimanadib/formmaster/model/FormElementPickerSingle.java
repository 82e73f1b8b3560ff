/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a single choice picker.
 */
package me.riddhimanadib.formmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One option chosen from a list dialog; the value is the chosen option's text.
 */
public class FormElementPickerSingle extends BaseFormElement {

    private List<String> mOptions = new ArrayList<>();
    private String mPickerTitle;

    public static FormElementPickerSingle createInstance() {
        return new FormElementPickerSingle();
    }

    @Override
    public FormElementPickerSingle setTag(int tag) {
        return (FormElementPickerSingle) super.setTag(tag);
    }

    @Override
    public FormElementPickerSingle setTitle(String title) {
        return (FormElementPickerSingle) super.setTitle(title);
    }

    @Override
    public FormElementPickerSingle setValue(String value) {
        return (FormElementPickerSingle) super.setValue(value);
    }

    @Override
    public FormElementPickerSingle setHint(String hint) {
        return (FormElementPickerSingle) super.setHint(hint);
    }

    @Override
    public FormElementPickerSingle setRequired(boolean required) {
        return (FormElementPickerSingle) super.setRequired(required);
    }

    public FormElementPickerSingle setOptions(List<String> options) {
        mOptions = options;
        return this;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    /**
     * The title of the list dialog; the element's title when not set.
     */
    public FormElementPickerSingle setPickerTitle(String pickerTitle) {
        mPickerTitle = pickerTitle;
        return this;
    }

    public String getPickerTitle() {
        return mPickerTitle;
    }

    public FormElementPickerSingle setDisabled(boolean disabled) {
        setDisabledState(disabled);
        return this;
    }
}
