/*
 * Holds app-wide configuration flags and strings and persists them as one Gson JSON string in the
 * "resort_navigator" shared preferences. readFromSharedPreferences parses the stored JSON. On
 * first run, when nothing is stored, it builds an instance from resource values through the
 * Context constructor, which writes itself back at once. loadDefaults then fills each field still
 * null from resources, or each of the two ad ints at 0 or below, with appType choosing the
 * defaults for the location feature flags, and saves the result again. The static getters each
 * reread and reparse the stored JSON, so they see the latest write but cache nothing.
 */
package com.galrodor.resortnavigator.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.gson.Gson;

/**
 * Most fields are boxed Boolean or String so that null can mean "not set": Gson leaves a field
 * null when its key is absent from the JSON, and loadDefaults treats null as the signal to apply a
 * default.
 */
public class AppData {

    /**
     * When non-empty, loadDefaults copies this into cLocationId, overriding both the stored value
     * and the resource value.
     */
    private String androidcLocationId;
    /**
     * Both constructors leave this false; Gson replaces it only when the stored JSON contains the
     * key.
     */
    private Boolean androidSimplify = false;
    /**
     * Gson reads and writes fields directly, so the JSON key is isSelectorEnabled even though the
     * accessors are named getSelectorEnabled/setSelectorEnabled. Every loadDefaults call
     * recomputes this value from appType, so a stored value lasts only until the next call.
     */
    private Boolean isSelectorEnabled;
    /**
     * Chooses the default set in loadDefaults. The values "esp", "multi" and "single" have their
     * own branches; any other value keeps the resource-based selector setting and the resource
     * flag defaults.
     */
    private String appType;
    private String cLocationId;
    private String locationSelectorClass;
    private String locationAdapterClass;
    private Boolean useMetric;
    private Boolean enableGridMenu;
    private Boolean displayBusinessDistance;
    private Boolean includeAlwaysReceiveGuestNotifications;
    private Boolean requestLocation;
    private Boolean allowLocationFavorite;
    private Boolean includeLocationMap;
    private Boolean includeLocationFilter;
    private Boolean enableMyAgenda;
    private Boolean hideESPTitle;
    private Boolean displaySelectorHeader;
    private String locationSort;
    /**
     * A plain int reads as 0 when its key is absent from the JSON, so loadDefaults treats 0 or
     * less as unset.
     */
    private int resortsBetweenAds;
    /**
     * Same rule as resortsBetweenAds: loadDefaults replaces a value of 0 or below with the
     * resource value.
     */
    private int adStartingPosition;

    /**
     * Neither constructor nor loadDefaults sets this, so it stays null unless a setter assigns it
     * or the stored JSON contains it.
     */
    private String headerURL;
    private String appDB;

    // ESP features
    private Boolean isESP;
    private Boolean allowAllFavorites;

    // adjust
    private String adjustAppToken;
    private String adjustToken;

    /**
     * Like headerURL and the two adjust tokens, these four colour strings are never filled from
     * resources and stay null unless set or read from stored JSON.
     */
    private String bgColorString;
    private String accentColorString;
    private String primaryColorString;
    private String textHighlightColorString;

    /**
     * Gson uses this constructor when parsing. Every reference field starts null except
     * androidSimplify, and both ints start at 0.
     */
    public AppData () { }

