package com.galrodor.resortnavigator.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * A geofence around a community (resort) that keeps the user subscribed to one of its push topics
 * only while inside: entering subscribes to the topic communityID + subscriptionKey (for
 * "currentGuest", the community's current-guest messages), leaving unsubscribes. It uses the
 * platform's LocationManager proximity alerts, which report to SubscriptionGeofenceReceiver, and
 * is built only once fine location has been granted.
 */
public class SubscriptionGeofence {
    static final String EXTRA_COMMUNITY_ID = "geofenceCommunityId";
    static final String EXTRA_SUBSCRIPTION_KEY = "geofenceSubscriptionKey";
    /**
     * Distance from the community's point within which the user counts as on site.
     */
    private static final float GEOFENCE_RADIUS_METERS = 1000f;

    private final String subscriptionKey;

    public SubscriptionGeofence(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    /**
     * Builds (or replaces) the geofence for the community; an empty id means the saved current
     * location. The point is the saved location when it is that community, otherwise the
     * community's record in campground-locations. Nothing is built without the fine location
     * permission, or for "system-data", which has no place.
     */
    public void buildSubscriptionGeofence(String communityId, Activity activity) {
        if (TextUtils.isEmpty(communityId)) {
            communityId = ResortNavigatorUtils.getLocationID(activity);
        }
        if (TextUtils.isEmpty(communityId) || StringConstants.SYSTEM_DATA.equals(communityId)
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final String id = communityId;
        final Context context = activity.getApplicationContext();
        CampgroundLocation savedLocation = ResortNavigatorUtils.getCampgroundLocation(activity);
        if (savedLocation != null && id.equals(savedLocation.getID())) {
            addProximityAlert(context, id, savedLocation);
        } else {
            FirebaseUtils.getDatabaseRef(activity).child("campground-locations").child(id)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            CampgroundLocation location = snapshot.getValue(CampgroundLocation.class);
                            if (location != null) {
                                addProximityAlert(context, id, location);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }
    }

    /**
     * Removes the community's geofence (an empty id means the saved current location) and
     * unsubscribes its topic, since no exit event will do so any more.
     */
    public void removeSubscriptionGeofence(String communityId, Activity activity) {
        if (TextUtils.isEmpty(communityId)) {
            communityId = ResortNavigatorUtils.getLocationID(activity);
        }
        if (TextUtils.isEmpty(communityId)) {
            return;
        }
        Context context = activity.getApplicationContext();
        PendingIntent pendingIntent = getPendingIntent(context, communityId, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeProximityAlert(pendingIntent);
            pendingIntent.cancel();
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic(getTopic(communityId, subscriptionKey));
    }

    /**
     * The permission was checked by the caller; the alert never expires.
     */
    @SuppressLint("MissingPermission")
    private void addProximityAlert(Context context, String communityId, CampgroundLocation location) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addProximityAlert(location.getLatitude(), location.getLongitude(),
                GEOFENCE_RADIUS_METERS, -1,
                getPendingIntent(context, communityId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * One broadcast per community and key (the data Uri tells them apart). It must be mutable
     * from API 31, because the system adds KEY_PROXIMITY_ENTERING to it.
     */
    private PendingIntent getPendingIntent(Context context, String communityId, int flags) {
        Intent intent = new Intent(context, SubscriptionGeofenceReceiver.class)
                .setData(Uri.fromParts("geofence", communityId, subscriptionKey))
                .putExtra(EXTRA_COMMUNITY_ID, communityId)
                .putExtra(EXTRA_SUBSCRIPTION_KEY, subscriptionKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * The topic name as FirebaseUtils.updateSubscription builds it: community id + key, without
     * characters topic names do not allow.
     */
    static String getTopic(String communityId, String subscriptionKey) {
        return (communityId + subscriptionKey).replaceAll("[^a-zA-Z0-9-_~%]+", "");
    }
}
