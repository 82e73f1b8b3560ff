/*
 * Receives Firebase Cloud Messaging data messages and turns each into a tappable system
 * notification that opens MessagesActivity. The data map is copied into extras on an Intent, and
 * the cLocationId key picks one of three branches: detail extras when it is absent, a message-root
 * flag for "system-data" when the selector is enabled, or otherwise a one-time Realtime Database
 * read of that campground location, done only when it differs from the id saved in the
 * "resort_navigator" preferences. The Intent is wrapped in a PendingIntent, and on Android O and
 * later a high-importance channel is created once, before the notification is posted.
 */
package com.galrodor.resortnavigator.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * NotificationService: service that receives messages from Google Firebase and posts them as system notifications.
 */

public class NotificationService extends FirebaseMessagingService {
    private static String TAG = "NotificationService";

    /**
     * Only delegates to the base class; the new token is not stored or sent anywhere from here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @SuppressLint("VisibleForTests")
    @Override
    public void onMessageReceived(RemoteMessage mRemoteMessage) {
        super.onMessageReceived(mRemoteMessage);

        Intent mIntent = new Intent(getApplicationContext(), MessagesActivity.class);
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // A missing key yields null from the data map, which selects the first branch below.
        String cLocationId = mRemoteMessage.getData().get("cLocationId");

        // Debug elements
        StyleUtils.debugText("cLocationId", cLocationId);
        StyleUtils.debugText("sharedPref.getString(StringConstants.CURRENT_LOCATION_ID)", sharedPref.getString("currentLocationID", ""));

        // Assemble intent from message data
        if (cLocationId == null) {
            mIntent.putExtra("detailId", mRemoteMessage.getData().get("detailId"));
            mIntent.putExtra("detailTitle", mRemoteMessage.getData().get("detailTitle"));
        } else if (cLocationId.equals("system-data") && AppData.getSelectorEnabled(this)) {
            mIntent.putExtra("messageRoot", true);
        } else {
            // Nothing is loaded when the message targets the location already stored as current.
            if (!cLocationId.equals(sharedPref.getString("currentLocationID", ""))) {
                DatabaseReference cLocationRef = FirebaseUtils.getDatabase().getReference("resort-navigator/campground-locations").child(cLocationId);

                // The single-value listener reads once and detaches, and its callback runs
                // asynchronously, so the notification below is posted without waiting for the
                // load.
                cLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot cLocationSnapshot) {
                        // Process data snapshot and instantiate new campground location
                        CampgroundLocation mCLocation = cLocationSnapshot.getValue(CampgroundLocation.class);
                        if (mCLocation != null) {
                            // The lookup key is set as the location's id and the location is
                            // marked favorite before its content is loaded.
                            mCLocation.setID(cLocationId);
                            mCLocation.setFavorite(true);
                            // Load campground content
                            FirebaseUtils.loadSelectedCampgroundParams(mCLocation, getApplicationContext());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Read failed; nothing to load
                    }
                });
            }
        }

        // These extras are added on every branch; a key missing from the message becomes a null
        // extra.
        mIntent.putExtra("messageId", mRemoteMessage.getData().get("id"));
        mIntent.putExtra("messageTitle", mRemoteMessage.getData().get("title"));
        mIntent.putExtra("messageDescription", mRemoteMessage.getData().get("body"));
        mIntent.putExtra("detailId", mRemoteMessage.getData().get("detailId"));
        FirebaseUtils.logViewItemEvent("notification_received", mRemoteMessage.getData().get("id"), getApplicationContext());

        // uri and threadId are only attached when non-empty, so the receiving activity can test
        // for the extra's presence.
        if (!TextUtils.isEmpty(mRemoteMessage.getData().get("uri"))) {
            mIntent.putExtra("messageURL", mRemoteMessage.getData().get("uri"));
        }
        if (!TextUtils.isEmpty(mRemoteMessage.getData().get("threadId"))) {
            mIntent.putExtra("threadId", mRemoteMessage.getData().get("threadId"));
        }

        // Using the current time as the request code gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's
        // extras; FLAG_ONE_SHOT lets it fire once.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mIntent, ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // The builder uses the same channel id string resource that is created below if missing;
        // DEFAULT_ALL enables default sound, vibration and lights, and auto-cancel dismisses the
        // notification on tap.
        Notification mNotification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(ResortNavigatorUtils.drawableToBitmap(this, R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(mRemoteMessage.getData().get("title"))
                .setContentText(mRemoteMessage.getData().get("body"))
                .setContentIntent(mPendingIntent)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system service is unavailable, no notification is posted.
        if (mNotificationManager != null) {
            String channelId = getString(R.string.notification_channel_id);
            String channelDescription = getString(R.string.notification_channel_description);
            // Channels only exist from API 26; the null check creates the channel once and leaves
            // an existing one unchanged.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (mNotificationManager.getNotificationChannel(channelId) == null) {

                    NotificationChannel mChannel = new NotificationChannel(channelId, channelDescription, android.app.NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorAccent));
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
            // The id comes from the new Notification object's hash code, so separate messages
            // usually get separate ids and stack instead of replacing each other.
            mNotificationManager.notify(mNotification.hashCode(), mNotification);
        }
    }
}
