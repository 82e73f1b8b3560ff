package com.galrodor.resortnavigator.model;

import java.util.ArrayList;

/**
 * One slide of a header image slider: an image with a caption, optionally running an action when
 * tapped.
 */
public class HeaderImage {

    /**
     * Text shown over the image.
     */
    private String caption;
    /**
     * The image address.
     */
    private String imageURL;
    /**
     * Action run on a tap (see ResortNavigatorUtils.getActionIntent); none when empty.
     */
    private String action;
    /**
     * The key of the action's item.
     */
    private String actionKey;
    /**
     * A title to be used in analytics tracking.
     */
    private String analyticsTitle;
    /**
     * Extra parameters of the action.
     */
    private ArrayList<DetailButton.DetailActionParams> actionParams;

    public HeaderImage() { }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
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

    public String getAnalyticsTitle() {
        return analyticsTitle;
    }

    public void setAnalyticsTitle(String analyticsTitle) {
        this.analyticsTitle = analyticsTitle;
    }

    public ArrayList<DetailButton.DetailActionParams> getActionParams() {
        return actionParams;
    }

    public void setActionParams(ArrayList<DetailButton.DetailActionParams> actionParams) {
        this.actionParams = actionParams;
    }
}
