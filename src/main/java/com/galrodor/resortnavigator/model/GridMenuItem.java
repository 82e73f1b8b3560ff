package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One tile of a grid menu ("main-menu" or another grid context). Its type (or id) names the screen
 * it opens; see ResortNavigatorUtils.getIntentForMenuItem.
 */
public class GridMenuItem implements Parcelable {

    /**
     * The item id; used to name the screen when there is no type.
     */
    private String id;
    /**
     * A key that finds this item across menus (e.g. a booking or hunt key).
     */
    private String uniqueId;
    /**
     * The tile label and screen title.
     */
    private String name;
    /**
     * The kind of screen, e.g. "website", "business-detail", "logout".
     */
    private String type;
    /**
     * The database context the opened screen reads.
     */
    private String dbContext;
    /**
     * Web address for "website" items.
     */
    private String url;
    /**
     * Whether a "website" item opens in the app's web view instead of the browser.
     */
    private Boolean useWebView = false;
    /**
     * An event opened directly by this item.
     */
    private String eventId;
    /**
     * User groups that may see the item; null or empty means everyone.
     */
    private List<String> auth;
    /**
     * Custom titles for the opened screen's tabs.
     */
    private ArrayList<Tab> tabs;
    /**
     * Passed on to the opened screen as the "switchTabs" extra.
     */
    private Boolean switchTabs;
    /**
     * Remote tile image URL.
     */
    private String drawable;
    /**
     * Name of a bundled tile image.
     */
    private String localDrawable;

    public GridMenuItem() { }

    public static final Creator<GridMenuItem> CREATOR = new Creator<GridMenuItem>() {
        @Override
        public GridMenuItem createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            GridMenuItem item = new GridMenuItem();
            item.id = in.readString();
            item.uniqueId = in.readString();
            item.name = in.readString();
            item.type = in.readString();
            item.dbContext = in.readString();
            item.url = in.readString();
            item.useWebView = (Boolean) in.readValue(Boolean.class.getClassLoader());
            item.eventId = in.readString();
            item.auth = in.createStringArrayList();
            item.tabs = in.createTypedArrayList(Tab.CREATOR);
            item.switchTabs = (Boolean) in.readValue(Boolean.class.getClassLoader());
            item.drawable = in.readString();
            item.localDrawable = in.readString();
            return item;
        }

        @Override
        public GridMenuItem[] newArray(int size) {
            return new GridMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uniqueId);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(dbContext);
        dest.writeString(url);
        dest.writeValue(useWebView);
        dest.writeString(eventId);
        dest.writeStringList(auth);
        dest.writeTypedList(tabs);
        dest.writeValue(switchTabs);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDbContext() {
        return dbContext;
    }

    public void setDbContext(String dbContext) {
        this.dbContext = dbContext;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getUseWebView() {
        return useWebView;
    }

    public void setUseWebView(Boolean useWebView) {
        this.useWebView = useWebView;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public List<String> getAuth() {
        return auth;
    }

    public void setAuth(List<String> auth) {
        this.auth = auth;
    }

    public ArrayList<Tab> getTabs() {
        return tabs;
    }

    public void setTabs(ArrayList<Tab> tabs) {
        this.tabs = tabs;
    }

    public Boolean getSwitchTabs() {
        return switchTabs;
    }

    public void setSwitchTabs(Boolean switchTabs) {
        this.switchTabs = switchTabs;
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
}
