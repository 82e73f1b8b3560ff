/*
 * Holds one hunt submission: its completion flag, answer, image reference, a score, answer
 * choices, names and a map of per-key scores. It can be passed as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel share a fixed field order, and the map is flattened into a count
 * followed by that many key/value pairs.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HuntSubmission implements Parcelable {
    private Boolean completed = false;
    private String answer;
    private String drawable;
    /**
     * scored starts at -1, so getScored returns -1 until setScored is called or a parcel supplies
     * a value.
     */
    private int scored = -1;

    private String answerChoices;
    private List<String> names;
    /**
     * scores starts as an empty HashMap. createFromParcel adds entries into this default map
     * instead of creating a new one.
     */
    private Map<String, Integer> scores = new HashMap<String, Integer>();

    public HuntSubmission() {
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public int getScored() {
        return scored;
    }

    public void setScored(int scored) {
        this.scored = scored;
    }

    public String getAnswerChoices() {
        return answerChoices;
    }

    public void setAnswerChoices(String answerChoices) {
        this.answerChoices = answerChoices;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public Map<String, Integer> getScores() {
        return scores;
    }

    public void setScores(Map<String, Integer> scores) {
        this.scores = scores;
    }

    public static final Creator<HuntSubmission> CREATOR = new Creator<HuntSubmission>() {
        @Override
        public HuntSubmission createFromParcel(Parcel in) {
            HuntSubmission huntSubmission = new HuntSubmission();

            huntSubmission.completed = in.readByte() != 0;
            huntSubmission.answer = in.readString();
            huntSubmission.drawable = in.readString();
            huntSubmission.scored = in.readInt();

            huntSubmission.answerChoices = in.readString();
            // A names list written as null reads back as null here, not as an empty list.
            huntSubmission.names = in.createStringArrayList();
            // The count comes first, then the pairs. For example, a map {"a"=3, "b"=5} is read as
            // count 2 followed by ("a",3) and ("b",5).
            int size = in.readInt();
            for(int i = 0; i < size; i++) {
                String key = in.readString();
                int value = in.readInt();
                huntSubmission.scores.put(key, value);
            }

            return huntSubmission;
        }

        @Override
        public HuntSubmission[] newArray(int size) {
            return new HuntSubmission[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // completed is unboxed here, so it must be non-null when the submission is written.
        parcel.writeByte((byte) (completed ? 1 : 0));
        parcel.writeString(answer);
        parcel.writeString(drawable);
        parcel.writeInt(scored);
        parcel.writeString(answerChoices);
        parcel.writeStringList(names);
        // A null map is written as count 0, so the reader ends up with an empty map rather than
        // null.
        parcel.writeInt(scores == null ? 0 : scores.size());
        if(scores != null) {
            for(Map.Entry<String, Integer> entry : scores.entrySet()) {
                parcel.writeString(entry.getKey());
                // Each value is unboxed into an int, so the map must not hold null values when it
                // is written.
                parcel.writeInt(entry.getValue());
            }
        }

    }
}
