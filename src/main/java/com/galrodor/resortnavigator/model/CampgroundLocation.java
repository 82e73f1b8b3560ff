/*
 * Holds one community record and carries it between Android components by writing every field to a
 * Parcel in a fixed order and reading the fields back in that same order through CREATOR. Strings
 * use writeString and readString. The boxed Boolean and Integer fields use writeValue and
 * readValue, so a null stays null. The two coordinates are plain doubles, and the social media
 * list is flattened to a count followed by the strings of its links. The getters and setters only
 * read and assign fields, with no checks or defaults beyond the field initializers.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A community (resort) record from "campground-locations/<id>": name, theme colours, address,
 * contact and selector settings. Cached in preferences as JSON ("currentLocationJson", Gson field
 * names) and passed between screens as the "currentLocationParcel" extra.
 */
public class CampgroundLocation implements Parcelable {

    /**
     * The database key; set by the caller after loading, since the key is not part of the record.
     */
    private String id;
    private String name;
    /**
     * Joda time zone id, e.g. "America/Chicago".
     */
    private String timeZone;
    /**
     * Theme colours as "#RRGGBB" text; primary, accent and background are required.
     */
    private String colorPrimary;
    private String colorAccent;
    private String colorBackground;
    /**
     * These two colours are outside the required set named above, and no default is given here, so
     * they stay null when a record leaves them out.
     */
    private String colorHighlightedText;
    private String colorIcon;
    /**
     * Name of the icon set used for this community.
     */
    private String iconSet;
    /**
     * Whether the drawer header shows the address and phone.
     */
    private Boolean displayAddress = false;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    /**
     * A null list and an empty list stay distinct across a parcel: writeToParcel marks null with a
     * count of -1 and an empty list with 0, and createFromParcel restores each as it was.
     */
    private List<SocialMedia> socialMedia;
    /**
     * Remote image URL.
     */
    private String drawable;
    /**
     * Name of a bundled image.
     */
    private String localDrawable;
    /**
     * Whether members may host events.
     */
    private Boolean allowMemberHosted = false;
    /**
     * Plain doubles, not boxed like the flags, so there is no null: a record without coordinates
     * holds 0.0 and travels as 0.0.
     */
    private double latitude;
    private double longitude;
    /**
     * Inactive communities are listed but cannot be opened.
     */
    private Boolean active = false;
    /**
     * A business-only community opens its detail page instead of a grid menu; may be null.
     */
    private Boolean businessOnly;
    /**
     * Sort position in the selector; null sorts last.
     */
    private Integer ordinal;
    /**
     * Whether the community appears in the selector.
     */
    private Boolean listed;
    /**
     * Local state only (not in the database): whether the user marked this community a favorite.
     */
    private Boolean favorite = false;

