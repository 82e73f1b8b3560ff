package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A delivery to the user's campsite that can be ordered (e.g. firewood): its delivery hours, lead
 * time, a labelled selection and package rates.
 */
public class CampsiteDelivery implements Parcelable {

    /**
     * The database key of this delivery.
     */
    private String key;
    private String title;
    /**
     * Delivery periods keyed by short weekday name ("Mon" … "Sun").
     */
    private Map<String, List<Hours>> hours;
    /**
     * Minutes between ordering and the earliest delivery.
     */
    private int minDeliveryTime;
    /**
     * Selection options keyed by the selection's label; only the first entry is offered.
     */
    private Map<String, List<Rate>> selections;
    /**
     * The packages to choose from.
     */
    private List<Rate> rates;

    public CampsiteDelivery() { }

    public static final Creator<CampsiteDelivery> CREATOR = new Creator<CampsiteDelivery>() {
        @Override
        public CampsiteDelivery createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            CampsiteDelivery delivery = new CampsiteDelivery();
            delivery.key = in.readString();
            delivery.title = in.readString();
            delivery.hours = Location.getHoursParcel(in);
            delivery.minDeliveryTime = in.readInt();
            // Selections travel as a count (-1 for none), then each label and its rates; a
            // LinkedHashMap keeps their order, so the first entry stays first.
            int count = in.readInt();
            if (count >= 0) {
                delivery.selections = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    delivery.selections.put(in.readString(), in.createTypedArrayList(Rate.CREATOR));
                }
            }
            delivery.rates = in.createTypedArrayList(Rate.CREATOR);
            return delivery;
        }

        @Override
        public CampsiteDelivery[] newArray(int size) {
            return new CampsiteDelivery[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        Location.writeHoursParcel(dest, hours);
        dest.writeInt(minDeliveryTime);
        if (selections == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(selections.size());
            for (Map.Entry<String, List<Rate>> selection : selections.entrySet()) {
                dest.writeString(selection.getKey());
                dest.writeTypedList(selection.getValue());
            }
        }
        dest.writeTypedList(rates);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, List<Hours>> getHours() {
        return hours;
    }

    public void setHours(Map<String, List<Hours>> hours) {
        this.hours = hours;
    }

    public int getMinDeliveryTime() {
        return minDeliveryTime;
    }

    public void setMinDeliveryTime(int minDeliveryTime) {
        this.minDeliveryTime = minDeliveryTime;
    }

    public Map<String, List<Rate>> getSelections() {
        return selections;
    }

    public void setSelections(Map<String, List<Rate>> selections) {
        this.selections = selections;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }
}
