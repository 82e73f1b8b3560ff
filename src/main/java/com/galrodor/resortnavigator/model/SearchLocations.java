package com.galrodor.resortnavigator.model;

/**
 * One place on a searchable map: its key, its title and the SVG outline drawn over the map.
 */
public class SearchLocations {

    private String key;
    private String title;
    /**
     * SVG markup of the outline; empty when the place has none.
     */
    private String svg;

    public SearchLocations() { }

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

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }
}
