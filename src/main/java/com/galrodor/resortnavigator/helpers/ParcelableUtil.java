package com.galrodor.resortnavigator.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns Parcelables into bytes and back, so they can ride in PendingIntent extras (alarms), where
 * the system process cannot unparcel the app's own classes.
 */
public class ParcelableUtil {

    /**
     * The bytes of the object's parcel form.
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Rebuilds an object from bytes made by marshall, with the class's Creator.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
