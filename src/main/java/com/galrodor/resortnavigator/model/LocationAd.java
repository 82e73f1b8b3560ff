package com.galrodor.resortnavigator.model;

import java.util.ArrayList;

/**
 * A splash-screen ad from "splash-screen-data/splashScreens": an image shown at start, chosen at
 * random by weight, that can open a URL or run an action when tapped.
 */
public class LocationAd {

    /**
     * The ad's title, also used in analytics.
     */
    private String title;
    /**
     * Image URL.
     */
    private String drawable;
    /**
     * Background colour behind the image as "#RRGGBB" text; black when empty.
     */
    private String colorBackground;
    /**
     * Image scaling: 2 fit centre, 3 centre crop, anything else fit to the view.
     */
    private int scaleType;
    /**
     * Selection weight against the other ads; 0 or less is never shown.
     */
    private int percentage;
    /**
     * First and last time the ad runs, as epoch milliseconds; null (or an end of 0) leaves the
     * range open.
     */
    private Long startDate;
    private Long endDate;
    /**
     * Page opened on a tap.
     */
    private String url;
    /**
     * Action run on a tap when there is no URL (see ResortNavigatorUtils.getActionIntent).
     */
    private String action;
    /**
     * The key of the action's item.
     */
    private String actionKey;
    /**
     * The community the action's item belongs to.
     */
    private String actionCommunityKey;
    /**
     * Extra parameters of the action.
     */
    private ArrayList<DetailButton.DetailActionParams> actionParams;

    public LocationAd() { }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getActionCommunityKey() {
        return actionCommunityKey;
    }

    public void setActionCommunityKey(String actionCommunityKey) {
        this.actionCommunityKey = actionCommunityKey;
    }

    public ArrayList<DetailButton.DetailActionParams> getActionParams() {
        return actionParams;
    }

    public void setActionParams(ArrayList<DetailButton.DetailActionParams> actionParams) {
        this.actionParams = actionParams;
    }
}
