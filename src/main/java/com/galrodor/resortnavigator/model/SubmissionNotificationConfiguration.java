/*
 * Holds the texts and recipients used when a form submission sends notifications: a title, a
 * description, a short toast message, and lists of email and phone recipients. It is Parcelable,
 * and the Parcel constructor reads the fields in the exact order writeToParcel writes them.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SubmissionNotificationConfiguration implements Parcelable {

    private String title;
    private String description;
    private String submissionToast;
    /**
     * Both lists start empty rather than null because the Parcel constructor fills these same list
     * objects in place.
     */
    private List<String> emailRecipients = new ArrayList<>();
    private List<String> phoneNumberRecipients = new ArrayList<>();

    SubmissionNotificationConfiguration() {
    }

    /**
     * The read order must match writeToParcel: title, description, submissionToast, emails, then
     * phone numbers.
     */
    protected SubmissionNotificationConfiguration(Parcel in) {
        setTitle(in.readString());
        setDescription(in.readString());
        setSubmissionToast(in.readString());
        // readStringList writes into the list passed in, which the field initializer has already
        // created.
        in.readStringList(emailRecipients);
        in.readStringList(phoneNumberRecipients);
    }

    public static final Creator<SubmissionNotificationConfiguration> CREATOR = new Creator<SubmissionNotificationConfiguration>() {
        @Override
        public SubmissionNotificationConfiguration createFromParcel(Parcel in) {
            return new SubmissionNotificationConfiguration(in);
        }

        @Override
        public SubmissionNotificationConfiguration[] newArray(int size) {
            return new SubmissionNotificationConfiguration[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getSubmissionToast() {
        return submissionToast;
    }

    public void setSubmissionToast(String submissionToast) {
        this.submissionToast = submissionToast;
    }
    public List<String> getEmailRecipients() {
        return emailRecipients;
    }

    public void setEmailRecipients(List<String> emailRecipients) {
        this.emailRecipients = emailRecipients;
    }

    public List<String> getPhoneNumberRecipients() {
        return phoneNumberRecipients;
    }

    public void setPhoneNumberRecipients(List<String> phoneNumberRecipients) {
        this.phoneNumberRecipients = phoneNumberRecipients;
    }


    /**
     * Includes both recipient lists, printed through each List's own toString.
     */
    @Override
    public String toString() {
        return "SubmissionNotificationConfiguration{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", submissionToast='" + submissionToast + '\'' +
                ", emailRecipients=" + emailRecipients +
                ", phoneNumberRecipients=" + phoneNumberRecipients +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each list is written as a string list so the Parcel constructor can read it back with
     * readStringList in the same slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(submissionToast);
        dest.writeStringList(emailRecipients);
        dest.writeStringList(phoneNumberRecipients);
    }
}
