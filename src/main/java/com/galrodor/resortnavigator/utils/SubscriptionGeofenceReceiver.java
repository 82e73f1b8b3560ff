package com.galrodor.resortnavigator.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Receives the proximity alerts of SubscriptionGeofence: entering the community's area subscribes
 * its topic, leaving unsubscribes it.
 */
public class SubscriptionGeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String communityId = intent.getStringExtra(SubscriptionGeofence.EXTRA_COMMUNITY_ID);
        String subscriptionKey = intent.getStringExtra(SubscriptionGeofence.EXTRA_SUBSCRIPTION_KEY);
        // Only the alerts set up by SubscriptionGeofence carry all three extras.
        if (communityId == null || subscriptionKey == null
                || !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            return;
        }
        String topic = SubscriptionGeofence.getTopic(communityId, subscriptionKey);
        if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }
}
