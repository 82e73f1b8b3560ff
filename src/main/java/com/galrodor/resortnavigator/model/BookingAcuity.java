package com.galrodor.resortnavigator.model;

import java.util.HashMap;

/**
 * One Acuity appointment the user booked, stored under
 * "user-written/<cLocationId>/bookings/<uid>/<id>" with where it came from.
 */
public class BookingAcuity {

    /**
     * The Acuity appointment id (numeric).
     */
    private long id;
    /**
     * Start as ISO date-time text, e.g. "2024-03-15T10:00:00-0500".
     */
    private String datetime;
    /**
     * Length in minutes, as text (e.g. "30").
     */
    private String duration;
    /**
     * The kind and database path of the item the booking was made from.
     */
    private String itemType;
    private String itemDetailPath;
    /**
     * Key of the Booking the appointment was made with.
     */
    private String bookingKey;
    /**
     * The appointment's client page on the scheduling site, where it can be rescheduled.
     */
    private String confirmationPage;

    public BookingAcuity() { }

    /**
     * Takes id, datetime, duration and confirmation page from an appointment as the
     * acuityConnector "get" call answers it; the id arrives as a number, the duration as text or
     * a number.
     */
    public BookingAcuity(HashMap<String, Object> appointment) {
        this.id = ((Number) appointment.get("id")).longValue();
        this.datetime = (String) appointment.get("datetime");
        this.duration = String.valueOf(appointment.get("duration"));
        this.confirmationPage = (String) appointment.get("confirmationPage");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemDetailPath() {
        return itemDetailPath;
    }

    public void setItemDetailPath(String itemDetailPath) {
        this.itemDetailPath = itemDetailPath;
    }

    public String getBookingKey() {
        return bookingKey;
    }

    public void setBookingKey(String bookingKey) {
        this.bookingKey = bookingKey;
    }

    public String getConfirmationPage() {
        return confirmationPage;
    }

    public void setConfirmationPage(String confirmationPage) {
        this.confirmationPage = confirmationPage;
    }
}
