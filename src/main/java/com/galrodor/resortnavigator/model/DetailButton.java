package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A button on a detail page (event, message) that runs an action, e.g. opening a form, a store
 * item or a hunt's steps.
 */
public class DetailButton implements Parcelable {

    /**
     * The button label.
     */
    private String title;
    /**
     * The type of action to run (e.g. "form", "hunt-steps").
     */
    private String action;
    /**
     * The key of the item the action opens.
     */
    private String actionKey;
    /**
     * A title to be used in analytics tracking.
     */
    private String analyticsTitle;
    /**
     * Extra parameters of the action.
     */
    private ArrayList<DetailActionParams> actionParams = new ArrayList<>();

    public DetailButton() { }

    public static final Parcelable.Creator<DetailButton> CREATOR = new Parcelable.Creator<DetailButton>() {
        @Override
        public DetailButton createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            DetailButton button = new DetailButton();
            button.title = in.readString();
            button.action = in.readString();
            button.actionKey = in.readString();
            button.analyticsTitle = in.readString();
            button.actionParams = in.createTypedArrayList(DetailActionParams.CREATOR);
            return button;
        }

        @Override
        public DetailButton[] newArray(int size) {
            return new DetailButton[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(action);
        dest.writeString(actionKey);
        dest.writeString(analyticsTitle);
        dest.writeTypedList(actionParams);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getAnalyticsTitle() {
        return analyticsTitle;
    }

    public void setAnalyticsTitle(String analyticsTitle) {
        this.analyticsTitle = analyticsTitle;
    }

    public ArrayList<DetailActionParams> getActionParams() {
        return actionParams;
    }

    public void setActionParams(ArrayList<DetailActionParams> actionParams) {
        this.actionParams = actionParams;
    }

    /**
     * One parameter of an action: a text/value pair (e.g. "title" and the screen title, or
     * "keyIsID"), or a holder for an item detail path.
     */
    public static class DetailActionParams implements Parcelable {

        /**
         * The parameter name.
         */
        private String text;
        /**
         * The parameter value.
         */
        private String value;
        /**
         * A database path of the item the action opens.
         */
        private String itemDetailPath;

        public DetailActionParams() { }

        public DetailActionParams(String text, String value) {
            this.text = text;
            this.value = value;
        }

        public static final Parcelable.Creator<DetailActionParams> CREATOR = new Parcelable.Creator<DetailActionParams>() {
            @Override
            public DetailActionParams createFromParcel(Parcel in) {
                DetailActionParams params = new DetailActionParams(in.readString(), in.readString());
                params.itemDetailPath = in.readString();
                return params;
            }

            @Override
            public DetailActionParams[] newArray(int size) {
                return new DetailActionParams[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeString(value);
            dest.writeString(itemDetailPath);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getItemDetailPath() {
            return itemDetailPath;
        }

        public void setItemDetailPath(String itemDetailPath) {
            this.itemDetailPath = itemDetailPath;
        }
    }
}
