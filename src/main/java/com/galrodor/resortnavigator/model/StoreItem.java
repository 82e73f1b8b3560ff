/*
 * Holds one store offering read from the Firebase Realtime Database and passes it between Android
 * components as a Parcelable. Fields cover pricing, contact, delivery settings and inventory,
 * alongside location data declared in the Location superclass. The CREATOR rebuilds an item by
 * reading values in exactly the order writeToParcel writes them, so the two lists must change
 * together. outOfInventory and getAvailableInventory work out stock from manageInventory, itemType
 * and the ticket or inventory counts.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the Firebase mapper to ignore stored keys that have no matching property on this class.
 */
@IgnoreExtraProperties
public class StoreItem extends Location implements Parcelable {
    private List<Rate> rates;
    private String drawable;
    private String localDrawable;
    private String phone;
    private String key;
    private String formKey;
    private String website;
    private String rateDescription;
    private Boolean callOnly;
    /**
     * writeToParcel unboxes secondaryOptionEnabled, skipCart, displayHours and manageInventory
     * directly, so these need non-null values; the initializers supply them.
     */
    private Boolean secondaryOptionEnabled = false;
    private Boolean skipCart = false;
    private List<StoreItemSelection> selections;
    private double deliveryFee = 0.0;
    private String siteText;
    private String deliveryText;
    private int bufferTime;
    private int preDeliveryConfirmationMinutes;
    private String preDeliveryConfirmationPhone;
    private Boolean displayHours = true;
    /**
     * Keys map to flags; after a parcel round trip a null map comes back as an empty HashMap.
     */
    private Map<String, Boolean> requestedInfo;

    private String PMSItemId;
    private String waitlistForm;
    private String itemType;
    private String soldOutMessage;
    /**
     * Which of totalTickets, ticketsPurchased or currentInventory counts as stock depends on
     * itemType; see getAvailableInventory.
     */
    private int totalTickets;
    private int ticketsPurchased;
    private int currentInventory;
    private Boolean manageInventory = false;

