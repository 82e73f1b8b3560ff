/*
 * Holds one booking from a property-management source. The JSON constructor reads the fields from
 * a Gson JsonObject and derives the check-in and check-out flags from their timestamps. Several
 * accessors return the same field under different names. For example, hasPets, getPets and isPets
 * all return pets. The stored flags are not recomputed when the timestamps change later.
 */
package com.galrodor.resortnavigator.model;

import com.google.gson.JsonObject;

public class PMSBooking {
    String id;
    long bookingDate;
    long arrival;
    long departure;
    /**
     * ETA is the only field the JSON constructor treats as optional. It stays 0 when the key is
     * absent.
     */
    long ETA;
    long checkedIn;
    long checkedOut;
    boolean hasCheckedIn;
    boolean hasCheckedOut;
    boolean pets;
    boolean cancelled;
    String accountID;
    String siteId;
    String siteName;
    boolean siteStatus;
    String categoryId;
    String categoryName;
    String bookingTotal;

    public PMSBooking() {}

    /**
     * Every key except ETA must be present. JsonObject.get returns null for a missing key, so the
     * chained getAs call throws NullPointerException.
     */
    public PMSBooking(JsonObject jsonObject) {
        this.id = jsonObject.get("id").getAsString();
        this.bookingDate = jsonObject.get("bookingDate").getAsLong();
        this.arrival = jsonObject.get("arrival").getAsLong();
        this.departure = jsonObject.get("departure").getAsLong();
        // The checkedIn and checkedOut elements are read here as longs; the flags below follow
        // from them.
        this.checkedIn = jsonObject.get("checkedIn").getAsLong();
        this.checkedOut = jsonObject.get("checkedOut").getAsLong();
        // Only a missing ETA key is skipped. A key that is present is converted with getAsLong
        // like the other timestamps.
        if(jsonObject.get("ETA") != null) {
            this.ETA = jsonObject.get("ETA").getAsLong();
        }
        // A booking has checked in or out once its timestamp read above is set.
        this.hasCheckedIn = this.checkedIn != 0;
        // For example, checkedIn 0 gives hasCheckedIn false, and any non-zero value gives true.
        this.hasCheckedOut = this.checkedOut != 0;
        this.pets = jsonObject.get("pets").getAsBoolean();
        this.cancelled = jsonObject.get("cancelled").getAsBoolean();
        this.accountID = jsonObject.get("accountID").getAsString();
        this.siteId = jsonObject.get("siteId").getAsString();
        this.siteName = jsonObject.get("siteName").getAsString();
        this.siteStatus = jsonObject.get("siteStatus").getAsBoolean();
        this.categoryId = jsonObject.get("categoryId").getAsString();
        this.categoryName = jsonObject.get("categoryName").getAsString();
        // bookingTotal is kept as text. Gson's getAsString also returns a JSON number as its text
        // form.
        this.bookingTotal = jsonObject.get("bookingTotal").getAsString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(long bookingDate) {
        this.bookingDate = bookingDate;
    }

    public long getArrival() {
        return arrival;
    }

    public void setArrival(long arrival) {
        this.arrival = arrival;
    }

    public long getDeparture() {
        return departure;
    }

    public void setDeparture(long departure) {
        this.departure = departure;
    }

    public long getETA() {
        return ETA;
    }

    public void setETA(long ETA) {
        this.ETA = ETA;
    }

    public long getCheckedIn() {
        return checkedIn;
    }

    /**
     * setCheckedIn changes only the timestamp. hasCheckedIn keeps its old value unless
     * setHasCheckedIn is also called.
     */
    public void setCheckedIn(long checkedIn) {
        this.checkedIn = checkedIn;
    }

    public long getCheckedOut() {
        return checkedOut;
    }

    public void setCheckedOut(long checkedOut) {
        this.checkedOut = checkedOut;
    }

    /**
     * Returns the stored flag, which is the same value that isHasCheckedIn returns.
     */
    public boolean hasCheckedIn() {
        return hasCheckedIn;
    }

    public void setHasCheckedIn(boolean hasCheckedIn) {
        this.hasCheckedIn = hasCheckedIn;
    }

    public boolean hasCheckedOut() {
        return hasCheckedOut;
    }

    /**
     * Sets the same field as setHasCheckedOut, so either call changes what hasCheckedOut() and
     * isHasCheckedOut return.
     */
    public void hasCheckedOut(boolean hasCheckedOut) {
        this.hasCheckedOut = hasCheckedOut;
    }

    public boolean hasPets() {
        return pets;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * isSiteClean, getSiteStatus and isSiteStatus all return siteStatus.
     */
    public boolean isSiteClean() {
        return siteStatus;
    }

    public boolean getPets() {
        return pets;
    }

    public void setPets(boolean pets) {
        this.pets = pets;
    }

    /**
     * getCancelled and isCancelled both return cancelled.
     */
    public boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean getSiteStatus() {
        return siteStatus;
    }

    public void setSiteStatus(boolean siteStatus) {
        this.siteStatus = siteStatus;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isHasCheckedIn() {
        return hasCheckedIn;
    }

    /**
     * Returns the same stored flag as hasCheckedOut(). setCheckedOut does not update this flag.
     */
    public boolean isHasCheckedOut() {
        return hasCheckedOut;
    }

    public void setHasCheckedOut(boolean hasCheckedOut) {
        this.hasCheckedOut = hasCheckedOut;
    }

    public boolean isPets() {
        return pets;
    }

    public boolean isSiteStatus() {
        return siteStatus;
    }

    public String getBookingTotal() {
        return bookingTotal;
    }

    public void setBookingTotal(String bookingTotal) {
        this.bookingTotal = bookingTotal;
    }
}
