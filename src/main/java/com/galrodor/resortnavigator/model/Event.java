/*
 * Describes an event that adds scheduling, points, RSVP and contact fields to the fields it gets
 * from Location, and it can be sent between Android components as a Parcelable. Because of
 * @IgnoreExtraProperties, Firebase Realtime Database data may carry keys with no matching property
 * without producing a warning. writeToParcel and CREATOR.createFromParcel must write and read the
 * same fields in the same order, interleaving Location's fields such as title, address and
 * latitude with Event's own. isFavorite and locationText are not parceled, so they come back null
 * after a round trip.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class Event extends Location implements Parcelable {

    /**
     * Starts from the no-arg constructor, so the field initializers run first and are then
     * overwritten with values from the parcel.
     */
    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {

            Event event = new Event();
            event.title = in.readString();
            event.description = in.readString();
            event.location = in.readString();
            event.subLocation = in.readString();
            event.resortLocationId = in.readString();
            event.type = in.readString();
            event.audience = in.readString();
            // The nullable Long dates use readValue/writeValue, which record null, unlike
            // readLong/writeLong.
            event.startDate = (Long)in.readValue(Long.class.getClassLoader());
            event.endDate = (Long)in.readValue(Long.class.getClassLoader());
            event.endDateDuration = (Long)in.readValue(Long.class.getClassLoader());
            // Each Boolean travels as one byte, written as 1 for true; any non-zero byte reads
            // back as true.
            event.pointsDefault = in.readByte() != 0;
            event.points = in.readInt();
            event.displayQR = in.readByte() != 0;
            event.cost = in.readByte() != 0;
            event.character = in.readByte() != 0;
            event.drawable = in.readString();
            event.rsvpRequest = in.readByte() != 0;
            event.rsvpComments = in.readString();
            event.address = in.readString();
            event.city = in.readString();
            event.state = in.readString();
            event.zip = in.readString();
            // 0.0 stands for a missing coordinate
            event.latitude = in.readDouble();
            // Example: a written latitude of 0.0 comes back null, whether it was written from null
            // or from an actual 0.0, while 51.5 comes back as 51.5. The longitude line applies the
            // same rule with the test written the other way round.
            event.latitude = event.latitude == 0.0 ? null : event.latitude;
            event.longitude = in.readDouble();
            event.longitude = event.longitude != 0 ? event.longitude : null;
            event.phone = in.readString();
            event.website = in.readString();
            event.ticketing = in.readString();
            event.huntKey = in.readString();
            event.createdBy = in.readString();
            // createTypedArrayList returns null when writeTypedList was given null, so a null list
            // survives the round trip.
            event.detailButtons = in.createTypedArrayList(DetailButton.CREATOR);
            event.createDate = (Long)in.readValue(Long.class.getClassLoader());

            return event;
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private String location;
    private String subLocation;
    private String type;
    private String audience;
    private Long startDate;
    private Long endDate;
    private Long endDateDuration;
    /**
     * pointsDefault starts true and the other four Boolean flags start false. writeToParcel
     * unboxes all five, so these non-null defaults are what keep parceling working when no setter
     * has run.
     */
    private Boolean pointsDefault = true;
    private int points;
    private Boolean displayQR = false;
    private Boolean cost = false;
    private Boolean character = false;
    private Boolean rsvpRequest = false;
    private String rsvpComments;

    private String phone;
    private String website;
    private String ticketing;
    private String huntKey;
    private String createdBy;

    private List<DetailButton> detailButtons;

    private Long createDate;

    private Boolean isFavorite;
    private String locationText;


    public Event() {
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    /**
     * Returns null, not false, when never set, because the field has no initializer.
     */
    public Boolean getFavorite() {
        return isFavorite;
    }

    public void setFavorite(Boolean favorite) {
        isFavorite = favorite;
    }

    public Boolean getRsvpRequest() {
        return rsvpRequest;
    }

    public void setRsvpRequest(Boolean rsvpRequest) {
        this.rsvpRequest = rsvpRequest;
    }

    public String getRsvpComments() {
        return rsvpComments;
    }

    public void setRsvpComments(String rsvpComments) {
        this.rsvpComments = rsvpComments;
    }

    public Boolean getPointsDefault() {
        return pointsDefault;
    }

    public void setPointsDefault(Boolean pointsDefault) {
        this.pointsDefault = pointsDefault;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSubLocation() {
        return subLocation;
    }

    public void setSubLocation(String subLocation) {
        this.subLocation = subLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Boolean getDisplayQR() {
        return displayQR;
    }

    public void setDisplayQR(Boolean displayQR) {
        this.displayQR = displayQR;
    }

    public Boolean getCost() {
        return cost;
    }

    public void setCost(Boolean cost) {
        this.cost = cost;
    }

    public Boolean getCharacter() {
        return character;
    }

    public void setCharacter(Boolean character) {
        this.character = character;
    }

    public Long getEndDateDuration() {
        return endDateDuration;
    }

    public void setEndDateDuration(Long endDateDuration) {
        this.endDateDuration = endDateDuration;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTicketing() {
        return ticketing;
    }

    public void setTicketing(String ticketing) {
        this.ticketing = ticketing;
    }

    public String getHuntKey() {
        return huntKey;
    }

    public void setHuntKey(String huntKey) {
        this.huntKey = huntKey;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public List<DetailButton> getDetailButtons() {
        return detailButtons;
    }

    public void setDetailButtons(List<DetailButton> detailButtons) {
        this.detailButtons = detailButtons;
    }

    /**
     * The field order here is the wire format that CREATOR reads. Adding a field means inserting
     * the matching read at the same position in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(subLocation);
        dest.writeString(resortLocationId);
        dest.writeString(type);
        dest.writeString(audience);
        dest.writeValue(startDate);
        dest.writeValue(endDate);
        dest.writeValue(endDateDuration);
        // Unboxing in these ternaries throws NullPointerException if any of the five flags was set
        // to null through its setter.
        dest.writeByte((byte)(pointsDefault ? 1 : 0));
        dest.writeInt(points);
        dest.writeByte((byte)(displayQR ? 1 : 0));
        dest.writeByte((byte)(cost ? 1 : 0));
        dest.writeByte((byte)(character ? 1 : 0));
        dest.writeString(drawable);
        dest.writeByte((byte)(rsvpRequest ? 1 : 0));
        dest.writeString(rsvpComments);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // writeDouble takes a primitive, so a null coordinate is written as 0, and
        // createFromParcel maps 0 back to null.
        dest.writeDouble(latitude != null ? latitude : 0);
        dest.writeDouble(longitude != null ? longitude : 0);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(ticketing);
        dest.writeString(huntKey);
        dest.writeString(createdBy);
        dest.writeTypedList(detailButtons);
        dest.writeValue(createDate);
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
