/*
 * Drives SplashActivity and GridMenuActivity through a small database template and checks what
 * lands under the signed-in user's record and in the preferences. The first test follows the
 * permission chain in order: notification prompt, then fine location, then background location.
 * The menu starts only after the last answer, and the geofence exists only once fine location is
 * granted. The other tests follow the topic map. Turning notifications down moves the topics to a
 * stash. A new start adds only topics the user has not seen. Favouriting a resort merges the stash
 * back in and adds the system topics.
 */
package com.galrodor.resortnavigator.utils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.SplashActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The permission prompts and the resort geofence (C1), and the topic subscriptions (C2): what the
 * app writes for the topics it subscribes and unsubscribes. FirebaseMessaging itself cannot reach
 * its service here, so the checks are on the database and the preferences.
 */
public class SubscriptionsTest extends AppTestCase {

    /**
     * APP_TYPE and UID are filled in by loadApp. The resort has three topics: general is on by
     * default, staff is off, and vip has no default but lists one user uid. system-data has one
     * topic, news, which is on by default.
     */
    private static final String DATABASE = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "APP_TYPE", "cLocationId": "resort-a", "requestLocation": true}},
              "campground-locations": {
                "resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago", "colorPrimary": "#1B5E20",
                  "colorAccent": "#E65100", "colorBackground": "#FFFFFF", "latitude": 45.6, "longitude": -89.4,
                  "active": true, "listed": true, "ordinal": 1}
              },
              "location-data": {
                "resort-a": {
                  "main-menu": {"open": {"name": "Activities", "type": "simple", "dbContext": "activities", "grid": true}},
                  "messages-config": {"topics": {"general": {"default": true}, "staff": {"default": false},
                    "vip": {"users": {"UID": true}}}}
                },
                "system-data": {"messages-config": {"topics": {"news": {"default": true}}}}
              }
            }}
            """;

    /**
     * TOPICS holds the live choices and STASH the choices set aside while notifications are off.
     * Both are relative to the path that user() gives.
     */
    private static final String TOPICS = "/campground-locations/resort-a/subscriptions/subscribedTopics";
    private static final String STASH = "/campground-locations/resort-a/subscriptions/removed-subscribedTopics";

    /**
     * Passing "none" as the uid puts a uid that is not the current user's in vip's list, so vip is
     * false for that user.
     */
    private void loadApp(String appType, String uid) {
        loadDatabase(DATABASE.replace("APP_TYPE", appType).replace("UID", uid));
    }

    /**
     * Reads the uid at call time, so it must be called after the session it should point at
     * exists.
     */
    private static String user() {
        return "resort-navigator/users/" + FirebaseAuth.getInstance().getUid();
    }

    private static void set(String path, Object value) {
        // Blocks until the write lands, so the next launch reads the new value.
        await(FirebaseDatabase.getInstance().getReference(path).setValue(value));
    }

    /** The broadcast SubscriptionGeofence gives the LocationManager for the resort, if one was made. */
    private PendingIntent geofence() {
        // The data URI is part of the intent match, so it is scheme "geofence", resort id and
        // fragment "currentGuest".
        Intent intent = new Intent(app, SubscriptionGeofenceReceiver.class)
                .setData(Uri.fromParts("geofence", "resort-a", "currentGuest"));
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so
        // null means no geofence was made.
        return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** The classes of the screens started so far (permission requests are started as screens too). */
    private List<String> startedScreens() {
        List<String> screens = new ArrayList<>();
        // Drains the started-intent queue, which also makes later calls start from an empty list.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            // Permission requests have no component, so their action string is recorded in its
            // place.
            screens.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return screens;
    }

    @Test
    public void enablingNotificationsAndLocationBuildsTheResortGeofence() {
        loadApp("single", "none");
        SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(3);

        // First the notification prompt.
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt's request code is 1108 for notifications. The answer is fed back by hand
        // through onRequestPermissionsResult.
        assertEquals(1108, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        splash.onRequestPermissionsResult(1108, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PERMISSION_GRANTED});
        idle();

        // Then the location prompt, since the app data asks for location.
        AlertDialog locationPrompt = (AlertDialog) latestDialog();
        assertNotSame(prompt, locationPrompt);
        locationPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The fine-location request uses code 1106. No geofence exists before its answer arrives.
        assertEquals(1106, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertNull(geofence());
        // The prompts hold the splash.
        assertFalse(startedScreens().contains(GridMenuActivity.class.getName()));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(1106, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PERMISSION_GRANTED});
        idle();
        // Granting fine location builds the geofence and records notificationPermissions as true.
        // It then chains the background-location request with code 1107.
        assertNotNull(geofence());
        assertEquals(true, valueAt(user() + "/notificationPermissions"));
        assertEquals(1107, shadowOf(splash).getLastRequestedPermission().requestCode);

        splash.onRequestPermissionsResult(1107, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PERMISSION_GRANTED});
        idle();
        // Only after the background answer does the splash go on to the menu.
        assertTrue(startedScreens().contains(GridMenuActivity.class.getName()));
    }

    @Test
    public void disablingNotificationsStashesTheTopicsAndIsNotAskedAgain() {
        loadApp("single", "none");
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(3);
        // The anonymous session subscribed the resort's default topics.
        assertEquals(Map.of("general", true, "staff", false, "vip", false), valueAt(user() + TOPICS));

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining moves the whole map unchanged: TOPICS is removed and STASH holds the same
        // three entries. The preference flag is set, so the prompt is not shown again.
        assertNull(valueAt(user() + TOPICS));
        assertEquals(Map.of("general", true, "staff", false, "vip", false), valueAt(user() + STASH));
        assertTrue(prefs().getBoolean("userCancelledPostNotificationsCheck", false));
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The next start goes straight through, and the stash keeps new topics from being added.
        set("resort-navigator/location-data/resort-a/messages-config/topics/events/default", true);
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(3);
        // The shown-dialog list keeps the first start's prompt, so a count of 1 means the second
        // start opened no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Stays null even though a new default-on topic, events, now exists.
        assertNull(valueAt(user() + TOPICS));
    }

    @Test
    public void startOfASignedInUserAddsTheTopicsItHasNotSeen() {
        // Signs in before loadApp, so the real uid is the one listed under vip.
        String uid = signInWithEmail("ann@example.org", "Ann");
        loadApp("single", uid);
        set(user() + TOPICS, Map.of("general", false));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(3);
        // A known topic keeps the user's choice; new ones take their default, or on for a listed user.
        assertEquals(Map.of("general", false, "staff", false, "vip", true), valueAt(user() + TOPICS));
    }

    @Test
    public void favouritingAResortRestoresStashedChoicesAndAddsSystemTopics() {
        String uid = signInWithEmail("ann@example.org", "Ann");
        // "multi" is the app type in which the menu's favourite snackbar runs
        // setCommunityFavorite.
        loadApp("multi", uid);
        set(user() + STASH, Map.of("general", false, "subscribeCurrent", true));
        // The app data as the splash keeps it.
        await(FirebaseUtils.getAppIdRef(app).get()).getValue(AppData.class).loadDefaults(app);
        selectResort("resort-a");

        // What the favourite snackbar of a resort's menu runs in a multi-resort app.
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        // Favouriting merges the stash into TOPICS. The user's general=false and the extra
        // subscribeCurrent stay, staff takes its default and vip is on for the listed user. The
        // stash is then removed, and news is written under system-data's own path.
        FirebaseUtils.setCommunityFavorite(menu, "resort-a", true, null);
        idle(2);

        assertEquals(true, valueAt(user() + "/campground-locations/resort-a/favorite"));
        assertNull(valueAt(user() + STASH));
        assertEquals(Map.of("general", false, "staff", false, "vip", true, "subscribeCurrent", true),
                valueAt(user() + TOPICS));
        assertEquals(Map.of("news", true),
                valueAt(user() + "/campground-locations/system-data/subscriptions/subscribedTopics"));
        assertEquals(Set.of("resort-a"), prefs().getStringSet("communityFavorites", null));

        // Unfavouriting is recorded in the preferences, not only in the set they handed out.
        List<String> changed = new ArrayList<>();
        // Records each key written through the preferences. The local variable keeps the listener
        // referenced for the rest of the test.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        prefs().registerOnSharedPreferenceChangeListener(listener);
        FirebaseUtils.setCommunityFavorite(menu, "resort-a", false, null);
        idle(2);
        assertTrue(changed.contains("communityFavorites"));
        // Unfavouriting leaves an empty set under communityFavorites, not a missing key.
        assertEquals(Set.of(), prefs().getStringSet("communityFavorites", null));
    }
}
