package com.galrodor.resortnavigator.model;

import com.galrodor.resortnavigator.store.CheckoutActivity;

import java.util.List;

/**
 * A placed store order, stored under the user's and the community's "orders/<orderNumber>" and
 * queued for the e-mail receipt.
 */
public class StoreOrder {

    /**
     * The ordering user's id.
     */
    private String uid;
    /**
     * Amount charged, delivery fee included.
     */
    private double total;
    /**
     * When the order was placed, in epoch milliseconds.
     */
    private long createTime;
    /**
     * The ordered cart lines.
     */
    private List<CartItem> cartItems;
    /**
     * Payment method, as its database field name (e.g. "billToStripe"); none for a free order.
     */
    private String paymentType;
    /**
     * Site number and PIN for bill-to-site, or the passcode for e-transfer.
     */
    private String siteNumber;
    private String pin;
    /**
     * Whether the user asked for an e-mail receipt.
     */
    private boolean emailReceipt;
    private String additionalInfo;
    /**
     * The Stripe PaymentIntent id of a card payment.
     */
    private String paymentIntentId;
    /**
     * The order number (the order's database key).
     */
    private String orderNumber;
    /**
     * Order status once every item is done: 0 open, 1 cancelled, 2 completed.
     */
    private int completed;

    public StoreOrder() { }

    /**
     * An order with a site number and PIN (bill to site) or a passcode (e-transfer).
     */
    public StoreOrder(String uid, double total, long createTime, List<CartItem> cartItems,
                      CheckoutActivity.PaymentMethods paymentMethod, String siteNumber, String pin,
                      boolean emailReceipt, String additionalInfo) {
        this(uid, total, createTime, cartItems, paymentMethod, emailReceipt, additionalInfo);
        this.siteNumber = siteNumber;
        this.pin = pin;
    }

    public StoreOrder(String uid, double total, long createTime, List<CartItem> cartItems,
                      CheckoutActivity.PaymentMethods paymentMethod, boolean emailReceipt,
                      String additionalInfo) {
        this.uid = uid;
        this.total = total;
        this.createTime = createTime;
        this.cartItems = cartItems;
        this.paymentType = paymentMethod != null ? paymentMethod.getDbField() : null;
        this.emailReceipt = emailReceipt;
        this.additionalInfo = additionalInfo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<CartItem> getCartItems() {
        return cartItems;
    }

    public void setCartItems(List<CartItem> cartItems) {
        this.cartItems = cartItems;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(String siteNumber) {
        this.siteNumber = siteNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean getEmailReceipt() {
        return emailReceipt;
    }

    public void setEmailReceipt(boolean emailReceipt) {
        this.emailReceipt = emailReceipt;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }

    public void setPaymentIntentId(String paymentIntentId) {
        this.paymentIntentId = paymentIntentId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }
}