    /**
     * CREATOR builds every instance through this constructor, so the field initializers run first.
     * The parcel values then overwrite them, including a null for any boxed field that was written
     * as null.
     */
    public CampgroundLocation() { }

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so this
     * field must keep its name and type.
     */
    public static final Creator<CampgroundLocation> CREATOR = new Creator<CampgroundLocation>() {
        @Override
        public CampgroundLocation createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            CampgroundLocation location = new CampgroundLocation();
            location.id = in.readString();
            location.name = in.readString();
            location.timeZone = in.readString();
            location.colorPrimary = in.readString();
            location.colorAccent = in.readString();
            location.colorBackground = in.readString();
            location.colorHighlightedText = in.readString();
            location.colorIcon = in.readString();
            location.iconSet = in.readString();
            location.displayAddress = (Boolean) in.readValue(Boolean.class.getClassLoader());
            location.address = in.readString();
            location.city = in.readString();
            location.state = in.readString();
            location.zip = in.readString();
            location.phone = in.readString();
            // Social media links travel as a count (-1 for none) and three strings per link.
            int count = in.readInt();
            // A count of -1 skips the block and leaves socialMedia null, while 0 yields an empty
            // list. With two links, the parcel holds 2 followed by six strings: site, drawable and
            // url for the first link, then the same for the second.
            if (count >= 0) {
                location.socialMedia = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Only site, drawable and url cross the parcel, and each link is rebuilt with
                    // the no-argument constructor and these three setters.
                    SocialMedia media = new SocialMedia();
                    media.setSite(in.readString());
                    media.setDrawable(in.readString());
                    media.setUrl(in.readString());
                    location.socialMedia.add(media);
                }
            }
            location.drawable = in.readString();
            location.localDrawable = in.readString();
            location.allowMemberHosted = (Boolean) in.readValue(Boolean.class.getClassLoader());
            // Read with readDouble because writeToParcel uses writeDouble; reading this with
            // readValue instead would misalign every later field.
            location.latitude = in.readDouble();
            location.longitude = in.readDouble();
            location.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
            location.businessOnly = (Boolean) in.readValue(Boolean.class.getClassLoader());
            // readValue returns null for a value written as null, so an unset ordinal stays null
            // after the trip and still sorts last.
            location.ordinal = (Integer) in.readValue(Integer.class.getClassLoader());
            location.listed = (Boolean) in.readValue(Boolean.class.getClassLoader());
            location.favorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
            return location;
        }

        @Override
        public CampgroundLocation[] newArray(int size) {
            return new CampgroundLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 tells the Parcel framework that no file descriptors are among the written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or moved here must be added or moved the same way in createFromParcel.
        // The parcel holds no field names, so a shift would feed every later value into the wrong
        // field.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(timeZone);
        dest.writeString(colorPrimary);
        dest.writeString(colorAccent);
        dest.writeString(colorBackground);
        dest.writeString(colorHighlightedText);
        dest.writeString(colorIcon);
        dest.writeString(iconSet);
        // writeValue keeps nullable flags null across the round trip.
        dest.writeValue(displayAddress);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(phone);
        // Writing -1 for null keeps a missing list apart from an empty one, which writes a count
        // of 0.
        if (socialMedia == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(socialMedia.size());
            for (SocialMedia media : socialMedia) {
                dest.writeString(media.getSite());
                dest.writeString(media.getDrawable());
                dest.writeString(media.getUrl());
            }
        }
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        dest.writeValue(allowMemberHosted);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(active);
        dest.writeValue(businessOnly);
        dest.writeValue(ordinal);
        dest.writeValue(listed);
        // The local favorite mark is written last, so it survives passing the object between
        // screens.
        dest.writeValue(favorite);
    }

    /**
     * Capital "ID" as the callers spell it; the Gson field and database key are "id".
     */
    public String getID() {
        return id;
    }

    /**
     * The key is assigned here after loading; writeToParcel and CREATOR carry it through the id
     * field.
     */
    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getColorPrimary() {
        return colorPrimary;
    }

    public void setColorPrimary(String colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public String getColorAccent() {
        return colorAccent;
    }

    public void setColorAccent(String colorAccent) {
        this.colorAccent = colorAccent;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public String getColorHighlightedText() {
        return colorHighlightedText;
    }

    public void setColorHighlightedText(String colorHighlightedText) {
        this.colorHighlightedText = colorHighlightedText;
    }

    public String getColorIcon() {
        return colorIcon;
    }

    public void setColorIcon(String colorIcon) {
        this.colorIcon = colorIcon;
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String iconSet) {
        this.iconSet = iconSet;
    }

    public Boolean getDisplayAddress() {
        return displayAddress;
    }

    public void setDisplayAddress(Boolean displayAddress) {
        this.displayAddress = displayAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the stored list itself, so changes a caller makes through it also change this
     * object.
     */
    public List<SocialMedia> getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(List<SocialMedia> socialMedia) {
        this.socialMedia = socialMedia;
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

    public Boolean getAllowMemberHosted() {
        return allowMemberHosted;
    }

    public void setAllowMemberHosted(Boolean allowMemberHosted) {
        this.allowMemberHosted = allowMemberHosted;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Unlike active, this flag has no initializer, so a record that omits it returns null; listed
     * behaves the same way.
     */
    public Boolean getBusinessOnly() {
        return businessOnly;
    }

    public void setBusinessOnly(Boolean businessOnly) {
        this.businessOnly = businessOnly;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public Boolean getListed() {
        return listed;
    }

    public void setListed(Boolean listed) {
        this.listed = listed;
    }

    /**
     * Can still return null despite the false initializer, if null was set or arrived through a
     * parcel.
     */
    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }
}
