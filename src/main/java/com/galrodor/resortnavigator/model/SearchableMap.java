package com.galrodor.resortnavigator.model;

import java.util.List;

/**
 * A map image with named places that can be searched and highlighted
 * ("searchablemap-detail/<key>").
 */
public class SearchableMap {

    /**
     * The screen title.
     */
    private String title;
    /**
     * The places on the map.
     */
    private List<SearchLocations> locations;
    /**
     * Colour laid over the map while places are highlighted, as text Color.parseColor accepts
     * (e.g. "#80000000").
     */
    private String androidScrim;

    public SearchableMap() { }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<SearchLocations> getLocations() {
        return locations;
    }

    public void setLocations(List<SearchLocations> locations) {
        this.locations = locations;
    }

    public String getAndroidScrim() {
        return androidScrim;
    }

    public void setAndroidScrim(String androidScrim) {
        this.androidScrim = androidScrim;
    }
}
