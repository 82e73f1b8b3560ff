package com.galrodor.resortnavigator.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.util.Arrays;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementPickerTime;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextPhone;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

/**
 * One store item in a user's cart ("user-written/<cLocationId>/cart/<uid>/<key>"), and later one
 * entry of a StoreOrder's cart items. Built from the store item's order form.
 */
public class CartItem {

    /**
     * The store item's key and title.
     */
    private String storeItemKey;
    private String storeItemTitle;
    /**
     * Number of units ordered.
     */
    private int quantity;
    /**
     * The chosen primary rate: its key, the label shown in the picker and its price.
     */
    private String primaryRateKey;
    private String primaryLabel;
    private double primaryRate;
    /**
     * The chosen rate of the first secondary selection, if the item has one.
     */
    private String secondaryRateKey;
    private String secondaryLabel;
    private double secondaryRate;
    /**
     * Price of the line: (primary + secondary rate) × quantity.
     */
    private double total;
    /**
     * The store item's delivery fee.
     */
    private double deliveryFee;
    /**
     * Requested delivery time in epoch milliseconds; 0 when none was asked for.
     */
    private long deliveryTime;
    /**
     * Requested information, when the store item asks for it.
     */
    private String name;
    private String email;
    private String phone;
    private String site;
    private String additionalInfo;
    /**
     * The form the store item requires, and the key of the filled-in entry once it is sent.
     */
    private String formKey;
    private String formEntryKey;
    /**
     * Whether staff confirmed the item.
     */
    private boolean confirmed;
    /**
     * Order status of the item: 0 open, 1 cancelled, 2 completed.
     */
    private int completed;

    public CartItem() { }