    /**
     * Builds a first-run instance directly from resources and persists it immediately, so the next
     * readFromSharedPreferences finds stored JSON instead of coming back here. androidcLocationId
     * is not read here, so cLocationId is the resource value. Integer.parseInt throws
     * NumberFormatException if either ad resource is not a whole number.
     */
    public AppData (Context context) {
        this.appType = context.getString(R.string.campground_selector_enable);
        this.isSelectorEnabled = Boolean.parseBoolean(context.getString(R.string.campground_selector_enable));
        this.cLocationId = context.getString(R.string.app_db_location);
        this.locationSelectorClass = context.getString(R.string.activity_location_selector);
        this.locationAdapterClass = context.getString(R.string.adapter_location_selector);
        this.useMetric = context.getResources().getBoolean(R.bool.use_metric);
        this.enableGridMenu = context.getResources().getBoolean(R.bool.enable_grid_menu);
        this.displayBusinessDistance = context.getResources().getBoolean(R.bool.display_business_distance);
        this.includeAlwaysReceiveGuestNotifications = context.getResources().getBoolean(R.bool.include_always_receive_guest_notifications);
        this.requestLocation = context.getResources().getBoolean(R.bool.request_location);
        this.allowLocationFavorite = context.getResources().getBoolean(R.bool.allow_location_favorite);
        this.includeLocationMap = context.getResources().getBoolean(R.bool.include_location_map);
        this.includeLocationFilter = context.getResources().getBoolean(R.bool.include_location_filter);
        this.enableMyAgenda = context.getResources().getBoolean(R.bool.enable_my_agenda);
        this.hideESPTitle = context.getResources().getBoolean(R.bool.hide_esp_title);
        this.displaySelectorHeader = context.getResources().getBoolean(R.bool.display_selector_header);
        this.locationSort = context.getResources().getString(R.string.location_sort);
        this.resortsBetweenAds = Integer.parseInt(context.getResources().getString(R.string.num_resorts_between_ads));
        this.adStartingPosition = Integer.parseInt(context.getResources().getString(R.string.ad_starting_position));
        this.appDB = context.getResources().getString(R.string.app_db);
        this.isESP = context.getResources().getBoolean(R.bool.is_esp);
        this.allowAllFavorites = context.getResources().getBoolean(R.bool.allow_all_favorite);
        this.writeToSharedPreferences(context);
    }

