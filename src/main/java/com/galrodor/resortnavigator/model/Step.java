package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One step of a hunt: a clue and the way it is completed, chosen by type ("golf", "qrscan",
 * "photo", "answer", "multiple_choice_single" or another multiple-choice type).
 */
public class Step implements Parcelable {

    /**
     * The step's key; submissions are stored under it.
     */
    private String key;
    private String type;
    private String title;
    /**
     * The clue text (HTML).
     */
    private String clue;
    /**
     * Image URL shown with the clue.
     */
    private String drawable;
    /**
     * Value the scanned QR code must hold ("qrscan").
     */
    private String qrval;
    /**
     * Par of a golf hole; 0 when none.
     */
    private int par;
    /**
     * Whether the hunt needs this step before it can be submitted.
     */
    private boolean required;
    /**
     * The expected answer of an "answer" step.
     */
    private String answer;
    /**
     * Accepted answers; for multiple choice, the values of the correct choices.
     */
    private List<String> answers;
    /**
     * Choices of a multiple-choice step.
     */
    private List<Choice> choices;
    /**
     * Text and hashtag offered when sharing a photo.
     */
    private String shareComment;
    private String hashTag;
    /**
     * A hint shown on request.
     */
    private String hint;
    /**
     * How the step's place is shown: "gps" (the location below) or "map" (the map button).
     */
    private String locationType;
    private LocationSimple location;
    private Action mapButton;

    public Step() { }

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            Step step = new Step();
            step.key = in.readString();
            step.type = in.readString();
            step.title = in.readString();
            step.clue = in.readString();
            step.drawable = in.readString();
            step.qrval = in.readString();
            step.par = in.readInt();
            step.required = in.readByte() != 0;
            step.answer = in.readString();
            step.answers = in.createStringArrayList();
            step.choices = in.createTypedArrayList(Choice.CREATOR);
            step.shareComment = in.readString();
            step.hashTag = in.readString();
            step.hint = in.readString();
            step.locationType = in.readString();
            // The location is a flag byte, then its seven strings when present.
            if (in.readByte() != 0) {
                step.location = new LocationSimple();
                step.location.setTitle(in.readString());
                step.location.setAddress(in.readString());
                step.location.setCity(in.readString());
                step.location.setState(in.readString());
                step.location.setZip(in.readString());
                step.location.setLatitude(in.readString());
                step.location.setLongitude(in.readString());
            }
            step.mapButton = in.readParcelable(Action.class.getClassLoader());
            return step;
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(clue);
        dest.writeString(drawable);
        dest.writeString(qrval);
        dest.writeInt(par);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(answer);
        dest.writeStringList(answers);
        dest.writeTypedList(choices);
        dest.writeString(shareComment);
        dest.writeString(hashTag);
        dest.writeString(hint);
        dest.writeString(locationType);
        dest.writeByte((byte) (location != null ? 1 : 0));
        if (location != null) {
            dest.writeString(location.getTitle());
            dest.writeString(location.getAddress());
            dest.writeString(location.getCity());
            dest.writeString(location.getState());
            dest.writeString(location.getZip());
            dest.writeString(location.getLatitude());
            dest.writeString(location.getLongitude());
        }
        dest.writeParcelable(mapButton, 0);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClue() {
        return clue;
    }

    public void setClue(String clue) {
        this.clue = clue;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getQrval() {
        return qrval;
    }

    public void setQrval(String qrval) {
        this.qrval = qrval;
    }

    public int getPar() {
        return par;
    }

    public void setPar(int par) {
        this.par = par;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public String getShareComment() {
        return shareComment;
    }

    public void setShareComment(String shareComment) {
        this.shareComment = shareComment;
    }

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public LocationSimple getLocation() {
        return location;
    }

    public void setLocation(LocationSimple location) {
        this.location = location;
    }

    public Action getMapButton() {
        return mapButton;
    }

    public void setMapButton(Action mapButton) {
        this.mapButton = mapButton;
    }
}
