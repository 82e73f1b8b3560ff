package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An appointment type booked through Acuity Scheduling ("bookings/<key>"), with what to do after
 * booking and when to remind. Travels in alarm intents as marshalled bytes.
 */
public class Booking implements Parcelable {

    /**
     * The database key; set after loading.
     */
    private String key;
    private String title;
    /**
     * The Acuity owner id and calendar id used in the scheduling URL.
     */
    private String owner;
    private String calendarId;
    /**
     * Action run after booking ("store", "form", "mainMenu" or any getActionIntent action) and
     * the key of its item.
     */
    private String postBookingAction;
    private String postBookingKey;
    /**
     * Whether several appointments are expected in one booking, and the question asked when only
     * one was made.
     */
    private boolean expectMultiple;
    private String expectMultipleText;
    /**
     * Whether the number of appointments is passed to the post-booking action as "quantity".
     */
    private boolean passQuantity;
    /**
     * Message shown after booking.
     */
    private String toastMessage;
    /**
     * Minutes before the appointment to remind the user; 0 for no reminder.
     */
    private int priorNotificationTimeFrame;
    /**
     * The community the booking belongs to.
     */
    private String communityLocationKey;

    public Booking() { }

    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            Booking booking = new Booking();
            booking.key = in.readString();
            booking.title = in.readString();
            booking.owner = in.readString();
            booking.calendarId = in.readString();
            booking.postBookingAction = in.readString();
            booking.postBookingKey = in.readString();
            booking.expectMultiple = in.readByte() != 0;
            booking.expectMultipleText = in.readString();
            booking.passQuantity = in.readByte() != 0;
            booking.toastMessage = in.readString();
            booking.priorNotificationTimeFrame = in.readInt();
            booking.communityLocationKey = in.readString();
            return booking;
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(owner);
        dest.writeString(calendarId);
        dest.writeString(postBookingAction);
        dest.writeString(postBookingKey);
        dest.writeByte((byte) (expectMultiple ? 1 : 0));
        dest.writeString(expectMultipleText);
        dest.writeByte((byte) (passQuantity ? 1 : 0));
        dest.writeString(toastMessage);
        dest.writeInt(priorNotificationTimeFrame);
        dest.writeString(communityLocationKey);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getPostBookingAction() {
        return postBookingAction;
    }

    public void setPostBookingAction(String postBookingAction) {
        this.postBookingAction = postBookingAction;
    }

    public String getPostBookingKey() {
        return postBookingKey;
    }

    public void setPostBookingKey(String postBookingKey) {
        this.postBookingKey = postBookingKey;
    }

    public boolean getExpectMultiple() {
        return expectMultiple;
    }

    public void setExpectMultiple(boolean expectMultiple) {
        this.expectMultiple = expectMultiple;
    }

    public String getExpectMultipleText() {
        return expectMultipleText;
    }

    public void setExpectMultipleText(String expectMultipleText) {
        this.expectMultipleText = expectMultipleText;
    }

    public boolean getPassQuantity() {
        return passQuantity;
    }

    public void setPassQuantity(boolean passQuantity) {
        this.passQuantity = passQuantity;
    }

    public String getToastMessage() {
        return toastMessage;
    }

    public void setToastMessage(String toastMessage) {
        this.toastMessage = toastMessage;
    }

    public int getPriorNotificationTimeFrame() {
        return priorNotificationTimeFrame;
    }

    public void setPriorNotificationTimeFrame(int priorNotificationTimeFrame) {
        this.priorNotificationTimeFrame = priorNotificationTimeFrame;
    }

    public String getCommunityLocationKey() {
        return communityLocationKey;
    }

    public void setCommunityLocationKey(String communityLocationKey) {
        this.communityLocationKey = communityLocationKey;
    }
}
