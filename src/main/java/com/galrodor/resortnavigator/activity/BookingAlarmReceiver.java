/*
 * Schedules, fires and cancels the reminder alarms tied to a booking, and posts the notifications
 * they produce. setNotification packs the booking into a byte array inside a broadcast intent and
 * sets up to two alarms. The prior-time reminder uses the first booking id as its request code.
 * The completion check uses that id plus 1000, and only when the post-booking action is "store" or
 * "form". onReceive unpacks the booking and either announces the upcoming booking or runs the
 * completion check. The check compares a preferences timestamp against the scheduling time, then
 * either re-arms itself with a raised count or, on the third check, removes the booking.
 * removeNotification cancels both request codes.
 */
package com.galrodor.resortnavigator.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookingAlarmReceiver extends BroadcastReceiver {

    /**
     * These are the extra names for the intent that getNotificationIntent builds and onReceive
     * reads back. The first entry of BOOKING_IDS sets both alarm request codes, and
     * SUBMITTED_MILLIS records when the alarms were set.
     */
    public static final String BOOKING_IDS = "bookingIds";
    public static final String SUBMITTED_MILLIS = "submittedMillis";
    public static final String BOOKING_TIME = "bookingTime";
    public static final String BOOKING_ALARM_ACTION = "bookingAlarmAction";
    public static final String BOOKING_BYTE_ARRAY = "bookingByteArray";
    public static final String BOOKING_MILLIS = "bookingMillis";

    /**
     * These are the values of BOOKING_ALARM_ACTION. The completion check starts at 1 and each
     * reminder adds 1, so it fires with 1, then 2, and removes the booking at 3. The value 10
     * marks the separate prior-time reminder, which never enters that count.
     */
    public static final int BOOKING_ACTION_FIRST_CHECK = 1;
    public static final int BOOKING_ACTION_REMOVAL = 3;
    public static final int BOOKING_ACTION_PRIOR_TIME = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action reads as 0 and goes to the completion check below.
        int alarmAction = intent.getIntExtra(BOOKING_ALARM_ACTION, 0);
        intent.setExtrasClassLoader(Booking.class.getClassLoader());
        // The booking arrives as bytes written by ParcelableUtil.marshall in getNotificationIntent
        // and is rebuilt with Booking.CREATOR, so both sides depend on the same Booking parcel
        // layout.
        byte[] bytes = intent.getByteArrayExtra(BOOKING_BYTE_ARRAY);
        Booking b = ParcelableUtil.unmarshall(bytes, Booking.CREATOR);

        if (alarmAction == BOOKING_ACTION_PRIOR_TIME) {
            // Only the first booking id picks what opens on tap. The notification shows the
            // booking title, with the start time formatted by getNotificationIntent as its body.
            ArrayList<String> bookingIds = intent.getStringArrayListExtra(BOOKING_IDS);
            Intent bookingIntent = ResortNavigatorUtils.getActionIntent(
                    "acuityBooking", bookingIds.get(0), context);
            announceNotificationForIntent(bookingIntent, b.getTitle(),
                    intent.getStringExtra(BOOKING_TIME), context);
        } else {
            checkCompletedBooking(b, intent, context);
        }

    }

    private void checkCompletedBooking(Booking b, Intent intent, Context context) {
        int alarmAction = intent.getIntExtra(BOOKING_ALARM_ACTION, 0);
        long milliseconds = intent.getLongExtra(SUBMITTED_MILLIS, 0);

        SharedPreferences preferences = context.getSharedPreferences(
                StringConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The stored time sits under the action plus the key, for example "form" followed by the
        // post-booking key, and reads as 0 when absent. A value below SUBMITTED_MILLIS means no
        // completion has been recorded since scheduling. If the value is at or above it, or for
        // any other post-booking action, nothing is shown and no alarm is re-armed, which ends the
        // chain.
        if ((b.getPostBookingAction().equals("store") || b.getPostBookingAction().equals("form")) &&
                preferences.getLong(b.getPostBookingAction() + b.getPostBookingKey(), 0) < milliseconds) {
            String type;
            String body;
            Intent purchaseIntent = ResortNavigatorUtils.getActionIntent(b.getPostBookingAction(),
                    b.getPostBookingKey(), context);
            // When the third check is reached, the booking is removed with a reason text. The tap
            // target switches from the purchase or form to the booking itself so the user can book
            // again. No new alarm is set on this path.
            if (alarmAction >= BOOKING_ACTION_REMOVAL) {
                type = b.getPostBookingAction().equals("form") ? "Did not complete form " +
                        "within 30 minutes of booking" : "Did not complete purchase within " +
                        "30 minutes of booking";
                BookingWebActivity.removeBooking(context, type, intent.getStringArrayListExtra(BOOKING_IDS),
                        intent.getStringExtra(StringConstants.CURRENT_LOCATION_ID));
                type = "Booking Release";
                body = "Your booking has been released. Tap to rebook";
                StyleUtils.debugText("booking.getKey()", b.getKey());
                StyleUtils.debugText("booking.getTitle()", b.getTitle());
                purchaseIntent = ResortNavigatorUtils.getActionIntent("booking",
                        b.getKey(), context);
            } else {
                // Checks 1 and 2 re-arm the same intent with the count raised by one before the
                // reminder is shown.
                setReminderAlarm(context, intent, alarmAction);

                type = b.getPostBookingAction().equals("form") ? "Please Complete Form" :
                        "Please Complete Purchase";
                body = b.getPostBookingAction().equals("form") ?
                        "Please complete this form or your booking will be released" :
                        "Please purchase your item or your booking will be released";
            }
            StyleUtils.debugText("title", type);
            announceNotificationForIntent(purchaseIntent, type, body, context);
        }
    }

    /**
     * Reuses the received intent, so the booking bytes, ids and SUBMITTED_MILLIS all carry into
     * the next check and only the count changes. The delay is worked out before the increment: a
     * check fired with 1 gets its delay from count 1 and stores 2.
     */
    private void setReminderAlarm(Context context, Intent intent, int alarmAction) {
        long milliseconds = intent.getLongExtra(BOOKING_MILLIS, 0);
        long remainingMilliseconds = getReminderTime(milliseconds, alarmAction);
        intent.putExtra(BOOKING_ALARM_ACTION, ++alarmAction);
        // The request code is the completion check's (first id plus 1000), so each reminder
        // replaces the one that fired and removeNotification can cancel it.
        setAlarm(context, remainingMilliseconds,
                Integer.parseInt(intent.getStringArrayListExtra(BOOKING_IDS).get(0)) + 1000,
                intent);
    }

    /**
     * The request code comes from the current time cut down to an int, so each call gets its own
     * PendingIntent. A shared code combined with FLAG_UPDATE_CURRENT would overwrite the tap
     * intent of an earlier notification.
     */
    private void announceNotificationForIntent(Intent resultIntent, String title, String body,
                                               Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(), resultIntent, ResortNavigatorUtils.getMPIFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT));

        Notification myNotification = new NotificationCompat.Builder(context,
                context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(ResortNavigatorUtils.drawableToBitmap(context,
                        R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(resultPendingIntent)
                .build();
        if (mNotificationManager != null) {
            String channelId = context.getString(R.string.notification_channel_id);
            String channelName = context.getString(R.string.notification_channel_description);
            // The channel is created only if it does not yet exist, and before the notify call. On
            // older versions the channel id given to the builder is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // system version is Android 8.0 or above
                if (mNotificationManager.getNotificationChannel(channelId) == null) {
                    //create a notification channel
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.setLightColor(R.color.app_colorAccent);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
            //Creating the notification on the device of the recipient
            mNotificationManager.notify(
                    myNotification.hashCode(), myNotification);
        }
    }

    /**
     * This intent has no extras, but PendingIntent matching ignores extras. With the same
     * component and request code it finds the alarm set by setAlarm, and cancel removes it.
     */
    private static void cancelAlarm(Context context, int requestCode) {
        Intent alarmIntent = new Intent(context, BookingAlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                    ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager.cancel(mAlarmSender);
        }
    }

    /**
     * Builds the broadcast intent shared by both alarm kinds: the start time as display text using
     * the app's time pattern and as raw millis, the moment of scheduling, the packed booking, the
     * location id and the booking ids. The caller adds BOOKING_ALARM_ACTION afterwards.
     */
    private static Intent getNotificationIntent(Booking b, DateTime startTime, ArrayList<String> bookingIds,
                                                Context context, String currentLocationId) {
        String pattern = context.getString(R.string.default_time_format);
        DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);

        Intent intent = new Intent(context, BookingAlarmReceiver.class);
        intent.putExtra(BOOKING_TIME, fmt.print(startTime.getMillis()));
        intent.putExtra(BOOKING_MILLIS, startTime.getMillis());
        intent.putExtra(SUBMITTED_MILLIS, System.currentTimeMillis());
        intent.putExtra(BOOKING_BYTE_ARRAY, ParcelableUtil.marshall(b));
        intent.putExtra(StringConstants.CURRENT_LOCATION_ID, currentLocationId);
        intent.putStringArrayListExtra(BOOKING_IDS, bookingIds);
        return intent;
    }

    /**
     * The id must parse as an int. This cancels both the prior-time alarm under the id and the
     * completion chain under the id plus 1000, whichever of them was set.
     */
    public static void removeNotification(Context context, String id) {
        int result = Integer.parseInt(id);
        cancelAlarm(context, result);
        cancelAlarm(context, result + 1000);
    }

    public static void setNotification(Booking b, DateTime startTime, ArrayList<String> bookingIds,
                                       Context context, String currentLocationId) {
        // Calling this again for the same first id replaces the earlier alarms, because setAlarm
        // reuses the request codes with FLAG_UPDATE_CURRENT.
        int result = Integer.parseInt(bookingIds.get(0));

        if (b.getPriorNotificationTimeFrame() > 0) {
            // The time frame is in minutes. With 30, the alarm is set 30 × 60 × 1000 = 1,800,000
            // ms before the start. AlarmManager delivers a time that is already past right away.
            long milliseconds = startTime.getMillis()
                    - (b.getPriorNotificationTimeFrame() * 60 * 1000);
            Intent intent = getNotificationIntent(b, startTime, bookingIds, context, currentLocationId);
            intent.putExtra(BOOKING_ALARM_ACTION, BOOKING_ACTION_PRIOR_TIME);
            setAlarm(context, milliseconds, result, intent);
        }

        if ("store".equals(b.getPostBookingAction())
                || "form".equals(b.getPostBookingAction())) {
            // The first check is timed from the booking start using count 1, the same count the
            // intent carries.
            long milliseconds = getReminderTime(startTime.getMillis(), BOOKING_ACTION_FIRST_CHECK);
            Intent intent = getNotificationIntent(b, startTime, bookingIds, context, currentLocationId);
            intent.putExtra(BOOKING_ALARM_ACTION, BOOKING_ACTION_FIRST_CHECK);
            setAlarm(context, milliseconds, result + 1000, intent);
        }
    }

    /**
     * RTC_WAKEUP counts wall-clock time and wakes the device. set() is inexact on newer Android
     * versions, so a check may arrive somewhat late.
     */
    private static void setAlarm(Context context, long milliseconds, int result, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, result, intent,
                    ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager.set(AlarmManager.RTC_WAKEUP, milliseconds, mAlarmSender);
        }
    }

    //Gets the time of the next reminder check in milliseconds since the epoch.
    //The delay from now depends on the time left before the booking and on the check count.
    private static long getReminderTime(long startTime, int action) {
        // Example for a booking 20 minutes away: count 1 fails the first test because 20 is not
        // above 30, but passes the second because 20 is above 15 and 1 is below 3, giving now plus
        // 10 minutes. A booking already started has a negative gap and always gets 5 minutes.
        long now = System.currentTimeMillis();

        //get milliseconds before the booking starts
        long afterSetup = (startTime - now);

        //first check and more than 30 mins left: now plus 15 mins
        //more than 15 mins left and before the removal check: now plus 10 mins
        //otherwise: now plus 5 mins

        if ((afterSetup > (30 * 60 * 1000)) && action == BOOKING_ACTION_FIRST_CHECK) {
            afterSetup = (15 * 60 * 1000);        //now plus 15 mins
        } else if ((afterSetup > (15 * 60 * 1000)) && (action < BOOKING_ACTION_REMOVAL)) {
            afterSetup = (10 * 60 * 1000);        //now plus 10 mins
        } else {
            afterSetup = (5 * 60 * 1000);        //now plus 5 mins
        }

        return now + afterSetup;
    }
}
