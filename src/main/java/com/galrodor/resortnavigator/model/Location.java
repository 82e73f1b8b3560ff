package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place with a title, description, address, coordinates and opening hours. Read on its own from
 * "locations/<id>" (a spot inside a resort) and the base of AMCEvent, Event and StoreItem, whose
 * Creators fill these fields directly.
 */
public class Location implements Parcelable {

    /**
     * The display title.
     */
    protected String title;
    /**
     * The description text (may hold HTML).
     */
    protected String description;
    /**
     * Key of the resort location ("locations/<id>") this item belongs to.
     */
    protected String resortLocationId;
    /**
     * Remote image URL.
     */
    protected String drawable;
    /**
     * Name of a bundled image, used before the remote one when set.
     */
    protected String localDrawable;
    protected String address;
    protected String city;
    protected String state;
    protected String zip;
    /**
     * Coordinates; null when the place has none.
     */
    protected Double latitude;
    protected Double longitude;
    /**
     * The database key of this item.
     */
    protected String id;
    /**
     * The name used to find this place on a map.
     */
    protected String searchableName;
    /**
     * True when the place is always open, so the hours are not shown or checked.
     */
    protected Boolean always = false;
    /**
     * Opening periods keyed by short weekday name ("Mon" … "Sun"); a missing day is closed. Starts
     * empty, as callers read it without a null check.
     */
    protected Map<String, List<Hours>> hours = new HashMap<>();

    public Location() { }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            Location location = new Location();
            location.title = in.readString();
            location.description = in.readString();
            location.resortLocationId = in.readString();
            location.drawable = in.readString();
            location.localDrawable = in.readString();
            location.address = in.readString();
            location.city = in.readString();
            location.state = in.readString();
            location.zip = in.readString();
            // readValue keeps a null coordinate null.
            location.latitude = (Double) in.readValue(Double.class.getClassLoader());
            location.longitude = (Double) in.readValue(Double.class.getClassLoader());
            location.id = in.readString();
            location.searchableName = in.readString();
            location.always = in.readByte() != 0;
            location.hours = getHoursParcel(in);
            return location;
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(resortLocationId);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(id);
        dest.writeString(searchableName);
        dest.writeByte((byte) (always ? 1 : 0));
        setHoursParcel(dest);
    }

    /**
     * Writes this item's hours in the layout getHoursParcel reads.
     */
    protected void setHoursParcel(Parcel dest) {
        writeHoursParcel(dest, hours);
    }

    /**
     * Writes an hours map as a day count, then per day its key, its period count and each
     * period's open and close text. A null map is written as an empty one.
     */
    static void writeHoursParcel(Parcel dest, Map<String, List<Hours>> hours) {
        if (hours == null) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(hours.size());
        for (Map.Entry<String, List<Hours>> day : hours.entrySet()) {
            dest.writeString(day.getKey());
            List<Hours> periods = day.getValue();
            dest.writeInt(periods == null ? 0 : periods.size());
            if (periods != null) {
                for (Hours period : periods) {
                    dest.writeString(period.getOpen());
                    dest.writeString(period.getClose());
                }
            }
        }
    }

    /**
     * Reads an hours map written by writeHoursParcel; the result is never null.
     */
    protected static Map<String, List<Hours>> getHoursParcel(Parcel in) {
        Map<String, List<Hours>> hours = new HashMap<>();
        int days = in.readInt();
        for (int i = 0; i < days; i++) {
            String day = in.readString();
            int count = in.readInt();
            List<Hours> periods = new ArrayList<>();
            for (int j = 0; j < count; j++) {
                Hours period = new Hours();
                period.setOpen(in.readString());
                period.setClose(in.readString());
                periods.add(period);
            }
            hours.put(day, periods);
        }
        return hours;
    }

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

    public String getResortLocationId() {
        return resortLocationId;
    }

    public void setResortLocationId(String resortLocationId) {
        this.resortLocationId = resortLocationId;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getLocalDrawable() {
        return localDrawable;
    }

    public void setLocalDrawable(String localDrawable) {
        this.localDrawable = localDrawable;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSearchableName() {
        return searchableName;
    }

    public void setSearchableName(String searchableName) {
        this.searchableName = searchableName;
    }

    public Boolean getAlways() {
        return always;
    }

    public void setAlways(Boolean always) {
        this.always = always;
    }

    public Map<String, List<Hours>> getHours() {
        return hours;
    }

    public void setHours(Map<String, List<Hours>> hours) {
        this.hours = hours;
    }
}
