/*
 * Pairs a choice label with its list of Rate options and makes both Parcelable, so the selection
 * and its rates can be written to a Parcel and rebuilt from it.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A secondary choice of a store item (e.g. "Flavor") with its own rates.
 */
public class StoreItemSelection implements Parcelable {

    /**
     * The label of the choice.
     */
    private String title;
    /**
     * The options to pick from.
     */
    private List<Rate> rates;

    public StoreItemSelection() { }

    /**
     * Reads the title and then the rate list in the order writeToParcel writes them; each Rate is
     * rebuilt by Rate.CREATOR.
     */
    public static final Creator<StoreItemSelection> CREATOR = new Creator<StoreItemSelection>() {
        @Override
        public StoreItemSelection createFromParcel(Parcel in) {
            StoreItemSelection selection = new StoreItemSelection();
            selection.title = in.readString();
            // A null list written by writeTypedList comes back as null, so a selection without
            // rates stays without rates after the round trip.
            selection.rates = in.createTypedArrayList(Rate.CREATOR);
            return selection;
        }

        @Override
        public StoreItemSelection[] newArray(int size) {
            return new StoreItemSelection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Each Rate is written by its own writeToParcel; this order must match CREATOR.
        dest.writeTypedList(rates);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }
}
