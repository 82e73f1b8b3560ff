/*
 * Holds a place as plain text fields with getters and setters. Step parcels it by hand as a
 * presence byte followed by these seven strings in declaration order, so a new field must go into
 * both Step.writeToParcel and Step.CREATOR at the same position.
 */
package com.galrodor.resortnavigator.model;

/**
 * A hunt step's place: a title, an address and optional coordinates kept as text.
 */
public class LocationSimple {

    private String title;
    private String address;
    private String city;
    private String state;
    private String zip;
    /**
     * Coordinates as text; empty when the place is found by address.
     */
    private String latitude;
    /**
     * Kept as text like the latitude, so nothing is parsed here and a non-numeric value passes
     * through unchanged.
     */
    private String longitude;

    /**
     * Leaves every field null; Step.CREATOR fills it through the setters.
     */
    public LocationSimple() { }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
