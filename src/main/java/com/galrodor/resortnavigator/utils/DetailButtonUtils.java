package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the buttons of detail screens and messages: one button per configured DetailButton, and
 * the call, map, website and link buttons the detail screens share.
 */
public class DetailButtonUtils {

    public static void addDetailButtons(List<DetailButton> buttons, LinearLayout layout, StyleUtils su, String screenTitle, AppCompatActivity activity) {
        addDetailButtons(buttons, layout, su, screenTitle, activity, 0, "");
    }

    /**
     * Adds one button per DetailButton; a tap opens its action through
     * ResortNavigatorUtils.startActivityForDetailButtonIntent with the date and detail path of the
     * screen. The screen title only names the screen in the debug log.
     */
    public static void addDetailButtons(List<DetailButton> buttons, LinearLayout layout, StyleUtils su, String screenTitle,
                                        AppCompatActivity activity, long dateTime, String detailPath) {
        for (DetailButton button : buttons) {
            su.createButton(button.getTitle(), activity.getString(R.string.external_link_svg), layout, activity)
                    .setOnClickListener(v -> {
                        StyleUtils.debugText("detail button on " + screenTitle, button.getTitle());
                        ResortNavigatorUtils.startActivityForDetailButtonIntent(button, activity, dateTime, detailPath, null);
                    });
        }
    }

    /**
     * Adds a call button when there is a phone number. ResortNavigatorUtils.manageCallButton hides
     * it again on a device that cannot call.
     */
    public static void createCallButton(StyleUtils su, Activity activity, String phone, String title, LinearLayout bar) {
        if (phone == null || phone.trim().isEmpty()) {
            return;
        }
        Button button = su.createButton(activity.getString(R.string.call), activity.getString(R.string.phone_svg), bar, activity);
        ResortNavigatorUtils.manageCallButton(phone, activity, button, title);
    }

    /**
     * Adds a button that searches Google Maps for the item: its coordinates, else its address,
     * else those of the resort location it belongs to. Nothing is added when none is known.
     */
    public static void createMapButton(StyleUtils su, Activity activity, Location item, Location resortLocation, LinearLayout bar) {
        String query = getMapQuery(item);
        if (query == null && resortLocation != null) {
            query = getMapQuery(resortLocation);
        }
        if (query == null) {
            return;
        }
        String url = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(query);
        Button button = su.createButton(activity.getString(R.string.map), activity.getString(R.string.map_svg), bar, activity);
        createLinkButton(activity, url, item.getTitle(), "map_click", button);
    }

    /**
     * "lat,long" when both are set and not 0, else the address parts joined, e.g. "1 Main St
     * Springfield IL 62701"; null when there is neither.
     */
    private static String getMapQuery(Location location) {
        if (location.getLatitude() != null && location.getLongitude() != null
                && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            return location.getLatitude() + "," + location.getLongitude();
        }
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{location.getAddress(), location.getCity(), location.getState(), location.getZip()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return parts.isEmpty() ? null : TextUtils.join(" ", parts);
    }

    /**
     * Adds a website button when there is a url.
     */
    public static void createWebsiteButton(StyleUtils su, Activity activity, String url, String title, LinearLayout bar) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Button button = su.createButton(activity.getString(R.string.website), activity.getString(R.string.link_svg), bar, activity);
        createLinkButton(activity, url, title, "website_click", button);
    }

    /**
     * Makes an existing button open the url in the browser and log the analytics event with the
     * title; without a url the button is hidden.
     */
    public static void createLinkButton(Activity activity, String url, String title, String analyticsEvent, TextView button) {
        if (TextUtils.isEmpty(url)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(v -> {
            FirebaseUtils.logViewItemEvent(analyticsEvent, title, activity);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
    }
}
