package com.galrodor.resortnavigator.model;

/**
 * One office or emergency contact ("contactinfo-offices", "contactinfo-emergency").
 */
public class ContactInfo {

    /**
     * The contact's name.
     */
    private String title;
    /**
     * Details such as hours or location.
     */
    private String description;
    /**
     * The number the call button dials.
     */
    private String phone;

    public ContactInfo() { }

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
