/*
 * Describes a navigation action (a target type, a key, a community key and extra parameters) that
 * can be built from an incoming Uri or from a Business, turned into a map, and passed between
 * Android components as a Parcelable. The Uri constructor splits query parameters into control
 * values it reads itself and free-form parameters it keeps as DetailActionParams. It takes action
 * and actionKey either from the query or from path segments. convertToMap leaves out null and
 * empty values, while writeToParcel and CREATOR must keep the same field order.
 */
package com.galrodor.resortnavigator.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Action implements Parcelable {

    /**
     * The title of the action.
     */
    private String title;
    /**
     * This is the type of action to be taken (e.g. business).
     */
    private String action;
    /**
     * The key of the specified action above.
     */
    private String actionKey;
    /**
     * This is the communityKey where the actionKey item resides.
     */
    private String actionCommunityKey;
    /**
     * A title to be used in analytics tracking.
     */
    private String analyticsTitle;
    /**
     * A list of detail parameters.
     */
    private ArrayList<DetailButton.DetailActionParams> actionParams = new ArrayList<>();
    /**
     * Whether the splash screen should be skipped.  Defaults to false.
     */
    private Boolean skipSplashScreen = false;
    /**
     * The startTop flag.  Defaults to false.
     */
    private Boolean startTop = false;

    @SuppressWarnings("unused")
    public Action() {}

    public Action(Uri uri, boolean pathEmbedded) {

        // These query names drive the action itself and are kept out of actionParams, while every
        // other query name becomes a parameter.
        Set<String> controlParameters = Set.of("communityKey", "startTop", "action", "actionKey", "skipSplashScreen");
        String action;
        String actionKey;
        Set<String> queryNames = uri.getQueryParameterNames();
        actionParams = new ArrayList<>();
        // getQueryParameter returns null for an absent name and Boolean.parseBoolean(null) is
        // false, so a missing startTop gives false and a missing communityKey stays null.
        setStartTop(Boolean.parseBoolean(uri.getQueryParameter("startTop")));
        setActionCommunityKey(uri.getQueryParameter("communityKey"));

        //Loop through the action params and add them to the list
        for (String queryName : queryNames) {
            if (!controlParameters.contains(queryName)) {
                // Each extra parameter keeps its name as text and its decoded value; for a name
                // repeated in the query, only the first value is kept.
                actionParams.add(new DetailButton.DetailActionParams(queryName, uri.getQueryParameter(queryName)));
            }
        }

        //If the variables are embedded in the path and not in the query parameters
        if (pathEmbedded) {
            String path = uri.getPath();
            // Splitting a path that starts with a slash puts an empty string first, so
            // /open/business/42 splits into "", "open", "business", "42" and gives action business
            // and actionKey 42; the segment at index 1 is not read.
            String[] pathParts = path == null ? new String[0] : path.split("/");
            //pathParts[0] = empty string
            //pathParts[2] = action
            //pathParts[3] = actionKey

            // A shorter path leaves the missing parts null.
            action = pathParts.length > 2 ? pathParts[2] : null;
            actionKey = pathParts.length > 3 ? pathParts[3] : null;

            // Path-style links never skip the splash screen, and only the query form can ask for
            // it with skipSplashScreen=true.
            setSkipSplashScreen(false);
        } else {
            action = uri.getQueryParameter("action");
            actionKey = uri.getQueryParameter("actionKey");

            setSkipSplashScreen(Boolean.parseBoolean(uri.getQueryParameter("skipSplashScreen")));
        }

        setAction(action);
        setActionKey(actionKey);
    }

    /**
     * Builds an action that opens the given business, carrying one parameter that holds only the
     * detail path.
     */
    public Action(Business business, String communityKey, String locationPostDetailPath) {
        setTitle(business.getTitle());
        setAction("business");
        setActionKey(business.getId());

        //Set action params here
        setActionCommunityKey(communityKey);
        DetailButton.DetailActionParams detailActionParams = new DetailButton.DetailActionParams();
        detailActionParams.setItemDetailPath(locationPostDetailPath);
        // actionParams already holds the list from its field initializer, and clearing it first
        // leaves exactly one parameter.
        actionParams.clear();
        actionParams.add(detailActionParams);
    }

    @SuppressWarnings("unlikely-arg-type")
    public Map<String, Object> convertToMap() {
        // Only non-null fields go into the map, so absent values are left out rather than stored
        // as null.
        Map<String, Object> map = new HashMap<>();

        if (title != null) map.put("title", title);
        if (action != null) map.put("action", action);
        if (actionKey != null) map.put("actionKey", actionKey);
        if (actionCommunityKey != null) map.put("actionCommunityKey", actionCommunityKey);
        if (analyticsTitle != null) map.put("analyticsTitle", analyticsTitle);
        if (skipSplashScreen != null) map.put("skipSplashScreen", skipSplashScreen);
        if (startTop != null) map.put("startTop", startTop);
        // Each parameter becomes a small map with itemDetailPath, one text-to-value entry, or
        // both; for example, text color with value red gives {color=red}. A parameter with neither
        // gives an empty map and is dropped, and the actionParams key is left out when no maps
        // remain.
        if (actionParams != null && !actionParams.isEmpty()) {
            List<Map<String, String>> actionParamList = new ArrayList<>();
            for (DetailButton.DetailActionParams actionParam : actionParams) {
                Map<String, String> params = new HashMap<>();
                if (actionParam.getItemDetailPath() != null) params.put("itemDetailPath", actionParam.getItemDetailPath());
                if (actionParam.getText() != null && actionParam.getValue() != null) {
                    params.put(actionParam.getText(), actionParam.getValue());
                }
                if (!params.isEmpty()) actionParamList.add(params);
            }
            if (!actionParamList.isEmpty()) map.put("actionParams", actionParamList);
        }

        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the layout CREATOR reads back, and the two must change together.
        dest.writeString(title);
        dest.writeString(action);
        dest.writeString(actionKey);
        dest.writeString(actionCommunityKey);
        dest.writeString(analyticsTitle);
        dest.writeTypedList(actionParams);
        // Both flags are unboxed here, so they must be non-null. The field defaults and the Uri
        // constructor set them, but the setters accept null.
        dest.writeByte((byte) (skipSplashScreen ? 1 : 0));
        dest.writeByte((byte) (startTop ? 1 : 0));
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            // Reads through the setters in the same order writeToParcel wrote the values, starting
            // from the no-arg constructor.
            Action the_action = new Action();
            the_action.setTitle(in.readString());
            the_action.setAction(in.readString());
            the_action.setActionKey(in.readString());
            the_action.setActionCommunityKey(in.readString());
            the_action.setAnalyticsTitle(in.readString());
            // A list that writeTypedList wrote as null is read back as null, which replaces the
            // default empty list.
            the_action.setActionParams(in.createTypedArrayList(DetailButton.DetailActionParams.CREATOR));
            the_action.setSkipSplashScreen(in.readByte() != 0);
            the_action.setStartTop(in.readByte() != 0);
            return the_action;
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getActionKey() { return actionKey; }
    public void setActionKey(String actionKey) { this.actionKey = actionKey; }
    public String getActionCommunityKey() { return actionCommunityKey; }
    public void setActionCommunityKey(String actionCommunityKey) { this.actionCommunityKey = actionCommunityKey; }
    public String getAnalyticsTitle() { return analyticsTitle; }
    public void setAnalyticsTitle(String analyticsTitle) { this.analyticsTitle = analyticsTitle; }
    public ArrayList<DetailButton.DetailActionParams> getActionParams() { return actionParams; }
    public void setActionParams(ArrayList<DetailButton.DetailActionParams> actionParams) { this.actionParams = actionParams; }
    public Boolean getSkipSplashScreen() { return skipSplashScreen; }
    public void setSkipSplashScreen(Boolean skipSplashScreen) { this.skipSplashScreen = skipSplashScreen; }
    public Boolean getStartTop() { return startTop; }

    public void setStartTop(Boolean startTop) {
        this.startTop = startTop;
    }
}
