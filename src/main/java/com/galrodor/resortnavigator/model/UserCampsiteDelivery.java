/*
 * Plain data holder for one campsite delivery order: who ordered, which site to deliver to and
 * when, how many, which selection and package were chosen with their prices, and which
 * CampsiteDelivery it belongs to. It has only a no-argument constructor plus getters and setters,
 * so each field is set one at a time.
 */
package com.galrodor.resortnavigator.model;

/**
 * A user's campsite delivery order, pushed to "user-written/<cLocationId>/campsite-deliveries".
 */
public class UserCampsiteDelivery {

    /**
     * The ordering user's id.
     */
    private String uid;
    /**
     * The campsite to deliver to.
     */
    private String siteNumber;
    /**
     * A primitive int, so a quantity that was never set reads as 0, not null.
     */
    private int quantity;
    /**
     * Requested delivery time in epoch milliseconds.
     */
    private long deliveryTime;
    private String additionalComments;
    /**
     * The chosen selection option and its price.
     */
    private String selection;
    /**
     * A boxed Double, unlike quantity, so a missing price stays null; check for null before
     * unboxing it in arithmetic.
     */
    private Double selectionPrice;
    /**
     * The chosen package and its price.
     */
    private String packageLabel;
    /**
     * Also a boxed Double that may be null, for the same reason as selectionPrice.
     */
    private Double price;
    /**
     * Key of the CampsiteDelivery ordered.
     */
    private String campsiteDeliveryKey;

    /**
     * Leaves all strings and both prices null, and sets quantity and deliveryTime to 0.
     */
    public UserCampsiteDelivery() { }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(String siteNumber) {
        this.siteNumber = siteNumber;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getAdditionalComments() {
        return additionalComments;
    }

    public void setAdditionalComments(String additionalComments) {
        this.additionalComments = additionalComments;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public Double getSelectionPrice() {
        return selectionPrice;
    }

    public void setSelectionPrice(Double selectionPrice) {
        this.selectionPrice = selectionPrice;
    }

    public String getPackageLabel() {
        return packageLabel;
    }

    public void setPackageLabel(String packageLabel) {
        this.packageLabel = packageLabel;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getCampsiteDeliveryKey() {
        return campsiteDeliveryKey;
    }

    public void setCampsiteDeliveryKey(String campsiteDeliveryKey) {
        this.campsiteDeliveryKey = campsiteDeliveryKey;
    }
}
