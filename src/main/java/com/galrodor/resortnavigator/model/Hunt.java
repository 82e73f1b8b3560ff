/*
 * Holds one hunt's definition on top of the fields inherited from Simple, and moves it between
 * Android components as a Parcelable. Firebase can fill it through the no-arg constructor and
 * setters. writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order, because a parcel stores values by position and not by name. Of the inherited fields, only
 * title and description travel through the parcel. The rest, such as id, htmlDescription and
 * localDrawable, come back at the defaults that the no-arg constructor leaves. toString prints
 * both the hunt's own fields and the inherited ones.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * When Firebase maps a record onto this class, it skips stored properties that have no matching
 * field or accessor instead of warning about them.
 */
@IgnoreExtraProperties
public class Hunt extends Simple implements Parcelable {
    private String key;
    private String type;
    private String prize;
    private String hashtag;
    private String shareComment;
    /**
     * listed and ordered are boxed and start as false. writeToParcel unboxes both in a ternary, so
     * they must be non-null whenever the hunt is written to a parcel.
     */
    private Boolean listed = false;
    private Boolean ordered = false;
    private int duration;
    /**
     * steps starts as an empty list. If steps is set to null, it is written as a null list and
     * createTypedArrayList reads it back as null, not as an empty list.
     */
    private List<Step> steps = new ArrayList<>();
    private String drawable;
    private boolean userStarted;
    private boolean requiresLogin;
    private String disclaimer;
    private boolean disclaimerRequired;
    private String startHuntText;
    private String createdBy;
    private boolean emailNotificationEnabled;
    private SubmissionNotificationConfiguration submissionNotificationConfig;
    private boolean submitHidden;


    /**
     * Firebase needs this no-arg constructor to build a hunt, and CREATOR uses it before filling
     * each field from the parcel.
     */
    public Hunt() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isUserStarted() {
        return userStarted;
    }

    public void setUserStarted(boolean userStarted) {
        this.userStarted = userStarted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrize() {
        return prize;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getShareComment() {
        return shareComment;
    }

    public void setShareComment(String shareComment) {
        this.shareComment = shareComment;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public Boolean getListed() {
        return listed;
    }

    public void setListed(Boolean listed) {
        this.listed = listed;
    }

    public Boolean getOrdered() {
        return ordered;
    }

    public void setOrdered(Boolean ordered) {
        this.ordered = ordered;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * getSteps returns the stored list itself, so a caller that adds or removes steps changes this
     * hunt.
     */
    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    @Override
    public String getDrawable() {
        return drawable;
    }

    @Override
    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public boolean isDisclaimerRequired() {
        return disclaimerRequired;
    }

    public void setDisclaimerRequired(boolean disclaimerRequired) {
        this.disclaimerRequired = disclaimerRequired;
    }

    public String getStartHuntText() {
        return startHuntText;
    }

    public void setStartHuntText(String startHuntText) {
        this.startHuntText = startHuntText;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setEmailNotificationEnabled(boolean emailNotificationEnabled) {
        this.emailNotificationEnabled = emailNotificationEnabled;
    }

    public boolean isEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }

    public SubmissionNotificationConfiguration getSubmissionNotificationConfig() {
        return submissionNotificationConfig;
    }

    public void setSubmissionNotificationConfig(SubmissionNotificationConfiguration submissionNotificationConfig) {
        this.submissionNotificationConfig = submissionNotificationConfig;
    }

    public boolean isSubmitHidden() {
        return submitHidden;
    }

    public void setSubmitHidden(boolean submitHidden) {
        this.submitHidden = submitHidden;
    }

    /**
     * The output mixes this class's fields with Simple's fields such as id, title, hours and
     * always.
     */
    @Override
    public String toString() {
        return "Hunt{" +
                "key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", prize='" + prize + '\'' +
                ", hashtag='" + hashtag + '\'' +
                ", shareComment='" + shareComment + '\'' +
                ", listed=" + listed +
                ", ordered=" + ordered +
                ", duration=" + duration +
                ", steps=" + steps +
                ", drawable='" + drawable + '\'' +
                ", userStarted=" + userStarted +
                ", requiresLogin=" + requiresLogin +
                ", disclaimer='" + disclaimer + '\'' +
                ", disclaimerRequired=" + disclaimerRequired +
                ", startHuntText='" + startHuntText + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", emailNotificationEnabled=" + emailNotificationEnabled +
                ", htmlDescription='" + htmlDescription + '\'' +
                ", always=" + always +
                ", hours=" + hours +
                ", id='" + id + '\'' +
                ", drawable='" + drawable + '\'' +
                ", localDrawable='" + localDrawable + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", submissionNotificationConfiguration='" + submissionNotificationConfig + '\'' +
                '}';
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: key, type, title,
     * description, and so on. Adding a field means inserting the matching read and write at the
     * same position in both places.
     */
    public static final Creator<Hunt> CREATOR = new Creator<Hunt>() {
        @Override
        public Hunt createFromParcel(Parcel in) {
            Hunt hunt = new Hunt();

            hunt.key = in.readString();
            hunt.type = in.readString();
            hunt.title = in.readString();
            hunt.description = in.readString();
            hunt.prize = in.readString();
            hunt.hashtag = in.readString();
            hunt.shareComment = in.readString();
            // Each boolean travels as one byte, and any non-zero byte reads back as true.
            hunt.listed = in.readByte() != 0;
            hunt.ordered = in.readByte() != 0;
            hunt.duration = in.readInt();
            // Step.CREATOR rebuilds each element that writeTypedList wrote. A list written as null
            // comes back as null.
            hunt.steps = in.createTypedArrayList(Step.CREATOR);
            hunt.drawable = in.readString();
            hunt.userStarted = in.readByte() != 0;
            hunt.requiresLogin = in.readByte() != 0;
            hunt.disclaimer = in.readString();
            hunt.disclaimerRequired = in.readByte() != 0;
            hunt.startHuntText = in.readString();
            hunt.createdBy = in.readString();
            hunt.emailNotificationEnabled = in.readByte() != 0;
            hunt.submitHidden = in.readByte() != 0;
            // The class loader of SubmissionNotificationConfiguration lets the parcel find that
            // class. A null config written at the end comes back as null.
            hunt.submissionNotificationConfig = in.readParcelable(SubmissionNotificationConfiguration.class.getClassLoader());

            return hunt;
        }

        @Override
        public Hunt[] newArray(int size) {
            return new Hunt[size];
        }
    };

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument i is not used; every field is written the same way whatever the flags
     * are.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(prize);
        parcel.writeString(hashtag);
        parcel.writeString(shareComment);
        // Unboxes listed and ordered. For example, listed = true writes byte 1, and
        // createFromParcel turns it back into true.
        parcel.writeByte((byte) (listed ? 1 : 0));
        parcel.writeByte((byte) (ordered ? 1 : 0));
        parcel.writeInt(duration);
        parcel.writeTypedList(steps);
        parcel.writeString(drawable);
        parcel.writeByte((byte) (userStarted ? 1 : 0));
        parcel.writeByte((byte) (requiresLogin ? 1 : 0));
        parcel.writeString(disclaimer);
        parcel.writeByte((byte) (disclaimerRequired ? 1 : 0));
        parcel.writeString(startHuntText);
        parcel.writeString(createdBy);
        parcel.writeByte((byte) (emailNotificationEnabled ? 1 : 0));
        parcel.writeByte((byte) (submitHidden ? 1 : 0));
        // The config is written last with flags 0, matching the final read in createFromParcel.
        parcel.writeParcelable(submissionNotificationConfig, 0);
    }
}
