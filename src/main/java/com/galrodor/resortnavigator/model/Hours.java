package com.galrodor.resortnavigator.model;

import java.util.List;

/**
 * One opening period of a day, e.g. open "9:00 AM" and close "5:00 PM". Hours maps key lists of
 * these by the short weekday name ("Mon" … "Sun").
 */
public class Hours {

    /**
     * Opening time as 12-hour text, e.g. "9:00 AM".
     */
    private String open;
    /**
     * Closing time as 12-hour text, e.g. "5:00 PM".
     */
    private String close;

    public Hours() { }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    /**
     * True when both lists hold the same periods in the same order. Two null lists (two closed
     * days) are equal; a null list never equals a non-null one.
     */
    public static boolean hoursListEqual(List<Hours> first, List<Hours> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            Hours a = first.get(i);
            Hours b = second.get(i);
            if (!equalText(a.open, b.open) || !equalText(a.close, b.close)) {
                return false;
            }
        }
        return true;
    }

    private static boolean equalText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
