/*
 * Schedules and handles a per-cart-item alarm that fires a set number of minutes before a
 * delivery. setNotification registers a wake-up alarm whose intent carries the order's identifying
 * extras, and onReceive reads those same extras back to find the order under the user's database
 * node. A no-op Firebase transaction fetches the order, and if that cart item is still
 * unconfirmed, sendNotification posts a high-importance notification. Tapping it opens
 * OrderHistoryActivity with the same extras. The extra keys written in setNotification and
 * sendNotification must match the ones read in onReceive.
 */
package com.galrodor.resortnavigator.store;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

// Checks for order confirmation the configured number of minutes prior to scheduled delivery
// and notifies the user if the order has not been confirmed.

public class StoreAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // These keys must match those put in setNotification; a missing int extra falls back to
        // item index 0.
        String orderNumber = intent.getStringExtra ("ORDER_NUMBER");
        String storeItemTitle = intent.getStringExtra ("STORE_ITEM_TITLE");
        String phone = intent.getStringExtra("STORE_ITEM_CONFIRMATION_PHONE");
        String cLocationId = intent.getStringExtra("COMMUNITY_LOCATION" );
        int cartItemIndex = intent.getIntExtra("CART_ITEM_INDEX", 0);


        // Path is user ref, then "campground-locations", then the location, then "orders", then
        // the order number, so the location and order extras must both be present.
        DatabaseReference ref = FirebaseUtils.getUserRef(context).child("campground-locations")
                .child(cLocationId).child("orders").child(orderNumber);

        ref.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Data is returned unchanged, so nothing is altered; the transaction is used only
                // to get the current order in onComplete's snapshot.
                return Transaction.success(mutableData);
            }

            // Check to see if the order was confirmed or not, using the confirmation flag
            // of the cart item at "cartItems/<cartItemIndex>".
            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // A null snapshot, for example when the transaction fails, sends no notification.
                if (dataSnapshot != null) {
                    if (dataSnapshot.hasChild("cartItems/" + cartItemIndex)) {

                        CartItem cartItem = dataSnapshot.child("cartItems/" + cartItemIndex).getValue(CartItem.class);

                        // Only an existing cart item that is not yet confirmed triggers a
                        // notification; a confirmed one is silently ignored.
                        if ((cartItem != null) && !cartItem.isConfirmed()) {
                            sendNotification(orderNumber, storeItemTitle, phone, cartItemIndex,
                                    cLocationId, context, cartItem.getDeliveryTime());
                        }
                    }

                }
            }
        });

    }

    /**
     * expireDate is the item's delivery time, in the epoch milliseconds that the formatter prints
     * in the message.
     */
    private void sendNotification(String orderNumber, String storeItemTitle, String phone,
                                  int cartItemIndex, String clocationId, Context context,
                                  Long expireDate) {

        // Arguments needed to locate the order in OrderHistoryActivity.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(context.getString(R.string.default_time_format));
        Intent orderHistoryIntent = new Intent(context, OrderHistoryActivity.class);
        orderHistoryIntent.putExtra("ORDER_NUMBER", orderNumber);
        orderHistoryIntent.putExtra("STORE_ITEM_TITLE", storeItemTitle);
        orderHistoryIntent.putExtra("STORE_ITEM_CONFIRMATION_PHONE", phone);
        orderHistoryIntent.putExtra("CART_ITEM_INDEX", cartItemIndex);
        orderHistoryIntent.putExtra("COMMUNITY_LOCATION", clocationId);
        StyleUtils.debugText("Sending Notificaiton", "set");

        // A request code taken from the current time gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(),
                orderHistoryIntent,
                ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        // The time is printed with the app's default_time_format string resource pattern.
        String message = storeItemTitle + " delivery scheduled for " + formatter.print(expireDate) + " has not been confirmed.";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder (context,
                context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(ResortNavigatorUtils.drawableToBitmap(context, R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle("Order Not Verified")
                .setContentText(message)
                .setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no notification service, nothing is posted.
        if(mNotificationManager != null) {
            String id = context.getString(R.string.notification_channel_id);
            CharSequence name = context.getString(R.string.notification_channel_description);

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Channels exist only from Android O on; earlier versions post without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only once, and later calls reuse the existing channel
                // with its settings.
                if (mNotificationManager.getNotificationChannel(id) == null) {

                    NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                    // Configure the notification channel light color.
                    mChannel.setLightColor(ContextCompat.getColor(context, R.color.app_colorAccent));
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            // The notification object's hash is the id, so separate alarms post separate
            // notifications rather than replacing each other.
            mNotificationManager.notify(notification.hashCode(), notification);

        }
    }

    /**
     * Must be called after the cart item has a delivery time; the alarm intent carries everything
     * onReceive needs to find the order again.
     */
    public static void setNotification(CartItem cartItem, StoreItem storeItem, Context context,
                                       String orderNumber, int cartItemIndex, String clocationId) {

        Long deliveryDate = cartItem.getDeliveryTime();
        // The location, order number and item index give the request code, so each cart item of
        // each order keeps its own alarm even when delivery times are the same.
        int id = (clocationId + "/" + orderNumber + "/" + cartItemIndex).hashCode();
        // Zero or negative minutes means the store item needs no confirmation, and no alarm is
        // set.
        int preconfirmTime = storeItem.getPreDeliveryConfirmationMinutes();
        if (preconfirmTime > 0) {
            // Moves the trigger earlier by the given minutes; for example, 30 minutes subtracts
            // 1,800,000 milliseconds from the delivery time.
            deliveryDate -= (preconfirmTime * 60 * 1000);

            Intent alarmIntent = new Intent(context, StoreAlarmReceiver.class);
            alarmIntent.putExtra("ORDER_NUMBER", orderNumber);
            alarmIntent.putExtra("STORE_ITEM_TITLE", storeItem.getTitle());
            alarmIntent.putExtra("STORE_ITEM_CONFIRMATION_PHONE", storeItem.getPreDeliveryConfirmationPhone());
            alarmIntent.putExtra("CART_ITEM_INDEX", cartItemIndex);
            alarmIntent.putExtra("COMMUNITY_LOCATION", clocationId);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC_WAKEUP uses wall-clock time and wakes the device; with the same request code
                // and FLAG_UPDATE_CURRENT, scheduling the same cart item again replaces its
                // earlier alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, deliveryDate,
                        PendingIntent.getBroadcast(context, id, alarmIntent,
                                ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
            }
        }
    }
}
