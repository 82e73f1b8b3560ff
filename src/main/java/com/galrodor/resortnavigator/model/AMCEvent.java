/*
 * Holds one event record that can be read from the Firebase Realtime Database and passed between
 * Android components as a Parcelable. It extends Location, reusing its title, description, address
 * and coordinate fields, and adds scheduling, RSVP, ownership and display fields. writeToParcel
 * and CREATOR.createFromParcel form a pair: the first writes each parcelled field in a fixed
 * sequence, and the second reads them back in that same sequence into a fresh instance made by the
 * no-arg constructor. Adding, removing or reordering a field in one without the other makes every
 * later field read the wrong bytes.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

/**
 * Database properties with no matching field or setter in this class are ignored when an event is
 * read from Firebase.
 */
@IgnoreExtraProperties
public class AMCEvent extends Location implements Parcelable {

    private String audience;
    private Long startDate;
    private Long endDate;
    /**
     * The Boolean flags start as false so that a freshly built event can be parcelled without
     * first setting each flag.
     */
    private Boolean cost = false;
    private Long endDateDuration;
    private String huntKey;
    private Long createDate;
    private String createdBy;
    private String locationText;
    private Boolean isFavorite = false;
    private Boolean rsvpRequest = false;
    private String id;
    private String recurrenceId;
    private HeaderInfo headerInfo;
    private List<DetailButton> detailButtons;
    private Boolean endDateHide = false;
    private Boolean allDay = false;
    private String rsvpFormKey;
    private String location;
    private String subLocation;

    /**
     * Rebuilds an event from a Parcel by reading values in exactly the order writeToParcel wrote
     * them, so any mismatch shifts all later reads.
     */
    public static final Creator<AMCEvent> CREATOR = new Creator<AMCEvent>() {
        @Override
        public AMCEvent createFromParcel(Parcel in) {
            AMCEvent myEvent = new AMCEvent();
            myEvent.title = in.readString();
            myEvent.description = in.readString();
            myEvent.location = in.readString();
            myEvent.subLocation = in.readString();
            myEvent.resortLocationId = in.readString();
            myEvent.audience = in.readString();
            // Nullable Long values go through readValue, which pairs with writeValue and gives
            // back null for a null that was written, unlike readLong.
            myEvent.startDate = (Long) in.readValue(Long.class.getClassLoader());
            myEvent.endDate = (Long) in.readValue(Long.class.getClassLoader());
            myEvent.endDateDuration = (Long) in.readValue(Long.class.getClassLoader());
            // Booleans travel as one byte each, and any nonzero byte reads back as true.
            myEvent.cost = in.readByte() != 0;
            myEvent.drawable = in.readString();
            myEvent.rsvpRequest = in.readByte() != 0;
            myEvent.address = in.readString();
            myEvent.city = in.readString();
            myEvent.state = in.readString();
            myEvent.zip = in.readString();
            myEvent.latitude = in.readDouble();
            // writeToParcel stores a missing coordinate as 0.0, so any value of exactly 0.0 read
            // here is turned into null.
            myEvent.latitude = myEvent.latitude == 0.0 ? null : myEvent.latitude;
            myEvent.longitude = in.readDouble();
            myEvent.longitude = myEvent.longitude == 0.0 ? null : myEvent.longitude;
            myEvent.huntKey = in.readString();
            myEvent.createdBy = in.readString();
            // The button list is rebuilt with DetailButton.CREATOR to match writeTypedList, and a
            // list written as null comes back as null.
            myEvent.detailButtons = in.createTypedArrayList(DetailButton.CREATOR);
            myEvent.createDate = (Long) in.readValue(Long.class.getClassLoader());
            myEvent.endDateHide = in.readByte() != 0;
            myEvent.allDay = in.readByte() != 0;
            myEvent.rsvpFormKey = in.readString();
            myEvent.id = in.readString();
            myEvent.recurrenceId = in.readString();
            // HeaderInfo is read with its own class loader so its Parcelable class can be found,
            // and it pairs with writeParcelable.
            myEvent.headerInfo = in.readParcelable(HeaderInfo.class.getClassLoader());
            myEvent.isFavorite = in.readByte() != 0;
            return myEvent;
        }

        @Override
        public AMCEvent[] newArray(int size) {
            return new AMCEvent[size];
        }
    };

    public AMCEvent() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that createFromParcel reads, and the two
        // must change together.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(subLocation);
        dest.writeString(resortLocationId);
        dest.writeString(audience);
        dest.writeValue(startDate);
        dest.writeValue(endDate);
        dest.writeValue(endDateDuration);
        // cost, rsvpRequest, endDateHide, allDay and isFavorite are unboxed in these writes, so
        // each must be non-null or a NullPointerException is thrown.
        dest.writeByte((byte) (cost ? 1 : 0));
        dest.writeString(drawable);
        dest.writeByte((byte) (rsvpRequest ? 1 : 0));
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // A null coordinate is written as 0.0 because writeDouble needs a primitive, and
        // createFromParcel maps 0.0 back to null.
        dest.writeDouble(latitude == null ? 0.0 : latitude);
        dest.writeDouble(longitude == null ? 0.0 : longitude);
        dest.writeString(huntKey);
        dest.writeString(createdBy);
        // writeTypedList writes a length and then each DetailButton, or a null marker when the
        // list is null.
        dest.writeTypedList(detailButtons);
        dest.writeValue(createDate);
        dest.writeByte((byte) (endDateHide ? 1 : 0));
        dest.writeByte((byte) (allDay ? 1 : 0));
        dest.writeString(rsvpFormKey);
        dest.writeString(id);
        dest.writeString(recurrenceId);
        // A null headerInfo is written as null and read back as null by readParcelable.
        dest.writeParcelable(headerInfo, 0);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
    }

    public Boolean getEndDateHide() {
        return endDateHide;
    }

    public void setEndDateHide(Boolean endDateHide) {
        this.endDateHide = endDateHide;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public String getRsvpFormKey() {
        return rsvpFormKey;
    }

    public void setRsvpFormKey(String rsvpFormKey) {
        this.rsvpFormKey = rsvpFormKey;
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

    public Boolean getCost() {
        return cost;
    }

    public void setCost(Boolean cost) {
        this.cost = cost;
    }

    public Long getEndDateDuration() {
        return endDateDuration;
    }

    public void setEndDateDuration(Long endDateDuration) {
        this.endDateDuration = endDateDuration;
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

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    /**
     * Firebase maps this getter and setter pair as the property favorite, not isFavorite.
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

    /**
     * Overrides the id accessors of Location so the id is kept in this class's own field, the one
     * that is parcelled.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public void setRecurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }

    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    public void setHeaderInfo(HeaderInfo headerInfo) {
        this.headerInfo = headerInfo;
    }

}