    // used to load defaults from strings if not already found in sharedPreferences
    public void loadDefaults (Context context) {
        // The selector default is read from activity_location_selector and the adapter default
        // from adapter_location_selector.
        String  defaultLocationSelectorClass = context.getString(R.string.activity_location_selector),
                defaultLocationAdapterClass = context.getString(R.string.adapter_location_selector);
        // These locals start as the resource values. The appType switch below may overwrite them
        // before the null checks copy them into the fields.
        Boolean defaultEnableGridMenu = context.getResources().getBoolean(R.bool.enable_grid_menu),
                defaultDisplayBusinessDistance = context.getResources().getBoolean(R.bool.display_business_distance),
                defaultIncludeAlwaysReceiveGuestNotifications = context.getResources().getBoolean(R.bool.include_always_receive_guest_notifications),
                defaultRequestLocation = context.getResources().getBoolean(R.bool.request_location),
                defaultAllowLocationFavorite = context.getResources().getBoolean(R.bool.allow_location_favorite),
                defaultIncludeLocationMap = context.getResources().getBoolean(R.bool.include_location_map),
                defaultIncludeLocationFilter = context.getResources().getBoolean(R.bool.include_location_filter),
                defaultEnableMyAgenda = context.getResources().getBoolean(R.bool.enable_my_agenda);

        // Must be filled before the switch, which throws NullPointerException on a null string.
        if (this.appType == null) {
            this.appType = context.getString(R.string.campground_selector_enable);
        }

        if (this.useMetric == null) {
            this.useMetric = context.getResources().getBoolean(R.bool.use_metric);
        }

        // Worked example: with a stored appType of "multi" and no enableGridMenu key in the JSON,
        // defaultEnableGridMenu becomes true and the null check below sets enableGridMenu to true.
        // A stored false would be kept.
        switch (this.appType) {
            case "esp":
                defaultLocationSelectorClass = context.getString(R.string.esp_activity_location_selector);
                // This assigns the field itself, not only the default, so an "esp" app ends with
                // the grid menu off whatever was stored, and the later null check for it does
                // nothing.
                this.enableGridMenu = false;
                defaultEnableGridMenu = false;
                defaultDisplayBusinessDistance = false;
                defaultIncludeAlwaysReceiveGuestNotifications = false;
                defaultRequestLocation = false;
                defaultAllowLocationFavorite = false;
                defaultIncludeLocationMap = false;
                defaultIncludeLocationFilter = false;
                defaultEnableMyAgenda = false;
                this.isSelectorEnabled = true;
                break;
            case "multi":
                // Only "esp" and "multi" change the selector class default. "single" and
                // unrecognised types keep the activity_location_selector value, and the adapter
                // default never depends on appType.
                defaultLocationSelectorClass = context.getString(R.string.default_activity_location_selector);
                defaultEnableGridMenu = true;
                defaultDisplayBusinessDistance = true;
                defaultIncludeAlwaysReceiveGuestNotifications = true;
                defaultRequestLocation = true;
                defaultAllowLocationFavorite = true;
                defaultIncludeLocationMap = true;
                defaultIncludeLocationFilter = true;
                defaultEnableMyAgenda = true;
                this.isSelectorEnabled = true;
                break;
            case "single":
                // "single" turns the selector off but otherwise uses the same flag defaults as
                // "multi".
                this.isSelectorEnabled = false;
                defaultEnableGridMenu = true;
                defaultDisplayBusinessDistance = true;
                defaultIncludeAlwaysReceiveGuestNotifications = true;
                defaultRequestLocation = true;
                defaultAllowLocationFavorite = true;
                defaultIncludeLocationMap = true;
                defaultIncludeLocationFilter = true;
                defaultEnableMyAgenda = true;
                break;
            default:
                // Any unrecognised type leaves every feature default at its resource value.
                this.isSelectorEnabled = Boolean.parseBoolean(context.getString(R.string.campground_selector_enable));
        }

        if (this.cLocationId == null) {
            this.cLocationId = context.getString(R.string.app_db_location);
        }

        // Runs after the null fill, so a non-empty androidcLocationId always wins. For example, a
        // stored cLocationId of "a" with androidcLocationId "b" gives "b", while a null
        // androidcLocationId keeps "a".
        this.cLocationId = !TextUtils.isEmpty(this.androidcLocationId) ? this.androidcLocationId : this.cLocationId;

        // Stored values are kept here; only missing ones take the type-dependent default computed
        // above.
        if (this.locationSelectorClass == null) {
            this.locationSelectorClass = defaultLocationSelectorClass;
        }

        if (this.locationAdapterClass == null) {
            this.locationAdapterClass = defaultLocationAdapterClass;
        }

        if (this.enableGridMenu == null) {
            this.enableGridMenu = defaultEnableGridMenu;
        }

        if (this.displayBusinessDistance == null) {
            this.displayBusinessDistance = defaultDisplayBusinessDistance;
        }

        if (this.includeAlwaysReceiveGuestNotifications == null) {
            this.includeAlwaysReceiveGuestNotifications = defaultIncludeAlwaysReceiveGuestNotifications;
        }

        if (this.requestLocation == null) {
            this.requestLocation = defaultRequestLocation;
        }

        if (this.allowLocationFavorite == null) {
            this.allowLocationFavorite = defaultAllowLocationFavorite;
        }

        if (this.includeLocationMap == null) {
            this.includeLocationMap = defaultIncludeLocationMap;
        }

        if (this.includeLocationFilter == null) {
            this.includeLocationFilter = defaultIncludeLocationFilter;
        }

        if (this.enableMyAgenda == null) {
            this.enableMyAgenda = defaultEnableMyAgenda;
        }

        // These three fields take their resource values directly, whatever the appType.
        if (this.hideESPTitle == null) {
            this.hideESPTitle = context.getResources().getBoolean(R.bool.hide_esp_title);
        }

        if (this.displaySelectorHeader == null) {
            this.displaySelectorHeader = context.getResources().getBoolean(R.bool.display_selector_header);
        }

        if (this.locationSort == null) {
            this.locationSort = context.getResources().getString(R.string.location_sort);
        }

        // Example: an absent JSON key gives 0, so the resource number is parsed and used, while a
        // stored 5 stays 5. A deliberately stored 0 is also replaced.
        if (this.resortsBetweenAds <= 0) {
            this.resortsBetweenAds = Integer.parseInt(context.getResources().getString(R.string.num_resorts_between_ads));
        }

        if (this.adStartingPosition <= 0) {
            this.adStartingPosition = Integer.parseInt(context.getResources().getString(R.string.ad_starting_position));
        }

        if (this.appDB == null) {
            this.appDB = context.getResources().getString(R.string.app_db);
        }

        if (this.isESP == null) {
            this.isESP = context.getResources().getBoolean(R.bool.is_esp);
        }

        if (this.allowAllFavorites == null) {
            this.allowAllFavorites = context.getResources().getBoolean(R.bool.allow_all_favorite);
        }

        // Saves the filled-in instance, so later reads through the static getters see the defaults
        // without running loadDefaults again.
        this.writeToSharedPreferences(context);
    }

