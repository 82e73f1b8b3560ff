/*
 * Wraps a single title string as a Parcelable, so a tab's custom label can be written to a Parcel
 * and read back.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A custom title for one page tab of a tabbed screen (contact info, maps, messages).
 */
public class Tab implements Parcelable {

    /**
     * The tab title.
     */
    private String title;

    public Tab() { }

    /**
     * Rebuilds a Tab by reading back the one string writeToParcel writes; a null title stays null.
     */
    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            Tab tab = new Tab();
            tab.title = in.readString();
            return tab;
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
