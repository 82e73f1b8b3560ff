package com.galrodor.resortnavigator.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrodor.resortnavigator.StringConstants;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Settings of the resort dollars purchase ("amc-dollars/config"), kept in preferences as JSON so
 * the purchase screen can start without waiting for the database.
 */
public class DollarsConfig {

    /**
     * Title of the purchase screen.
     */
    private String dollarsTitle;
    /**
     * Texts of the purchase form, e.g. "purchaseText" and "purchaseHint" for the amount field.
     */
    private Map<String, Object> dollarsForm;

    public DollarsConfig() { }

    /**
     * The cached config, or null when none is saved.
     */
    public static DollarsConfig getDollarsConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(StringConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(StringConstants.DOLLARS_CONFIG, null);
        return json == null ? null : new Gson().fromJson(json, DollarsConfig.class);
    }

    /**
     * Saves the config as the cached copy; null (no config in the database) clears the cache.
     */
    public static void saveDollarsConfig(Context context, DollarsConfig dollarsConfig) {
        SharedPreferences.Editor editor = context.getSharedPreferences(StringConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        if (dollarsConfig == null) {
            editor.remove(StringConstants.DOLLARS_CONFIG);
        } else {
            editor.putString(StringConstants.DOLLARS_CONFIG, new Gson().toJson(dollarsConfig));
        }
        editor.apply();
    }

    public String getDollarsTitle() {
        return dollarsTitle;
    }

    public void setDollarsTitle(String dollarsTitle) {
        this.dollarsTitle = dollarsTitle;
    }

    public Map<String, Object> getDollarsForm() {
        return dollarsForm;
    }

    public void setDollarsForm(Map<String, Object> dollarsForm) {
        this.dollarsForm = dollarsForm;
    }
}