    public String getAndroidcLocationId() {
        return androidcLocationId;
    }

    public void setAndroidcLocationId(String androidcLocationId) {
        this.androidcLocationId = androidcLocationId;
    }

    public Boolean getAndroidSimplify() {
        return androidSimplify;
    }

    public void setAndroidSimplify(Boolean androidSimplify) {
        this.androidSimplify = androidSimplify;
    }

    public Boolean getSelectorEnabled() {
        return isSelectorEnabled;
    }

    public void setSelectorEnabled(Boolean selectorEnabled) {
        isSelectorEnabled = selectorEnabled;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getcLocationId() {
        return cLocationId;
    }

    public void setcLocationId(String cLocationId) {
        this.cLocationId = cLocationId;
    }

    public String getLocationSelectorClass() {
        return locationSelectorClass;
    }

    public void setLocationSelectorClass(String locationSelectorClass) {
        this.locationSelectorClass = locationSelectorClass;
    }

    public String getLocationAdapterClass() {
        return locationAdapterClass;
    }

    public void setLocationAdapterClass(String locationAdapterClass) {
        this.locationAdapterClass = locationAdapterClass;
    }

    /**
     * Stores the object as JSON under APP_DATA_JSON in the "resort_navigator" preferences file
     * (MODE_PRIVATE). apply() writes asynchronously, so a read in the same instant still sees
     * the in-memory edit.
     */
    public void writeToSharedPreferences(Context context) {
        // Gson's default settings leave null fields out of the JSON, so unset values come back as
        // null on the next read and loadDefaults can still fill them.
        SharedPreferences.Editor editor = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();
        editor.putString("APP_DATA_JSON", new Gson().toJson(this));
        // The JSON is built a second time here only to pass it to the debug helper; the stored
        // string comes from the call above.
        StyleUtils.debugText("new Gson().toJson(this)", new Gson().toJson(this));
        editor.apply();
    }

    /**
     * Returns a new object on each call. Changes made to it are not persisted until
     * writeToSharedPreferences is called on it.
     */
    public static AppData readFromSharedPreferences (Context context) {
        String appDataJson = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("APP_DATA_JSON", null);
        StyleUtils.debugText("appDataJson", appDataJson);

        // With no stored string, the Context constructor both builds and stores the defaults.
        // Otherwise Gson parses the stored JSON without running loadDefaults, so fields missing
        // from it stay null, and malformed JSON makes Gson throw JsonSyntaxException.
        return appDataJson == null ?
                (new AppData(context)) :
                new Gson().fromJson(appDataJson, AppData.class);
    }

    /**
     * Each static helper does a full preference read and JSON parse per call; when nothing is
     * stored yet, that read also writes the resource defaults.
     */
    public static Boolean getSelectorEnabled(Context context) {
        return AppData.readFromSharedPreferences(context).getSelectorEnabled();
    }

    public static String getcLocationId(Context context) {
        return AppData.readFromSharedPreferences(context).getcLocationId();
    }

    public static String getLocationSelectorClass(Context context) {
        return AppData.readFromSharedPreferences(context).getLocationSelectorClass();
    }

    public static Boolean getIncludeAlwaysReceiveGuestNotifications(Context context) {
        return AppData.readFromSharedPreferences(context).getIncludeAlwaysReceiveGuestNotifications();
    }

    public Boolean getUseMetric() {
        return useMetric;
    }

    public void setUseMetric(Boolean useMetric) {
        this.useMetric = useMetric;
    }

    public Boolean getEnableGridMenu() {
        return enableGridMenu;
    }

    public void setEnableGridMenu(Boolean enableGridMenu) {
        this.enableGridMenu = enableGridMenu;
    }

    public Boolean getDisplayBusinessDistance() {
        return displayBusinessDistance;
    }

    public void setDisplayBusinessDistance(Boolean displayBusinessDistance) {
        this.displayBusinessDistance = displayBusinessDistance;
    }

    public Boolean getIncludeAlwaysReceiveGuestNotifications() {
        return includeAlwaysReceiveGuestNotifications;
    }

    public void setIncludeAlwaysReceiveGuestNotifications(Boolean includeAlwaysReceiveGuestNotifications) {
        this.includeAlwaysReceiveGuestNotifications = includeAlwaysReceiveGuestNotifications;
    }

    public Boolean getRequestLocation() {
        return requestLocation;
    }

    public void setRequestLocation(Boolean requestLocation) {
        this.requestLocation = requestLocation;
    }

    public Boolean getAllowLocationFavorite() {
        return allowLocationFavorite;
    }

    public void setAllowLocationFavorite(Boolean allowLocationFavorite) {
        this.allowLocationFavorite = allowLocationFavorite;
    }

    public Boolean getIncludeLocationMap() {
        return includeLocationMap;
    }

    public void setIncludeLocationMap(Boolean includeLocationMap) {
        this.includeLocationMap = includeLocationMap;
    }

    public Boolean getIncludeLocationFilter() {
        return includeLocationFilter;
    }

    public void setIncludeLocationFilter(Boolean includeLocationFilter) {
        this.includeLocationFilter = includeLocationFilter;
    }

    public Boolean getEnableMyAgenda() {
        return enableMyAgenda;
    }

    public void setEnableMyAgenda(Boolean enableMyAgenda) {
        this.enableMyAgenda = enableMyAgenda;
    }

    public Boolean getHideESPTitle() {
        return hideESPTitle;
    }

    public void setHideESPTitle(Boolean hideESPTitle) {
        this.hideESPTitle = hideESPTitle;
    }

    public Boolean getDisplaySelectorHeader() {
        return displaySelectorHeader;
    }

    public void setDisplaySelectorHeader(Boolean displaySelectorHeader) {
        this.displaySelectorHeader = displaySelectorHeader;
    }

    public String getHeaderURL() {
        return headerURL;
    }

    public void setHeaderURL(String headerURL) {
        this.headerURL = headerURL;
    }

    public String getAppDB() {
        return appDB;
    }

    public void setAppDB(String appDB) {
        this.appDB = appDB;
    }

    /**
     * The accessor names do not affect the JSON key, which Gson takes from the field name isESP.
     */
    public Boolean getIsESP() {
        return isESP;
    }

    public void setIsESP(Boolean ESP) {
        isESP = ESP;
    }

    public Boolean getAllowAllFavorites() {
        return allowAllFavorites;
    }

    public void setAllowAllFavorites(Boolean allowAllFavorites) {
        this.allowAllFavorites = allowAllFavorites;
    }

    public String getAdjustAppToken() {
        return adjustAppToken;
    }

    public void setAdjustAppToken(String adjustAppToken) {
        this.adjustAppToken = adjustAppToken;
    }

    public String getAdjustToken() {
        return adjustToken;
    }

    public void setAdjustToken(String adjustToken) {
        this.adjustToken = adjustToken;
    }

    public String getBgColorString() {
        return bgColorString;
    }

    public void setBgColorString(String bgColorString) {
        this.bgColorString = bgColorString;
    }

    public String getAccentColorString() {
        return accentColorString;
    }

    public void setAccentColorString(String accentColorString) {
        this.accentColorString = accentColorString;
    }

    public String getPrimaryColorString() {
        return primaryColorString;
    }

    public void setPrimaryColorString(String primaryColorString) {
        this.primaryColorString = primaryColorString;
    }

    public String getTextHighlightColorString() {
        return textHighlightColorString;
    }

    public void setTextHighlightColorString(String textHighlightColorString) {
        this.textHighlightColorString = textHighlightColorString;
    }

    public String getLocationSort() {
        return locationSort;
    }

    public void setLocationSort(String locationSort) {
        this.locationSort = locationSort;
    }

    public int getResortsBetweenAds() {
        return resortsBetweenAds;
    }

    /**
     * Setting 0 or a negative number does not stick: the next loadDefaults call replaces it with
     * the resource value.
     */
    public void setResortsBetweenAds(int resortsBetweenAds) {
        this.resortsBetweenAds = resortsBetweenAds;
    }

    public int getAdStartingPosition() {
        return adStartingPosition;
    }

    /**
     * Same rule as setResortsBetweenAds: a value of 0 or below is replaced on the next
     * loadDefaults call.
     */
    public void setAdStartingPosition(int adStartingPosition) {
        this.adStartingPosition = adStartingPosition;
    }
}
