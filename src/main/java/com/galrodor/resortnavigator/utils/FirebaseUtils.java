/*
 * Builds Firebase Realtime Database references for the app root, the selected campground, the
 * signed-in user and user-written areas, and logs "view_item" analytics events tagged with the
 * campground. It also keeps Firebase Cloud Messaging topic subscriptions in step with records
 * stored per user. The selected campground is read back from the Gson JSON under
 * "currentLocationJson", which loadSelectedCampgroundParams and setCommunityFavorite write, and
 * most methods parse it again to find the location ID. The database and two references are cached
 * in static fields, so the first calls fix them until updateLocationRef replaces the location
 * reference. Subscription work runs in asynchronous listeners: unsubscribing moves a user's topic
 * map to "removed-subscribedTopics", and a later subscribe restores the choices from there.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.events.EventAlarmReceiver;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.Action;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FirebaseUtils {
    private static final String TAG = "FirebaseUtils";
    /**
     * Created lazily by getDatabase with disk persistence turned on, and shared by every reference
     * this class builds.
     */
    private static FirebaseDatabase mDatabase;
    /**
     * Cached reference to the app root path named by the app_db string resource; only
     * getDatabaseRef assigns it, on its first call.
     */
    private static DatabaseReference mDataRef;
    /**
     * Cached reference to the selected campground's location-data node, or to the app root when no
     * campground is stored; rebuilt by updateLocationRef, which loadSelectedCampgroundParams calls
     * after a new selection.
     */
    private static DatabaseReference mLocationDataRef;

    /**
     * Parses the campground stored as Gson JSON under "currentLocationJson" in the
     * "resort_navigator" preferences and returns its ID, or null when nothing has been stored; the
     * JSON is parsed again on every call.
     */
    public static String getCampgroundLocationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String currentLocation = prefs.getString("currentLocationJson", null);
        if (currentLocation != null) {
            CampgroundLocation campgroundLocation = new Gson().fromJson(currentLocation, CampgroundLocation.class);
            return campgroundLocation.getID();
        }
        return null;
    }

    /**
     * Tags the event with the stored campground; when none is stored the ID is null and the
     * four-argument overload leaves the campground tag out.
     */
    public static void logViewItemEvent(String key, String value, Context context) {
        String locationID = getCampgroundLocationId(context);
        logViewItemEvent(key, value, context, locationID);
    }

    /**
     * Logs one trimmed key/value pair as "view_item", but logs nothing when value is null; the
     * "campground_location" parameter is added only for a non-null, non-empty ID. For example key
     * "favorite_event", value " Pool Party " and ID "abc " give {favorite_event: "Pool Party",
     * campground_location: "abc"}.
     */
    public static void logViewItemEvent(String key, String value, Context context, String locationID) {
        Bundle bundle = new Bundle();
        if (value != null) {
            bundle.putString(key, value.trim());
            if (locationID != null && !locationID.equals("")) {
                bundle.putString("campground_location", locationID.trim());
            }
            FirebaseAnalytics.getInstance(context).logEvent("view_item", bundle);
        }
    }
    /**
     * Passes a null ID, so the caller's bundle is logged without a campground tag.
     */
    public static void logViewItemEvent(Bundle bundle, Context context) {
        logViewItemEvent(bundle, context,  null);
    }

    /**
     * Puts the campground tag into the caller's own bundle, so that bundle is changed, and unlike
     * the string overloads it logs even when the bundle is empty.
     */
    public static void logViewItemEvent(Bundle bundle, Context context, String locationID) {
        if (locationID != null && !locationID.equals("")) {
            bundle.putString("campground_location", locationID.trim());
        }
        FirebaseAnalytics.getInstance(context).logEvent("view_item", bundle);

    }

    /**
     * Same as the four-argument overload with a null ID, so no campground tag is added even when
     * one is stored.
     */
    public static void logViewItemEventNoLocation(String key, String value, Context context) {
        logViewItemEvent(key, value, context, null);
    }

    /**
     * The Firebase library requires setPersistenceEnabled before any other use of the instance, so
     * it is called only right after getInstance in the creating branch, and later calls reuse the
     * configured instance.
     */
    public static FirebaseDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }
        return mDatabase;
    }

    /**
     * The context is read only on the first call; later calls return the cached reference whatever
     * context is passed.
     */
    public static DatabaseReference getDatabaseRef(Context context) {
        if (mDataRef == null) {
            mDataRef = getDatabase().getReference(context.getString(R.string.app_db));
        }
        return mDataRef;
    }

    /**
     * Builds the location reference on first use from the stored campground; later calls return
     * the cached one even after the stored campground changes, until updateLocationRef runs again.
     */
    public static DatabaseReference getDatabaseLocationRef(Context context) {
        if (mLocationDataRef == null) {
            updateLocationRef(context);
        }
        return mLocationDataRef;
    }

    /**
     * Builds a new "scanned-items" reference under the app root on each call, or returns null when
     * no campground is stored.
     */
    public static DatabaseReference getDatabaseScannedLocationRef(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String currentLocation = prefs.getString("currentLocationJson", null);
        if (currentLocation != null) {
            CampgroundLocation campgroundLocation = new Gson().fromJson(currentLocation, CampgroundLocation.class);
            String locationId = campgroundLocation.getID();
            DatabaseReference db = getDatabase().getReference(context.getString(R.string.app_db))
            .child("/scanned-items/");
            // Only for the Firebase project whose ID equals this literal are scanned items nested
            // under the location ID; for other projects all campgrounds share one scanned-items
            // node. The null check avoids calling equals on a missing project ID.
            if (FirebaseApp.getInstance().getOptions().getProjectId() != null && FirebaseApp.getInstance().getOptions().getProjectId().equals("resort-navigator")) {
                db = db.child(locationId);
            }
            return db;
        }
        return null;
    }

    /**
     * A null ID falls back to the stored campground; if none is stored either, locationID stays
     * null and string concatenation makes the text "null" the last path segment.
     */
    public static DatabaseReference getDatabaseLocationRefWithID(Context context, String locationID) {
        if (locationID == null) {
            locationID = getCampgroundLocationId(context);
        }
        // Not cached; for ID "abc" the path is <app_db>/location-data/abc.
        return getDatabase().getReference(context.getString(R.string.app_db) + "/location-data" + "/" +locationID);
    }

    /**
     * Rebinds the cached location reference: with a stored campground it points at that
     * campground's location-data node, otherwise at the app root.
     */
    public static void updateLocationRef(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String currentLocation = prefs.getString("currentLocationJson", null);
        if (currentLocation != null) {
            CampgroundLocation currentLocationObj = new Gson().fromJson(currentLocation,
                    CampgroundLocation.class);
            mLocationDataRef = getDatabaseLocationRefWithID(context,currentLocationObj.getID());
        } else {
            mLocationDataRef = getDatabase().getReference(context.getString(R.string.app_db));
        }
    }

    /**
     * Returns <app_db>/users/<uid> for the signed-in Firebase user, or null when nobody is signed
     * in, which subscribeToTopics and the other subscription methods check before going on.
     */
    public static DatabaseReference getUserRef(Context context) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            return getDatabase().getReference(context.getString(R.string.app_db)).child("users")
                    .child(uid);
        }
        return null;
    }

    /**
     * User data specifically for the selected location/community
     */
    public static DatabaseReference getUserLocationRef(Context context) {
        // Needs both a signed-in user and a stored campground; if either is missing the result is
        // null.
        String uid = FirebaseAuth.getInstance().getUid();
        String campgroundLocation = getCampgroundLocationId(context);
        if (uid != null && campgroundLocation != null) {
            return getDatabase().getReference(context.getString(R.string.app_db)).child("users")
                    .child(uid).child("campground-locations").child(campgroundLocation);
        }
        return null;
    }

    /**
     * Uses the stored campground, so the result is null when none is stored.
     */
    public static DatabaseReference getUserWrittenRef(Context context) {
        String campgroundLocation = getCampgroundLocationId(context);
        return getUserWrittenRef(context, campgroundLocation);
    }

    /**
     * Returns <app_db>/user-written/<location>; the uid is not part of the path but is still
     * required, so a signed-out caller or a null location gets null.
     */
    public static DatabaseReference getUserWrittenRef(Context context, @Nullable String campgroundLocation) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null && campgroundLocation != null) {
            return getDatabase().getReference(context.getString(R.string.app_db))
            .child("user-written").child(campgroundLocation);
        }
        return null;
    }

    /**
     * Derives the key from the package name. For example, "com.galrodor.foo.bar" becomes
     * "foobar".
     */
    public static DatabaseReference getAppIdRef(Context context) {
        // For example "com.galrodor.Resort.Nav" is lowercased to "com.galrodor.resort.nav", loses
        // the prefix to become "resort.nav", then loses its dots to become "resortnav".
        // Lowercasing first lets the prefix match whatever the case, and Locale.ROOT keeps the
        // result independent of the device language.
        String appId = context.getPackageName().toLowerCase(Locale.ROOT).replace("com.galrodor.", "")
        .replace(".", "");
        return getDatabaseRef(context).child("app-data").child(appId);
    }

    public static DatabaseReference getRewardsDBRef(Context context) {
        // The campground_based_rewards resource is parsed with Boolean.parseBoolean, so any text
        // other than "true" in any case counts as false and gives the app root instead of the
        // campground node.
        if (Boolean.parseBoolean(context.getString(R.string.campground_based_rewards))) {
            return getDatabaseLocationRef(context);
        }
        return getDatabase().getReference(context.getString(R.string.app_db));
    }

    /**
     * A null ID falls back to ResortNavigatorUtils.getLocationID; nothing happens when signed out
     * or when no ID can be found.
     */
    public static void subscribeToTopics(Context context, String communityID) {
        if (communityID == null) {
            communityID = ResortNavigatorUtils.getLocationID(context);
        }
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef == null) {
            return;
        }
        if (communityID != null) {
            // The user record comes from communityID, while the topic definitions come from
            // getDatabaseLocationRef, that is from the campground currently cached as selected.
            subscribeToTopics(userRef.child("campground-locations").child(communityID),
                FirebaseUtils.getDatabaseLocationRef(context), communityID, context);
        }
    }

    /**
     * Rebuilds the user's topic map for one community in two nested asynchronous reads: first the
     * user's saved choices, then the community's topics at messages-config/topics. A topic with a
     * saved choice keeps it; a new topic is turned on when its "default" flag is true or the
     * user's uid is listed under its "users" child. Each enabled topic is subscribed in Cloud
     * Messaging as communityID + topic key and the rebuilt map is written to subscribedTopics.
     * Read errors reach only the empty onCancelled handlers.
     */
    public static void subscribeToTopics(DatabaseReference userCommunityRef, DatabaseReference firebaseCommunityRef, String communityID, Context context) {

        // pull user subscriptions
        DatabaseReference subscriptionsRef = userCommunityRef.child("subscriptions");
        subscriptionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Saved choices are gathered from both the removed list left by
                // unsubscribeToTopics and the current list; the current list is read second, so on
                // a duplicate key its value wins.
                Map<String, Boolean> oldData = new HashMap<>();
                DataSnapshot oldTopics = snapshot.child("removed-subscribedTopics");
                if (oldTopics.hasChildren()) {
                    for (DataSnapshot oldTopic : oldTopics.getChildren()) {
                        // The value is cast straight to Boolean, so a stored choice that is not a
                        // boolean throws ClassCastException here.
                        oldData.put(oldTopic.getKey(), (Boolean)oldTopic.getValue());
                    }
                }
                oldTopics = snapshot.child("subscribedTopics");
                if (oldTopics.hasChildren()) {
                    for (DataSnapshot oldTopic : oldTopics.getChildren()) {
                        oldData.put(oldTopic.getKey(), (Boolean)oldTopic.getValue());
                    }
                }
                // clean out the old data so not duplicated
                subscriptionsRef.child("removed-subscribedTopics").removeValue();
                // Started inside the first callback, so oldData is complete before the topic list
                // arrives; the removed entries deleted just above are already copied into oldData,
                // and checkSubscriptionUpdates skips communities that still have that removed
                // child.
                firebaseCommunityRef.child("messages-config/topics").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Map<String, Boolean> newTopics = new HashMap<>();
                        for (DataSnapshot newTopic : snapshot.getChildren()) {
                            // Example: saved {events: false} with community topics events and
                            // news, both with default true, gives events false and not subscribed,
                            // and news true and subscribed as "<communityID>news".
                            if (!oldData.isEmpty() && oldData.containsKey(newTopic.getKey())) {
                                Boolean oldVal = oldData.get(newTopic.getKey());
                                // A saved false keeps the topic off in the map but does not call
                                // unsubscribe.
                                if (oldVal) {
                                    FirebaseMessaging.getInstance().subscribeToTopic(communityID + newTopic.getKey()); // prefix topic name with current communityID
                                }
                                newTopics.put(newTopic.getKey(), oldVal);
                            } else {
                                // A missing "default" counts as false.
                                Boolean defaultSetting = newTopic.child("default").getValue(Boolean.class);
                                if (defaultSetting == null) {
                                    defaultSetting = false;
                                }
                                String uid = FirebaseAuth.getInstance().getUid();
                                // && binds tighter than ||, so this reads default OR (signed in
                                // AND uid listed under "users").
                                if (defaultSetting || uid != null  && newTopic.child("users").hasChild(uid)) {
                                    FirebaseMessaging.getInstance().subscribeToTopic(communityID + newTopic.getKey()); // prefix topic name with current communityID
                                    newTopics.put(newTopic.getKey(), true);
                                } else {
                                    newTopics.put(newTopic.getKey(), false);
                                }
                            }
                        }
                        // The subscribeCurrent and subscribeInHouse flags are carried over only
                        // when there was saved data; any value that was not true becomes null, so
                        // the key is left out of the stored map.
                        if (!oldData.isEmpty()) {
                            newTopics.put("subscribeCurrent", Boolean.TRUE.equals(oldData.get("subscribeCurrent")) ? true : null);
                            newTopics.put("subscribeInHouse", Boolean.TRUE.equals(oldData.get("subscribeInHouse")) ? true : null);
                        }
                        // setValue replaces the whole subscribedTopics node, so saved keys that
                        // are no longer community topics, other than the two flags above, are
                        // dropped.
                        subscriptionsRef.child("subscribedTopics").setValue(newTopics);

                        // The geofence is built only after the topic map is written; context is
                        // cast to Activity, so a non-Activity context throws ClassCastException
                        // here.
                        SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
                        subscriptionGeofence.buildSubscriptionGeofence(communityID, (Activity)context);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Runs right after the reads are started, not after they finish. With the selector
        // enabled, each other community also runs the same routine for "system-data", and the
        // equals check stops the recursion after that one extra call.
        if (AppData.getSelectorEnabled(context) && !communityID.equals("system-data")) {
            // also subscribe to the system-wide topics
            DatabaseReference userRef = FirebaseUtils.getUserRef(context).child("campground-locations").child("system-data");
            DatabaseReference firebaseRef = FirebaseUtils.getDatabaseRef(context).child("location-data").child("system-data");
            subscribeToTopics(userRef, firebaseRef, "system-data", context);
        }

    }

    /**
     * Reverse of subscribeToTopics: an empty or null ID falls back to
     * ResortNavigatorUtils.getLocationID, the geofence is removed first, then the topics; nothing
     * happens when signed out or when no ID is found.
     */
    public static void unsubscribeToTopics(Context context, String communityID) {
        if (TextUtils.isEmpty(communityID)) {
            communityID = ResortNavigatorUtils.getLocationID(context);
        }
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef == null) {
            return;
        }
        if (!TextUtils.isEmpty(communityID)) {
            DatabaseReference userCommunityRef = userRef.child("campground-locations").child(communityID);
            SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
            subscriptionGeofence.removeSubscriptionGeofence(communityID, (Activity) context);
            unsubscribeToTopics(userCommunityRef, communityID, context);
        }
    }

    /**
     * Unsubscribes every topic saved for the community from Cloud Messaging and moves the saved
     * map from subscribedTopics to removed-subscribedTopics, so a later subscribeToTopics call can
     * restore the same choices. Unlike subscribing, it does not touch the "system-data" topics.
     */
    private static void unsubscribeToTopics(DatabaseReference communityRef, String communityID, Context context) {
        DatabaseReference subscriptionsRef = communityRef.child("subscriptions");

        // pull user subscriptions
        subscriptionsRef.child("subscribedTopics").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Map<String, Boolean> oldData = new HashMap<>();
                for (DataSnapshot oldTopic : snapshot.getChildren()) {
                    // Every saved key is unsubscribed, including keys saved as false.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(communityID + oldTopic.getKey()); // prefix topic name with current communityID
                    oldData.put(oldTopic.getKey(), (Boolean)oldTopic.getValue());
                }
                // clean out the old data so not duplicated
                subscriptionsRef.child("subscribedTopics").removeValue();
                // Written after the deletion so the user's choices survive under the removed key
                // until subscribeToTopics reads and deletes them.
                subscriptionsRef.child("removed-subscribedTopics").setValue(oldData);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Records one topic choice under the community's subscribedTopics using the raw key, and
     * applies it in Cloud Messaging to communityID + key with every character outside letters,
     * digits and -_~% dropped: community "abc" and key "pool party!" give topic "abcpoolparty".
     * With a null communityID nothing is recorded and the cleaned key alone is the topic. Nothing
     * happens when signed out.
     */
    public static void updateSubscription(Context context, String communityID, String key, Boolean status) {
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef == null) {
            return;
        }
        String topic = key;
        if (communityID != null) {
            topic = communityID + key;
        }
        // strip characters that are not allowed in topic names
        topic = topic.replaceAll("[^a-zA-Z0-9-_~%]+", "");
        if (communityID != null) {
            DatabaseReference userCommunityRef = userRef.child("campground-locations").child(communityID);
            userCommunityRef.child("subscriptions").child("subscribedTopics").child(key).setValue(status);
        }

        if (status) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    /**
     * Subscribes the user to community topics added since their map was saved. It acts only when
     * the community is a favorite, the selector is off, or the community is "system-data", and
     * only while no removed-subscribedTopics entry exists, that is while the user is not
     * unsubscribed from it.
     */
    public static void checkSubscriptionUpdates(Context context, String communityID) {
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef != null) {
            userRef.child("campground-locations").child(communityID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            Boolean isFavorite = snapshot.child("favorite").getValue(Boolean.class);
                            if (isFavorite == null) {
                                isFavorite = false;
                            }

                            if ((isFavorite || !AppData.getSelectorEnabled(context)|| communityID.equals("system-data"))
                                    && !snapshot.hasChild("subscriptions/removed-subscribedTopics")) {
                                // Captured once from the first read; the listener below compares
                                // against this snapshot on each later change, not against what
                                // updateSubscription writes afterwards.
                                DataSnapshot subscribedTopics = snapshot.child("subscriptions")
                                        .child("subscribedTopics");
                                DatabaseReference communityDataRef = FirebaseUtils.getDatabaseRef(context)
                                        .child("location-data").child(communityID);
                                // addValueEventListener stays registered and fires again on each
                                // change to the topic list, not just once.
                                communityDataRef.child("messages-config/topics").addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // subscribe to new topics user hasn't seen yet
                                        String uid = FirebaseAuth.getInstance().getUid();
                                        for (DataSnapshot topic : snapshot.getChildren()) {
                                            // A topic is handled when it is missing from the
                                            // captured map or lists this user under "users"; a
                                            // topic already in the map is otherwise left alone, so
                                            // an earlier off choice is kept.
                                            if ((topic.getKey() != null && !subscribedTopics.hasChild(topic.getKey()))
                                                    || (uid != null && topic.child("users").hasChild(uid))){
                                                Boolean defaultSetting = topic.child("default").getValue(Boolean.class);
                                                if (defaultSetting == null) {
                                                    defaultSetting = false;
                                                }

                                                // Same rule as subscribeToTopics: a true default or
                                                // the user's uid under "users" turns the topic on,
                                                // otherwise it is recorded as off.
                                                if (defaultSetting || uid != null  && topic.child("users").hasChild(uid)){
                                                    FirebaseUtils.updateSubscription(context, 
                                                    communityID, topic.getKey(),
                                                    true);
                                                } else {
                                                    FirebaseUtils.updateSubscription(context, 
                                                    communityID, topic.getKey(),
                                                    false);
                                                }
                                            }
                                            
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
            // Sits inside the userRef check, so the "system-data" check also runs only when signed
            // in; the equals guard keeps the recursion to one extra call.
            if (AppData.getSelectorEnabled(context) && !communityID.equals("system-data")) {
                // also check the system-wide topics
                checkSubscriptionUpdates(context, "system-data");
            }
        }
    }

    /**
     * Marks a campground as favorite or not in the cached currentLocationJson object, in the
     * communityFavorites preference set, and in the user record at
     * campground-locations/<id>/favorite and community-favorites/<id>. Favoriting subscribes to
     * that campground's topics, unfavoriting unsubscribes them, and both log an event tagged with
     * the campground. With no object passed, the stored current location gets the flag whatever
     * campgroundID names. Nothing happens when signed out.
     */
    public static void setCommunityFavorite(Context context, String campgroundID, Boolean favorite, CampgroundLocation campgroundLocationObj) {
        StyleUtils.debugText("favorite", favorite);
        StyleUtils.debugText("communityId", campgroundID);
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef != null) {
            SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // A copy of the stored set is changed and written back, so the preferences see the change.
            Set<String> communityFavorites = new HashSet<>(prefs.getStringSet("communityFavorites", new HashSet<String>()));
            DatabaseReference userCommunityRef = userRef.child("campground-locations").child(campgroundID);
            SharedPreferences.Editor editor = prefs.edit();
            if (campgroundLocationObj == null) {
                String currentLocation = prefs.getString("currentLocationJson", null);
                if (currentLocation != null) {
                    campgroundLocationObj = new Gson().fromJson(currentLocation, CampgroundLocation.class);
                }
            }
            campgroundLocationObj.setFavorite(favorite);
            // Overwrites the stored current location JSON with this object, so passing another
            // campground's object changes which location getCampgroundLocationId returns.
            editor.putString("currentLocationJson", new Gson().toJson(campgroundLocationObj));
            editor.apply();
            if (favorite) {
                communityFavorites.add(campgroundID);
                // Topic definitions come from location-data/<campgroundID> under the app root
                // rather than from the cached location reference, so the favorited campground's
                // own topics are used even when it is not the selected one.
                subscribeToTopics(userCommunityRef, FirebaseUtils.getDatabaseRef(context)
                        .child("location-data").child(campgroundID), campgroundID, context);
                FirebaseUtils.logViewItemEvent("favorite_location", campgroundID, context, campgroundID);
            } else {
                communityFavorites.remove(campgroundID);
                unsubscribeToTopics(userCommunityRef, campgroundID, context);
                FirebaseUtils.logViewItemEvent("unfavorite_location", campgroundID, context, campgroundID);
            }
            editor.putStringSet("communityFavorites", communityFavorites);
            editor.apply();
            // The same flag is stored twice on the user record: inside the campground node, where
            // checkSubscriptionUpdates reads it, and in a flat community-favorites map keyed by
            // campground ID.
            userCommunityRef.child("favorite").setValue(favorite);
            userRef.child("community-favorites").child(campgroundID)
                    .setValue(favorite);
        }
    }

    /**
     * Returns "events-" plus the event type, so type "pool" gives "events-pool", or an empty
     * string when the type is null.
     */
    public static String getEventDBContext(Event event) {
        String dbContext = "";
        if (event.getType() != null) {
            dbContext = "events-" + event.getType();
        }
        return dbContext;
    }

    /**
     * Writes a business favorite to three database places: the caller's dbRef, a shared entry at
     * user-written/detail-pages/favorites/<businessId>/<userSignedDataPath>, and the user's
     * favorites-list under the stored campground, where a favorite stores an Action map and an
     * unfavorite deletes it. It then sets the topic named by the business ID, logs an event and
     * shows a toast. getUserRef and getCampgroundLocationId are used without checks, so a
     * signed-in user and a stored campground are needed.
     */
    public static void updateDetailFavorites(String userSignedDataPath, DatabaseReference dbRef, Business business, Context context, Boolean favorite, String itemType) {
        
        DatabaseReference userDetailFavorites = FirebaseUtils.getUserRef(context).child("detail-pages")
                .child("favorites-list").child(FirebaseUtils.getCampgroundLocationId(context)).child(business.getId());

        DatabaseReference accumulatedFavoritesRef = FirebaseUtils.getDatabaseRef(context).child("user-written")
            .child("detail-pages").child("favorites").child(business.getId()).child(userSignedDataPath);

        dbRef.setValue(favorite);

        accumulatedFavoritesRef.setValue(favorite);


        if (favorite) {
            // The action holds the business, the stored campground ID and the caller's itemType;
            // its map form is what gets written below.
            Action action = new Action(business, getCampgroundLocationId(context), itemType);
            Map<String, Object> actionMap = action.convertToMap();
            StyleUtils.debugText("actionMap", actionMap);
            userDetailFavorites.setValue(actionMap);
        } else {
            userDetailFavorites.removeValue();
        }
        // A null communityID makes the cleaned business ID alone the topic and skips the
        // subscription record.
        FirebaseUtils.updateSubscription(context, null, business.getId(), favorite);
        FirebaseUtils.logViewItemEvent(favorite ? "favorite_detail" : "unfavorite_detail", business.getTitle(), context);
        // The chosen string resource is a format string filled with the business title.
        Toast.makeText(context, context.getString(favorite ? R.string.favorite_detail : R.string.unfavorite_detail, business.getTitle()), Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the event's favorite and startDate under favorites/events-<type>/<eventDBContext> in
     * the user's campground record, copies the flag into dbRef, refreshes the alarm with
     * EventAlarmReceiver.legacySetNotification, then adds or removes the agenda entry and logs.
     * Nothing happens without a signed-in user and a stored campground.
     */
    public static void updateFavorites(DatabaseReference dbRef, Event event, Context context, String constructedID, String eventDBContext) {
        DatabaseReference userLocationRef = FirebaseUtils.getUserLocationRef(context);
        if (userLocationRef != null) {
            // Built before the branch because adding and removing both derive the agenda key from
            // its type and key.
            AgendaItem agendaItem = new AgendaItem(event, eventDBContext, constructedID);
            DatabaseReference eventRef = userLocationRef.child("favorites")
                    .child(FirebaseUtils.getEventDBContext(event)).child(eventDBContext);
            eventRef.child("favorite").setValue(event.getFavorite());
            eventRef.child("startDate").setValue(event.getStartDate());
            dbRef.setValue(event.getFavorite());
            EventAlarmReceiver.legacySetNotification(event, context, constructedID);
            if (event.getFavorite()) {
                addAgendaItem(userLocationRef, agendaItem);
                FirebaseUtils.logViewItemEvent("favorite_event", event.getTitle(), context);
            } else {
                removeAgendaItem(userLocationRef, agendaItem);
                FirebaseUtils.logViewItemEvent("unfavorite_event", event.getTitle(), context);
            }
        }
    }

    /**
     * Applies one favorite value to each event of the list; an empty list does nothing.
     * alternateNotifyField is used here as the favorite value set on each event, each event is
     * written to user-written/amc-events-favorites/<eventId>/<userWrittenDBKey>, and setFavorites
     * then receives false for its own alternateNotifyField.
     */
    public static void updateFavoritesReccurrence(List<AMCEvent> events, Context context, String eventDBContext, String constructedID, int notificationTime, boolean alternateNotifyField, String userWrittenDBKey) {
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        DatabaseReference userLocationRef = FirebaseUtils.getUserLocationRef(context);
        if (userRef != null && userLocationRef != null) {
            for (AMCEvent event : events) {
                event.setFavorite(alternateNotifyField);
                DatabaseReference userWrittenRef = FirebaseUtils.getDatabaseRef(context).child("user-written")
                        .child("amc-events-favorites").child(event.getId()).child(userWrittenDBKey);
                setFavorites(userWrittenRef, event, context, eventDBContext, constructedID, notificationTime, userRef, userLocationRef, false);
            }
        }
    }

    /**
     * Single-event path: passes true as setFavorites' alternateNotifyField, where the list path
     * passes false; needs a signed-in user and a stored campground.
     */
    public static void updateFavorites(DatabaseReference userAccumulatedRef, AMCEvent event, Context context, String eventDBContext, String constructedID, int notificationTime) {
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        DatabaseReference userLocationRef = FirebaseUtils.getUserLocationRef(context);
        if (userRef != null && userLocationRef != null) {
            setFavorites(userAccumulatedRef, event, context, eventDBContext, constructedID, notificationTime, userRef, userLocationRef, true);
        }
    }

    /**
     * Shared by both AMC event paths: writes the event's favorite flag to dbRef, hands scheduling
     * to EventAlarmReceiver.setNotification with the notification time and alternateNotifyField,
     * then adds or removes the agenda entry and logs. The caller must set the event's favorite
     * flag first, since every step reads it.
     */
    public static void setFavorites(DatabaseReference dbRef, AMCEvent event, Context context, String eventDBContext, String constructedID, int notificationTime, DatabaseReference userRef, DatabaseReference userLocationRef, boolean alternateNotifyField) {
        AgendaItem agendaItem = new AgendaItem(event, eventDBContext, constructedID);

        dbRef.setValue(event.getFavorite());
        EventAlarmReceiver.setNotification(event, context, eventDBContext, notificationTime, constructedID, userRef, alternateNotifyField);
        if (event.getFavorite()) {
            addAgendaItem(userLocationRef, agendaItem);
            FirebaseUtils.logViewItemEvent("favorite_event", event.getTitle(), context);
        } else {
            removeAgendaItem(userLocationRef, agendaItem);
            FirebaseUtils.logViewItemEvent("unfavorite_event", event.getTitle(), context);
        }
    }

    public static void addAgendaItem(DatabaseReference userLocationRef, AgendaItem agendaItem) {
        // Agenda keys are type-key, so type "events-pool" and key "42" give "events-pool-42";
        // removeAgendaItem builds the same key, so the two must stay in step.
        String agendaKey = agendaItem.getType() + "-" + agendaItem.getKey();
        userLocationRef.child("agenda").child(agendaKey).setValue(agendaItem);
    }

    private static void removeAgendaItem(DatabaseReference userLocationRef, AgendaItem agendaItem) {
        String agendaKey = agendaItem.getType() + "-" + agendaItem.getKey();
        removeAgendaItem(userLocationRef, agendaKey);
    }

    /**
     * Deletes by a ready-made key, for callers that hold the key without an AgendaItem.
     */
    public static void removeAgendaItem(DatabaseReference userLocationRef, String agendaKey) {
        userLocationRef.child("agenda").child(agendaKey).removeValue();
    }

    /**
     * Stores a newly selected campground: its JSON, its ID when non-empty, time zone, theme colors
     * both parsed to ints and as raw strings, optional highlight and icon colors, and the icon
     * set, then points the cached location reference at it. Color.parseColor throws
     * IllegalArgumentException on text it cannot parse; only the highlight color catches it, so a
     * bad accent, background, primary or icon color stops the method before apply and nothing is
     * saved.
     */
    public static void loadSelectedCampgroundParams(CampgroundLocation locationObj, Context context) {
            SharedPreferences preferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("currentLocationJson", new Gson().toJson(locationObj));
            // An empty ID keeps any earlier currentLocationID, while currentLocationJson is
            // replaced in every case.
            if (!TextUtils.isEmpty(locationObj.getID())) {
                editor.putString("currentLocationID", locationObj.getID());
            }
            editor.putString("campgroundTimeZone", locationObj.getTimeZone());
            editor.putInt("colorAccent", Color.parseColor(locationObj.getColorAccent()));
            editor.putInt("colorBackground", Color.parseColor(locationObj.getColorBackground()));
            editor.putInt("colorPrimary", Color.parseColor(locationObj.getColorPrimary()));
            editor.putString("colorAccentRaw", locationObj.getColorAccent());
            editor.putString("colorBackgroundRaw", locationObj.getColorBackground());
            editor.putString("colorPrimaryRaw", locationObj.getColorPrimary());
            if (!TextUtils.isEmpty(locationObj.getColorHighlightedText())) {
                // A malformed highlight color is skipped with a stack trace and the remaining
                // values are still saved.
                try {
                    editor.putInt("colorHighlightedText", Color.parseColor(locationObj.getColorHighlightedText()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(locationObj.getColorIcon())) {
                editor.putInt("colorIcon", Color.parseColor(locationObj.getColorIcon()));
            }
            editor.putString("iconSet", locationObj.getIconSet());
            editor.apply();
            // Must come after apply: updateLocationRef reads currentLocationJson back from the
            // preferences, and apply updates the in-memory values at once, so it sees the new
            // campground.
            updateLocationRef(context);
    }

    /**
     * Keeps the useEmailLink preference in step with feature-availability/useEmailLink through a
     * persistent listener, so the caller's editor is used again on each server change. A missing
     * value or a cancelled read stores false.
     */
    public static void updateEmailLink(Context context, SharedPreferences.Editor editor) {
        FirebaseUtils.getDatabaseRef(context)
            .child("feature-availability").child("useEmailLink")
            .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean showEmailLink = snapshot.getValue() != null && (Boolean) snapshot.getValue();
                editor.putBoolean("useEmailLink", showEmailLink);
                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                editor.putBoolean("useEmailLink", false);
                editor.apply();
            }
        });
    }

    /**
     * commit writes synchronously, unlike the apply calls used elsewhere in this class.
     */
    public static void resetSearchFilters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        prefs.edit().remove("dbContextPath").remove("communityKey").commit();
    }

    /**
     * Removes each persistent listener from the query it listens to, and forgets them all.
     */
    public static void removeListeners(Map<ValueEventListener, Query> listeners) {
        // Each entry maps a listener to the query it was added to, so each listener is detached
        // from that same query.
        for (Map.Entry<ValueEventListener, Query> listener : listeners.entrySet()) {
            listener.getValue().removeEventListener(listener.getKey());
        }
        // Cleared after detaching, so the caller's map is empty and can be filled with new
        // listeners.
        listeners.clear();
    }
}
