package com.galrodor.resortnavigator.model;

import java.util.List;
import java.util.Map;

/**
 * A plain list entry: title, plain or HTML description, image and optional opening hours. Shown by
 * SimpleActivity and the base of Hunt and Message, which read these fields directly.
 */
public class Simple {

    /**
     * The display title.
     */
    protected String title;
    /**
     * Plain-text description.
     */
    protected String description;
    /**
     * HTML description; shown instead of the plain one when set.
     */
    protected String htmlDescription;
    /**
     * True when the entry is always open, so no hours apply.
     */
    protected Boolean always = false;
    /**
     * Opening periods keyed by short weekday name ("Mon" … "Sun"); null when the entry has no
     * hours.
     */
    protected Map<String, List<Hours>> hours;
    /**
     * The database key of this entry.
     */
    protected String id;
    /**
     * Remote image URL.
     */
    protected String drawable;
    /**
     * Name of a bundled image.
     */
    protected String localDrawable;

    public Simple() { }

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

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
