package com.galrodor.resortnavigator.model;

/**
 * One social media link of a resort, shown as an icon in the drawer header.
 */
public class SocialMedia {

    /**
     * The site name, e.g. "Facebook"; its lower-case form picks the bundled icon.
     */
    private String site;
    /**
     * Image URL of the icon; when empty the bundled icon for the site is used.
     */
    private String drawable;
    /**
     * The page the icon opens.
     */
    private String url;

    public SocialMedia() { }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
