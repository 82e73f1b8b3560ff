/*
 * Holds one message, adding sender, recipient, scheduling, linking and display fields to those
 * inherited from Simple. It has a no-arg constructor and a getter/setter pair for each field, so
 * it fits bean-style mapping. Its drawable and localDrawable accessors override Simple's and read
 * or write the fields declared here. Its time fields are boxed Longs, so they can be null when
 * unset.
 */
package com.galrodor.resortnavigator.model;

import java.util.List;

public class Message extends Simple {
    private String creator;
    private String resortLocationId;
    private String userGroup;
    /**
     * endTime, deliveryTime, effectiveTime and createdTime are boxed and start as null. Code that
     * unboxes them into long must check for null first.
     */
    private Long endTime;
    private String category;
    private String url;
    private Long deliveryTime;
    private String drawable;
    private String localDrawable;
    /**
     * Of the boxed flags, displayQR, needsSentViaCF and toUserSeen start as false, while
     * sendNotification starts as true.
     */
    private Boolean displayQR = false;
    private Boolean sendNotification = true;
    private Boolean needsSentViaCF = false;
    /**
     * formKey, storeItemKey, menuItemKey and eventId start as null, and no code in this class uses
     * them apart from their accessors.
     */
    private String formKey;
    private String fileUrl;
    private String storeItemKey;
    private String menuItemKey;
    /**
     * toUser and fromUser are plain strings, and toUserSeen is tracked separately as a boxed flag.
     */
    private String toUser;
    private Boolean toUserSeen = false;
    private String fromUser;
    /**
     * detailButtons has no default, so getDetailButtons returns null until a list is set.
     */
    private List<DetailButton> detailButtons;
    private Long effectiveTime;
    private Long createdTime;
    private String eventId;
    private String location;
    /**
     * Leaves every field at its declared default: null for references, false for most flags, and
     * true for sendNotification.
     */
    public Message() {}

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getResortLocationId() {
        return resortLocationId;
    }

    public void setResortLocationId(String resortLocationId) {
        this.resortLocationId = resortLocationId;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(Long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    /**
     * Returns the drawable field declared in this class. setDrawable writes the same field.
     */
    @Override
    public String getDrawable() {
        return drawable;
    }

    @Override
    public String getLocalDrawable() {
        return localDrawable;
    }

    /**
     * Writes the localDrawable field declared in this class, which is the same field that
     * getLocalDrawable returns.
     */
    @Override
    public void setLocalDrawable(String localDrawable) {
        this.localDrawable = localDrawable;
    }

    @Override
    public void setDrawable(String value) {
        this.drawable = value;
    }

    public Boolean getDisplayQR() {
        return displayQR;
    }

    public void setDisplayQR(Boolean displayQR) {
        this.displayQR = displayQR;
    }

    public Boolean getSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(Boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public Boolean getNeedsSentViaCF() {
        return needsSentViaCF;
    }

    public void setNeedsSentViaCF(Boolean needsSentViaCF) {
        this.needsSentViaCF = needsSentViaCF;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getStoreItemKey() {
        return storeItemKey;
    }

    public void setStoreItemKey(String storeItemKey) {
        this.storeItemKey = storeItemKey;
    }

    public String getMenuItemKey() {
        return menuItemKey;
    }

    public void setMenuItemKey(String menuItemKey) {
        this.menuItemKey = menuItemKey;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Boolean getToUserSeen() {
        return toUserSeen;
    }

    public void setToUserSeen(Boolean toUserSeen) {
        this.toUserSeen = toUserSeen;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    /**
     * Stores the given list itself, so later changes to that list show up through
     * getDetailButtons.
     */
    public void setDetailButtons(List<DetailButton> detailButtons) {
        this.detailButtons = detailButtons;
    }

    public List<DetailButton> getDetailButtons() {
        return detailButtons;
    }

    public Long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(Long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
