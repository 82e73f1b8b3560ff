/*
 * Flattens an event, an AMC event or a booking into one agenda entry with a key, title, type tag,
 * database context, location, and a start time plus duration in milliseconds. Each constructor
 * fills the fields from its source and sets type to "event", "amcevent" or "acuityBooking". The
 * no-arg constructor leaves every field null so that the fields can be filled through the setters.
 */
package com.galrodor.resortnavigator.model;

import android.text.format.DateUtils;

import com.galrodor.resortnavigator.utils.FirebaseUtils;

import org.joda.time.DateTime;

public class AgendaItem {

    private String key;
    private String bookingKey;
    private Long createTime;
    private String title;
    private String type;
    private String dbContext;
    private String locationKey;
    private String locationName;
    private Long startDate;
    private Long endDateDuration;
    private String itemDetailPath;
    private String itemType;

    public AgendaItem() { }

    public AgendaItem(Event event, String eventKey, String locationName) {
        this.key = eventKey;
        this.title = event.getTitle();
        this.type = "event";
        // The database context comes from FirebaseUtils and is reused to build itemDetailPath; for
        // example, context ctx and key k1 give ctx/k1.
        this.dbContext = FirebaseUtils.getEventDBContext(event);
        this.locationKey = event.getResortLocationId();
        this.locationName = locationName;
        this.startDate = event.getStartDate();
        this.endDateDuration = event.getEndDateDuration();
        this.itemDetailPath = this.dbContext + "/" + eventKey;
        this.itemType = "event";
    }

    /**
     * Unlike the Event form, this one takes the key from the event's id and leaves bookingKey,
     * createTime, itemDetailPath and itemType null.
     */
    public AgendaItem(AMCEvent event, String locationName, String dbContext) {
        this.key = event.getId();
        this.title = event.getTitle();
        this.type = "amcevent";
        this.dbContext = dbContext;
        this.locationKey = event.getResortLocationId();
        this.locationName = locationName;
        this.startDate = event.getStartDate();
        this.endDateDuration = event.getEndDateDuration();
    }

    public AgendaItem(BookingAcuity bookingAcuity, Booking booking) {
        this.key = String.valueOf(bookingAcuity.getId());
        this.bookingKey = booking.getKey();
        // createTime records the moment this entry is built, in epoch milliseconds.
        this.createTime = System.currentTimeMillis();
        this.title = booking.getTitle();
        this.type = "acuityBooking";
        this.dbContext = "bookings";
        this.locationKey = booking.getCommunityLocationKey();
        this.locationName = "";
        // Joda DateTime parses the booking's datetime value, and getMillis gives epoch
        // milliseconds for startDate.
        this.startDate = new DateTime(bookingAcuity.getDatetime()).getMillis();
        // The duration string is read as whole minutes and turned into milliseconds, so "45" gives
        // 45 × 60000 = 2700000; a null or non-numeric string throws NumberFormatException.
        this.endDateDuration = Long.parseLong(bookingAcuity.getDuration()) * DateUtils.MINUTE_IN_MILLIS;
        this.itemDetailPath = bookingAcuity.getItemDetailPath();
        this.itemType = bookingAcuity.getItemType();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBookingKey() { return bookingKey; }

    public void setBookingKey(String bookingKey) { this.bookingKey = bookingKey; }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getDbContext() { return dbContext; }

    public void setDbContext(String dbContext) { this.dbContext = dbContext; }

    public String getLocationKey() { return locationKey; }

    public void setLocationKey(String locationKey) { this.locationKey = locationKey; }

    public String getLocationName() { return locationName; }

    public void setLocationName(String locationName) { this.locationName = locationName; }

    /**
     * Returns a primitive long, so a null startDate (left by the no-arg constructor, or copied
     * from a source that had none) throws NullPointerException on unboxing.
     */
    public long getStartDate() { return startDate; }

    public void setStartDate(Long startDate) { this.startDate = startDate; }

    public Long getEndDateDuration() {
        return endDateDuration;
    }

    public void setEndDateDuration(Long endDateDuration) {
        this.endDateDuration = endDateDuration;
    }

    public String getItemDetailPath() { return itemDetailPath; }

    public void setItemDetailPath(String itemDetailPath) { this.itemDetailPath = itemDetailPath; }

    public String getItemType() { return itemType; }

    public void setItemType(String itemType) { this.itemType = itemType; }

}