    /**
     * Package-private; the CREATOR creates an empty instance with it and then fills every field.
     */
    StoreItem() {
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getRateDescription() {
        return rateDescription;
    }

    public void setRateDescription(String rateDescription) {
        this.rateDescription = rateDescription;
    }

    public Boolean getCallOnly() {
        return callOnly;
    }

    public void setCallOnly(Boolean callOnly) {
        this.callOnly = callOnly;
    }

    public Boolean getSecondaryOptionEnabled() {
        return secondaryOptionEnabled;
    }

    public void setSecondaryOptionEnabled(Boolean secondaryOptionEnabled) {
        this.secondaryOptionEnabled = secondaryOptionEnabled;
    }

    public Boolean getSkipCart() {
        return skipCart;
    }

    public void setSkipCart(Boolean skipCart) {
        this.skipCart = skipCart;
    }

    public List<StoreItemSelection> getSelections() {
        return selections;
    }

    public void setSelections(List<StoreItemSelection> selections) {
        this.selections = selections;
    }

    public String getSiteText() {
        return siteText;
    }

    public void setSiteText(String siteText) {
        this.siteText = siteText;
    }

    public String getDeliveryText() {
        return deliveryText;
    }

    public void setDeliveryText(String deliveryText) {
        this.deliveryText = deliveryText;
    }

    public Map<String, Boolean> getRequestedInfo() {
        return requestedInfo;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }

    public void setRequestedInfo(Map<String, Boolean> requestedInfo) {
        this.requestedInfo = requestedInfo;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public int getPreDeliveryConfirmationMinutes() {
        return preDeliveryConfirmationMinutes;
    }

    public void setPreDeliveryConfirmationMinutes(int preDeliveryConfirmationMinutes) {
        this.preDeliveryConfirmationMinutes = preDeliveryConfirmationMinutes;
    }

    public String getPreDeliveryConfirmationPhone() {
        return preDeliveryConfirmationPhone;
    }

    public void setPreDeliveryConfirmationPhone(String preDeliveryConfirmationPhone) {
        this.preDeliveryConfirmationPhone = preDeliveryConfirmationPhone;
    }

    public Boolean getDisplayHours() {
        return displayHours;
    }

    public void setDisplayHours(Boolean displayHours) {
        this.displayHours = displayHours;
    }

    public String getPMSItemId() { return PMSItemId;}

    public String getWaitlistForm() { return waitlistForm; }

    public void setWaitlistForm(String waitlistForm) { this.waitlistForm = waitlistForm;}

    public String getItemType() { return itemType;}

    public void setItemType(String itemType) { this.itemType = itemType; }

    public String getSoldOutMessage() { return soldOutMessage;}

    public void setSoldOutMessage(String soldOutMessage) { this.soldOutMessage = soldOutMessage; }

    public int getTotalTickets() { return totalTickets;}

    public void setTotalTickets(int totalTickets) { this.totalTickets = totalTickets;}

    public int getTicketsPurchased() { return ticketsPurchased;}

    public void setTicketsPurchased(int ticketsPurchased) { this.ticketsPurchased = ticketsPurchased; }

    public int getCurrentInventory() { return currentInventory;}

    /**
     * Sends the new value to StyleUtils.debugText before storing it.
     */
    public void setCurrentInventory(int currentInventory) {StyleUtils.debugText("currentInventory", currentInventory); this.currentInventory = currentInventory;}

    public Boolean getManageInventory() { return manageInventory;}

    public void setManageInventory(Boolean manageInventory) {this.manageInventory = manageInventory;}

    public void setPMSItemId(String PMSItemId) {
        this.PMSItemId = PMSItemId;
    }

    /**
     * Values are read in the same order writeToParcel writes them; adding a field means inserting
     * it at the same position in both, or every later read is shifted.
     */
    public static final Creator<StoreItem> CREATOR = new Creator<StoreItem>() {
        @Override
        public StoreItem createFromParcel(Parcel in) {
            StoreItem storeItem = new StoreItem();
            storeItem.setTitle(in.readString());
            storeItem.setDescription(in.readString());
            storeItem.setRates(in.createTypedArrayList(Rate.CREATOR));
            storeItem.setDrawable(in.readString());
            storeItem.setKey(in.readString());
            storeItem.setFormKey(in.readString());
            storeItem.setWebsite(in.readString());
            storeItem.setPhone(in.readString());
            storeItem.setRateDescription(in.readString());
            storeItem.setDeliveryFee(in.readDouble());
            // Each Boolean travels as one byte where nonzero means true, so a null callOnly is
            // restored as false.
            storeItem.setCallOnly(in.readByte() != 0);
            storeItem.setSecondaryOptionEnabled(in.readByte() != 0);
            storeItem.setSiteText(in.readString());
            storeItem.setDeliveryText(in.readString());
            storeItem.setBufferTime(in.readInt());
            storeItem.setPreDeliveryConfirmationMinutes(in.readInt());
            storeItem.setPreDeliveryConfirmationPhone(in.readString());
            storeItem.setSkipCart(in.readByte() != 0);
            storeItem.setAlways(in.readByte() != 0);
            storeItem.setDisplayHours(in.readByte() != 0);
            // Paired with setHoursParcel in writeToParcel; both sit after displayHours and before
            // selections and must stay in that slot.
            storeItem.hours = getHoursParcel(in);
            storeItem.setSelections(in.createTypedArrayList(StoreItemSelection.CREATOR));
            storeItem.setSearchableName(in.readString());
            storeItem.setResortLocationId(in.readString());
            storeItem.setAddress(in.readString());
            storeItem.setCity(in.readString());
            storeItem.setState(in.readString());
            storeItem.setZip(in.readString());
            storeItem.setLatitude(in.readDouble());
            // writeToParcel encodes a null coordinate as 0.0, so 0.0 is turned back into null
            // here; a real coordinate of exactly 0.0 is also restored as null.
            storeItem.setLatitude(storeItem.getLatitude() != 0.0 ? storeItem.getLatitude() : null);
            storeItem.setLongitude(in.readDouble());
            storeItem.setLongitude(storeItem.getLongitude() != 0.0 ? storeItem.getLongitude() : null);
            // The count comes first, then that many key/byte pairs; a count of 0 leaves an empty
            // map.
            int requestedInfoLength = in.readInt();
            storeItem.requestedInfo = new HashMap<>();
            for(int i = 0; i < requestedInfoLength; i++) {
                storeItem.requestedInfo.put(in.readString(), in.readByte() != 0);
            }
            storeItem.setPMSItemId(in.readString());
            storeItem.setWaitlistForm(in.readString());
            storeItem.setItemType(in.readString());
            storeItem.setSoldOutMessage(in.readString());
            // Assigned to the field directly, which skips the debug output that
            // setCurrentInventory produces.
            storeItem.currentInventory = in.readInt();
            storeItem.setTicketsPurchased(in.readInt());
            storeItem.setTotalTickets(in.readInt());
            storeItem.setManageInventory(in.readByte() != 0);

            return storeItem;
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(rates);
        dest.writeString(drawable);
        dest.writeString(key);
        dest.writeString(formKey);
        dest.writeString(website);
        dest.writeString(phone);
        dest.writeString(rateDescription);
        dest.writeDouble(deliveryFee);
        // callOnly has no default and may be unset
        dest.writeByte((byte) (callOnly != null && callOnly ? 1 : 0));
        dest.writeByte((byte) (secondaryOptionEnabled ? 1 : 0));
        dest.writeString(siteText);
        dest.writeString(deliveryText);
        dest.writeInt(bufferTime);
        dest.writeInt(preDeliveryConfirmationMinutes);
        dest.writeString(preDeliveryConfirmationPhone);
        dest.writeByte((byte) (skipCart ? 1 : 0));
        // always, like the hours written next, belongs to the superclass but is written here so
        // the CREATOR can restore it.
        dest.writeByte((byte) (always ? 1 : 0));
        dest.writeByte((byte) (displayHours ? 1 : 0));
        setHoursParcel(dest);
        dest.writeTypedList(selections);
        dest.writeString(searchableName);
        dest.writeString(resortLocationId);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // Null coordinates are written as 0.0 because writeDouble needs a primitive.
        dest.writeDouble(latitude != null ? latitude : 0.0);
        dest.writeDouble(longitude != null ? longitude : 0.0);
        // A null map and an empty map are both written as a count of 0, with no entries after it.
        if (requestedInfo != null && !requestedInfo.isEmpty()) {
            dest.writeInt(requestedInfo.size());
            for(Map.Entry<String, Boolean> entry : requestedInfo.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeByte((byte) (entry.getValue() ? 1 : 0));
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(PMSItemId);
        dest.writeString(waitlistForm);
        dest.writeString(itemType);
        dest.writeString(soldOutMessage);
        dest.writeInt(currentInventory);
        dest.writeInt(ticketsPurchased);
        dest.writeInt(totalTickets);
        dest.writeByte((byte) (manageInventory ? 1 : 0));
    }

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always false when manageInventory is false. When it is true, any count at or below zero
     * counts as sold out; for example, 50 tickets with 52 purchased gives -2 and returns true.
     */
    public boolean outOfInventory() {
        return manageInventory && (getAvailableInventory() <= 0);
    }

    /**
     * For a managed item with itemType exactly "Ticket", stock is totalTickets minus
     * ticketsPurchased (50 - 48 = 2). Any other itemType, including null, returns currentInventory
     * unchanged.
     */
    public int getAvailableInventory() {
        if(manageInventory) {
            if("Ticket".equals(itemType)) {
                return totalTickets - ticketsPurchased;
            } else {
                return currentInventory;
            }
        }
        // Unmanaged items report 0, so a 0 here means sold out only when manageInventory is true.
        return 0;
    }
}