    /**
     * Builds the cart line from the filled-in order form. The rate keys are those of the primary
     * picker and of the first secondary picker (null when there is none), the labels the picker
     * texts. Values of tags marked to be saved are put into the editor as "STORE_VALUE_<TAG>"
     * (the site also stamps "STORE_VALUE_SITE_DATE"); the caller applies it. The delivery date
     * and time are read with dateTimePattern (date pattern, a space, time pattern) in the given
     * time zone.
     */
    public CartItem(FormBuilder form, StoreItem item, String primaryRateKey, String secondaryRateKey,
                    String primaryLabel, String secondaryLabel, SharedPreferences.Editor editor,
                    String dateTimePattern, String timeZoneId) {
        this.storeItemKey = item.getKey();
        this.storeItemTitle = item.getTitle();
        this.formKey = item.getFormKey();
        this.deliveryFee = item.getDeliveryFee();

        this.primaryRateKey = primaryRateKey;
        this.primaryLabel = primaryLabel;
        this.primaryRate = findRate(item.getRates(), primaryRateKey);
        this.secondaryRateKey = secondaryRateKey;
        this.secondaryLabel = secondaryLabel;
        // Only the first selection is offered as a secondary choice in the cart.
        if (secondaryRateKey != null && item.getSelections() != null && !item.getSelections().isEmpty()) {
            this.secondaryRate = findRate(item.getSelections().get(0).getRates(), secondaryRateKey);
        }

        String quantityValue = formValue(form, Tags.QUANTITY);
        this.quantity = TextUtils.isEmpty(quantityValue) ? 1 : Integer.parseInt(quantityValue);
        this.total = (primaryRate + secondaryRate) * quantity;

        this.name = formValue(form, Tags.NAME);
        this.email = formValue(form, Tags.EMAIL);
        this.phone = formValue(form, Tags.PHONE);
        this.site = formValue(form, Tags.SITE);
        this.additionalInfo = formValue(form, Tags.ADDITIONAL_INFO);

        String date = formValue(form, Tags.DELIVERY_DATE);
        if (!TextUtils.isEmpty(date)) {
            String time = formValue(form, Tags.DELIVERY_TIME);
            String pattern = dateTimePattern;
            String text = date + " " + time;
            if (TextUtils.isEmpty(time)) {
                // A date alone is read with the date part of the pattern: as many space-separated
                // pattern parts as the date text has (e.g. "MM/dd/yyyy" for "03/15/2024").
                String[] parts = dateTimePattern.split(" ");
                pattern = TextUtils.join(" ", Arrays.copyOf(parts, date.split(" ").length));
                text = date;
            }
            this.deliveryTime = DateTimeFormat.forPattern(pattern)
                    .withZone(DateTimeZone.forID(timeZoneId))
                    .parseMillis(text);
        }

        for (Tags tag : Tags.values()) {
            if (tag.getSaveValue() && form.getFormElement(tag.getTag()) != null) {
                editor.putString("STORE_VALUE_" + tag.name(), form.getFormElement(tag.getTag()).getValue());
                if (tag == Tags.SITE) {
                    editor.putLong("STORE_VALUE_SITE_DATE", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * The value of the tag's form element, or null when the form does not show it.
     */
    private static String formValue(FormBuilder form, Tags tag) {
        BaseFormElement element = form.getFormElement(tag.getTag());
        return element == null ? null : element.getValue();
    }

    /**
     * The price of the rate with the given key, or 0 when there is none.
     */
    private static double findRate(List<Rate> rates, String rateKey) {
        if (rates != null && rateKey != null) {
            for (Rate rate : rates) {
                if (rateKey.equals(rate.getRateKey()) && rate.getRate() != null) {
                    return rate.getRate();
                }
            }
        }
        return 0;
    }

    public String getStoreItemKey() {
        return storeItemKey;
    }

    public void setStoreItemKey(String storeItemKey) {
        this.storeItemKey = storeItemKey;
    }

    public String getStoreItemTitle() {
        return storeItemTitle;
    }

    public void setStoreItemTitle(String storeItemTitle) {
        this.storeItemTitle = storeItemTitle;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getPrimaryRateKey() {
        return primaryRateKey;
    }

    public void setPrimaryRateKey(String primaryRateKey) {
        this.primaryRateKey = primaryRateKey;
    }

    public String getPrimaryLabel() {
        return primaryLabel;
    }

    public void setPrimaryLabel(String primaryLabel) {
        this.primaryLabel = primaryLabel;
    }

    public double getPrimaryRate() {
        return primaryRate;
    }

    public void setPrimaryRate(double primaryRate) {
        this.primaryRate = primaryRate;
    }

    public String getSecondaryRateKey() {
        return secondaryRateKey;
    }

    public void setSecondaryRateKey(String secondaryRateKey) {
        this.secondaryRateKey = secondaryRateKey;
    }

    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    public void setSecondaryLabel(String secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }

    public double getSecondaryRate() {
        return secondaryRate;
    }

    public void setSecondaryRate(double secondaryRate) {
        this.secondaryRate = secondaryRate;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormEntryKey() {
        return formEntryKey;
    }

    public void setFormEntryKey(String formEntryKey) {
        this.formEntryKey = formEntryKey;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    /**
     * The fields of a store item's order form. dbField is the key in the store item's
     * requestedInfo that turns the field on (null: always shown), saveValue whether the entered
     * value is kept for the next order, and tag the form element's tag (below the submit tag 100
     * and the secondary pickers' 1000+).
     */
    public enum Tags {
        QUANTITY (null, false, 1),
        PRIMARY_OPTION (null, false, 2),
        NAME ("name", true, 3),
        EMAIL ("email", true, 4),
        PHONE ("phone", true, 5),
        SITE ("site", true, 6),
        DELIVERY_DATE ("deliveryDate", false, 7),
        DELIVERY_TIME ("deliveryTime", false, 8),
        ADDITIONAL_INFO ("additionalInfo", false, 9);

        private final String dbField;
        private final boolean saveValue;
        private final int tag;

        Tags(String dbField, boolean saveValue, int tag) {
            this.dbField = dbField;
            this.saveValue = saveValue;
            this.tag = tag;
        }

        public String getDbField() {
            return dbField;
        }

        public boolean getSaveValue() {
            return saveValue;
        }

        public int getTag() {
            return tag;
        }

        /**
         * A new form element for this field, tagged with getTag(); the caller may change its
         * title and value.
         */
        public BaseFormElement getFormElement() {
            switch (this) {
                case QUANTITY:
                    return FormElementTextNumber.createInstance().setTag(tag).setTitle("Quantity *").setHint("Enter Quantity").setRequired(true);
                case PRIMARY_OPTION:
                    return FormElementPickerSingle.createInstance().setTag(tag).setTitle("Option *").setHint("Select Option").setRequired(true);
                case NAME:
                    return FormElementTextSingleLine.createInstance().setTag(tag).setTitle("Name *").setHint("Enter Name").setRequired(true);
                case EMAIL:
                    return FormElementTextEmail.createInstance().setTag(tag).setTitle("Email *").setHint("Enter Email").setRequired(true);
                case PHONE:
                    return FormElementTextPhone.createInstance().setTag(tag).setTitle("Phone *").setHint("Enter Phone").setRequired(true);
                case SITE:
                    return FormElementTextSingleLine.createInstance().setTag(tag).setTitle("Site *").setHint("Enter Site").setRequired(true);
                case DELIVERY_DATE:
                    return FormElementPickerDate.createInstance().setTag(tag).setTitle("Delivery Date *").setHint("Select Date").setRequired(true);
                case DELIVERY_TIME:
                    return FormElementPickerTime.createInstance().setTag(tag).setTitle("Delivery Time *").setHint("Select Time").setRequired(true);
                default:
                    return FormElementTextMultiLine.createInstance().setTag(tag).setTitle("Additional Information").setHint("Enter Additional Information");
            }
        }
    }
}
