/*
 * Replacement of the forms library (form-master fork, me.riddhimanadib.formmaster), written for
 * this app: a picture taken for the form.
 */
package me.riddhimanadib.formmaster.model;

/**
 * A picture row: tapping it opens the app's picture screen, which stores the picture under the
 * element's storage folder and file name and returns its local path (setImagePath).
 */
public class FormElementImage extends BaseFormElement {

    private String mPath;
    private String mFileName;
    private String mImagePath;

    /**
     * The storage folder the picture goes to and its file name there.
     */
    public static FormElementImage createInstance(String path, String fileName) {
        FormElementImage element = new FormElementImage();
        element.mPath = path;
        element.mFileName = fileName;
        return element;
    }

    @Override
    public FormElementImage setTag(int tag) {
        return (FormElementImage) super.setTag(tag);
    }

    @Override
    public FormElementImage setTitle(String title) {
        return (FormElementImage) super.setTitle(title);
    }

    @Override
    public FormElementImage setValue(String value) {
        return (FormElementImage) super.setValue(value);
    }

    @Override
    public FormElementImage setHint(String hint) {
        return (FormElementImage) super.setHint(hint);
    }

    @Override
    public FormElementImage setRequired(boolean required) {
        return (FormElementImage) super.setRequired(required);
    }

    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * The local file the row shows.
     */
    public FormElementImage setImagePath(String imagePath) {
        mImagePath = imagePath;
        return this;
    }

    public String getImagePath() {
        return mImagePath;
    }
}
