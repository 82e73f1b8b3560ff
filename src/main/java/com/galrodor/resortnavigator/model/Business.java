package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A business (shop, restaurant, activity) in a business listing; passed to its detail screen as
 * the "itemDetailParcelable" extra.
 */
public class Business implements Parcelable {

    /**
     * The database key; filled from the listing when the record has none.
     */
    private String id;
    private String title;
    /**
     * Distance in miles; null when unknown.
     */
    private Double distance;
    /**
     * Keys of the icons shown in the row (looked up in the list-icons config).
     */
    private List<String> listIcons;
    /**
     * Category text shown under the title.
     */
    private String category;
    /**
     * Whether the business has a special offer, marked in the row.
     */
    private boolean hasSpecial;

    public Business() { }

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            Business business = new Business();
            business.id = in.readString();
            business.title = in.readString();
            business.distance = (Double) in.readValue(Double.class.getClassLoader());
            business.listIcons = in.createStringArrayList();
            business.category = in.readString();
            business.hasSpecial = in.readByte() != 0;
            return business;
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeValue(distance);
        dest.writeStringList(listIcons);
        dest.writeString(category);
        dest.writeByte((byte) (hasSpecial ? 1 : 0));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public List<String> getListIcons() {
        return listIcons;
    }

    public void setListIcons(List<String> listIcons) {
        this.listIcons = listIcons;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean getHasSpecial() {
        return hasSpecial;
    }

    public void setHasSpecial(boolean hasSpecial) {
        this.hasSpecial = hasSpecial;
    }
}
