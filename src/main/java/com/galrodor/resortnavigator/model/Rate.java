package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One price option of a store item, selection or campsite delivery, e.g. "Large" at 12.50 per
 * "day".
 */
public class Rate implements Parcelable {

    /**
     * The option's label.
     */
    private String title;
    /**
     * The price; null or 0 shows no price.
     */
    private Double rate;
    /**
     * Text shown under the label.
     */
    private String description;
    /**
     * The unit the price is per, e.g. "night"; empty for none.
     */
    private String unit;
    /**
     * The key of this rate, stored in the cart item.
     */
    private String rateKey;

    public Rate() { }

    public static final Creator<Rate> CREATOR = new Creator<Rate>() {
        @Override
        public Rate createFromParcel(Parcel in) {
            Rate rate = new Rate();
            rate.title = in.readString();
            rate.rate = (Double) in.readValue(Double.class.getClassLoader());
            rate.description = in.readString();
            rate.unit = in.readString();
            rate.rateKey = in.readString();
            return rate;
        }

        @Override
        public Rate[] newArray(int size) {
            return new Rate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeValue(rate);
        dest.writeString(description);
        dest.writeString(unit);
        dest.writeString(rateKey);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getRateKey() {
        return rateKey;
    }

    public void setRateKey(String rateKey) {
        this.rateKey = rateKey;
    }
}
