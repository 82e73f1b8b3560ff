/*
 * Describes how an icon is drawn: shape and background colours, style, icon set, SVG data, title,
 * and the custom and no-tint flags. It can be passed between Android components as a Parcelable.
 * The reader and the writer follow one shared field order.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IconData implements Parcelable {
    private String colorIconShape;
    private String colorIconBackground;
    private String iconStyle;
    private String iconSet;
    private String svg;
    private String title;
    /**
     * isCustom and noTint default to false, and an IconData read from a parcel gets them from the
     * two trailing bytes.
     */
    private boolean isCustom;
    private boolean noTint;

    public String getColorIconShape() {
        return colorIconShape;
    }

    public void setColorIconShape(String value) {
        this.colorIconShape = value;
    }

    public String getColorIconBackground() {
        return colorIconBackground;
    }

    public void setColorIconBackground(String colorIconBackground) {
        this.colorIconBackground = colorIconBackground;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String iconSet) {
        this.iconSet = iconSet;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getIsCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public boolean getNoTint() {
        return noTint;
    }

    public void setNoTint(boolean noTint) {
        this.noTint = noTint;
    }

    /**
     * The six string fields and then the isCustom and noTint flags travel through the parcel.
     */
    public static final Creator<IconData> CREATOR = new Creator<IconData>() {
        @Override
        public IconData createFromParcel(Parcel in) {
            // Starts from the implicit no-arg constructor and then assigns every field directly
            // from the parcel.
            IconData iconData = new IconData();
            iconData.colorIconShape = in.readString();
            iconData.colorIconBackground = in.readString();
            // iconSet is read before iconStyle, which is the reverse of their declaration order.
            // This order is kept because writeToParcel writes them the same way.
            iconData.iconSet = in.readString();
            iconData.iconStyle = in.readString();
            iconData.svg = in.readString();
            iconData.title = in.readString();
            // Any non-zero byte reads back as true, and 0 reads back as false.
            iconData.isCustom = in.readByte() != 0;
            iconData.noTint = in.readByte() != 0;
            return iconData;
        }

        @Override
        public IconData[] newArray(int size) {
            return new IconData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match createFromParcel: shape colour, background colour, set,
        // style, svg, title, custom flag, no-tint flag.
        parcel.writeString(colorIconShape);
        parcel.writeString(colorIconBackground);
        // The flags argument i is not used, so every field is written the same way whatever the
        // flags are.
        parcel.writeString(iconSet);
        parcel.writeString(iconStyle);
        parcel.writeString(svg);
        parcel.writeString(title);
        // Booleans become single bytes: true is 1 and false is 0.
        parcel.writeByte((byte) (isCustom ? 1 : 0));
        parcel.writeByte((byte) (noTint ? 1 : 0));
    }
}
