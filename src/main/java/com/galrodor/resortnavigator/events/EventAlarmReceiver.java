/*
 * Turns favorite-event choices into exact-time alarms, and turns those alarms into tap-through
 * notifications. setNotification stores or clears the user's favorite record in the realtime
 * database, works out how many minutes ahead to warn, and schedules or cancels an RTC_WAKEUP
 * alarm. That alarm's intent carries the marshalled event, the location text, the event context
 * and the campground location id. When the alarm fires, onReceive first loads the alarm's
 * campground parameters if its location differs from the stored one, and openEvent then builds the
 * notification. Intents carrying EVENT_BYTE_ARRAY hold the older Event model and take the legacy
 * schedule, cancel and display path instead.
 */
package com.galrodor.resortnavigator.events;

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
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.amcevents.AMCEventDetailActivity;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Receives the broadcasts set by scheduleAlarm and legacyScheduleAlarm; the static methods here
 * build those alarms, so the extra keys and request codes are defined and read within this one
 * type.
 */
public class EventAlarmReceiver extends BroadcastReceiver {
    /**
     * The empty public constructor lets the system instantiate the receiver when an alarm
     * broadcast is delivered.
     */
    public EventAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm's location id is compared with the id stored under the same key in the
        // "resort_navigator" preferences; a null extra or a matching id skips the database read
        // and posts at once.
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        final String cLocationId = intent.getStringExtra("currentLocationID");
        if (cLocationId != null && !cLocationId.equals(prefs.getString("currentLocationID", null))) {
            DatabaseReference dbRef = FirebaseUtils.getDatabaseRef(context);
            // Read once, so a later change to this location entry posts no second notification.
            dbRef.child("campground-locations").child(cLocationId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    CampgroundLocation cLocation = dataSnapshot.getValue(CampgroundLocation.class);
                    // The id is set from the intent's extra rather than read from the snapshot, so
                    // the loaded location always carries the id the alarm was scheduled with. A
                    // location no longer stored leaves the current parameters as they are.
                    if (cLocation != null) {
                        cLocation.setID(cLocationId);
                        FirebaseUtils.loadSelectedCampgroundParams(cLocation, context);
                    }
                    // Posting waits for the location parameters to load, so the notification is
                    // built after the switch; if the read is cancelled, onCancelled does nothing
                    // and no notification is posted.
                    openEvent(context, intent);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            openEvent(context, intent);
        }
    }

    /**
     * Rebuilds the event from the marshalled bytes in the alarm intent and posts a notification
     * whose tap opens the detail screen for it. AMC_EVENT_BYTE_ARRAY is read without a check, so
     * any intent that gets past the legacy test must carry it.
     */
    private static void openEvent(Context context, Intent intent) {
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(context.getString(R.string.default_time_format));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Alarms from legacyScheduleAlarm hold an Event rather than an AMCEvent, so they are
        // handed to the legacy display path and nothing below runs.
        if (intent.hasExtra("EVENT_BYTE_ARRAY")) {
            legacyOpenEvent(context, intent, timeFormatter, notificationManager);
            return;
        }

        AMCEvent scheduledEvent = ParcelableUtil.unmarshall(intent.getByteArrayExtra("AMC_EVENT_BYTE_ARRAY"), AMCEvent.CREATOR);
        String location = intent.getStringExtra("EVENT_LOCATION");
        String eventContext = intent.getStringExtra("eventContext");

        Intent notificationIntent = new Intent(context, AMCEventDetailActivity.class)
                .putExtra("eventContext", eventContext)
                .putExtra("event", scheduledEvent);
        // The current time serves as the request code, so each posted notification gets its own
        // PendingIntent rather than updating the extras of an earlier one that shares a code under
        // FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(),
                notificationIntent, ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        // Content text is the start time in the default_time_format pattern, followed by a dash
        // and the styled description when the description is non-empty; if the pattern prints 7:00
        // PM and the description is Bingo, the text is "7:00 PM - Bingo".
        String startText = timeFormatter.print(scheduledEvent.getStartDate());
        String description = scheduledEvent.getDescription();
        if (!TextUtils.isEmpty(description))
            startText +=  " - " + StyleUtils.getSpannedText(description);

        Notification eventNotification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setLargeIcon(ResortNavigatorUtils.drawableToBitmap(context, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(scheduledEvent.getTitle())
                .setSubText(location)
                .setContentText(startText)
                .setContentIntent(pendingIntent)
                .build();

        if (notificationManager != null) {
            // The id of the channel.
            String id = context.getString(R.string.notification_channel_id);
            // The user-visible name of the channel.
            String name = context.getString(R.string.notification_channel_description);

            // Channels exist only from API 26; the channel is created on the first notification,
            // and an existing one is left untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(id) == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setLightColor(R.color.app_colorAccent);
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationManager.notify(eventNotification.hashCode(), eventNotification);
        }
    }

    /**
     * Cancels the alarm scheduleAlarm set for this event id. This intent has no extras, but
     * PendingIntent matching ignores extras and compares the component and the request code, so
     * the same class plus the id's hash finds the scheduled alarm.
     */
    private static void cancelAlarm(Context context, String eventId) {
        Intent intent = new Intent(context, EventAlarmReceiver.class);
        AlarmManager pendingAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingAM != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId.hashCode(), intent,
                    ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            pendingAM.cancel(pendingIntent);
        }
    }

    /**
     * Acts on the event's current favorite flag. Unfavoriting overwrites the user's record under
     * amc-events-favorites with only favorite=false and cancels the alarm; favoriting resolves the
     * lead time and continues in displayToastAndScheduleAlarm. favoriteClicked only decides
     * whether toasts are shown.
     */
    public static void setNotification(AMCEvent event, final Context context, final String location, int defaultAmcEventLead, final String eventContext, final DatabaseReference dbUserRef, boolean favoriteClicked) {
        Map<String, Object> favEventMap;
        if (!event.getFavorite()) {
            favEventMap = new HashMap<>();
            favEventMap.put("favorite", false);
            dbUserRef.child("amc-events-favorites").child(event.getId()).setValue(favEventMap);
            EventAlarmReceiver.cancelAlarm(context, event.getId());
            if (favoriteClicked)
                Toast.makeText(context, context.getString(R.string.toast_remove_favorite_event), Toast.LENGTH_SHORT).show();
        } else {
            // A lead time saved for each event context, under amc_event_notification_time_frame
            // plus the context, takes priority; -1 means nothing is saved.
            int timeFrame = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).
                    getInt("amc_event_notification_time_frame" + eventContext, -1);

            // Lead time resolves to the saved preference if there is one, else defaultAmcEventLead
            // if non-zero, else the calendar's priorNotificationTime from the database, else 0.
            // With no preference, a default of 0 and a stored 30, the result is 30; a saved 10
            // gives 10 whatever the other two are.
            if (timeFrame == -1 && defaultAmcEventLead == 0) {
                DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(context);
                dbRef.child("amc-events/calendars").child(eventContext).child("priorNotificationTime").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Integer value = dataSnapshot.getValue(Integer.class);
                        // A missing priorNotificationTime becomes 0, which records the favorite
                        // but schedules no alarm.
                        int timeFrame = value != null ? value : 0;
                        displayToastAndScheduleAlarm(context, event, timeFrame, location, eventContext, dbUserRef, favoriteClicked);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } else
                displayToastAndScheduleAlarm(context, event, (timeFrame != -1) ? timeFrame : defaultAmcEventLead, location, eventContext, dbUserRef, favoriteClicked);
        }
    }

    /**
     * Schedules a one-shot wake-up alarm timeFrame minutes before the event starts; timeFrame 15
     * moves the trigger 15 * 60000 = 900000 ms earlier. The long constant makes the multiplication
     * run in long arithmetic, so large lead times don't overflow int.
     */
    public static void scheduleAlarm(Context context, AMCEvent event, int timeFrame, String location, String eventContext, String cLocationId) {
        long triggerTime = event.getStartDate() - (timeFrame * 60000L);
        Intent intent = new Intent(context, EventAlarmReceiver.class);
        byte[] bytes = ParcelableUtil.marshall(event);
        intent.putExtra("AMC_EVENT_BYTE_ARRAY", bytes);
        intent.putExtra("EVENT_LOCATION", location);
        intent.putExtra("eventContext", eventContext);
        // cLocationId lets onReceive load this campground's parameters if the user has switched
        // location by the time the alarm fires.
        intent.putExtra("currentLocationID", cLocationId);

        AlarmManager pendingAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingAM != null) {
            // The request code is the hash of the event id, so rescheduling the same event updates
            // this PendingIntent's extras, and AlarmManager.set replaces its earlier alarm instead
            // of adding a second. cancelAlarm relies on the same code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.getId().hashCode(), intent,
                    ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            pendingAM.set(android.app.AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Writes the full favorite record first, then schedules the alarm only for a positive lead
     * time; with 0 the event is still stored as a favorite, but no alarm or toast follows.
     */
    private static void displayToastAndScheduleAlarm(Context context, AMCEvent event, int timeFrame, String location, String eventContext, DatabaseReference dbUserRef, boolean favoriteClicked) {
        Map<String, Object> favEventMap;
        String cLocationId = FirebaseUtils.getCampgroundLocationId(context);
        favEventMap = new HashMap<>();
        favEventMap.put("favorite", true);
        favEventMap.put("startDate", event.getStartDate());
        // endDate is stored as an absolute time, start plus duration; a start of 1000 and a
        // duration of 500 store 1500.
        favEventMap.put("endDate", event.getStartDate() + event.getEndDateDuration());
        favEventMap.put("priorTime", timeFrame);
        favEventMap.put("eventContext", eventContext);
        favEventMap.put("location", location);
        // The same campground id is saved with the favorite and passed into the alarm intent.
        favEventMap.put("cLocationId", cLocationId);
        dbUserRef.child("amc-events-favorites").child(event.getId()).setValue(favEventMap);
        if (timeFrame > 0) {
            if (favoriteClicked)
                Toast.makeText(context, context.getString(R.string.toast_add_favorite_event, timeFrame), Toast.LENGTH_SHORT).show();
            EventAlarmReceiver.scheduleAlarm(context, event, timeFrame, location, eventContext, cLocationId);
        }
    }

    /*******************************************************
     * These are items primarily for backwards compatibility.
     */


    public static void legacyScheduleAlarm(Context context, Event event, int requestCode, int time, String location) {
        // A lead time of 0 or less schedules nothing.
        if (time > 0) {
            long timestamp = event.getStartDate() - (time * 60000L);
            Intent intent = new Intent(context, EventAlarmReceiver.class);
            byte[] bytes = ParcelableUtil.marshall(event);
            intent.putExtra("EVENT_BYTE_ARRAY", bytes);
            intent.putExtra("EVENT_LOCATION", location);
            SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // The location id comes from the stored preference at scheduling time, not from a
            // parameter.
            intent.putExtra("currentLocationID", prefs.getString("currentLocationID", null));
            AlarmManager pendingAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (pendingAM != null) {
                // The caller's request code must match the one later given to legacyCancelAlarm
                // for the cancel to find this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                        ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                pendingAM.set(android.app.AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
            }
        }
    }

    private static void legacyCancelAlarm(Context context, int requestCode) {
        Intent intent = new Intent(context, EventAlarmReceiver.class);
        AlarmManager pendingAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingAM != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                    ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            pendingAM.cancel(pendingIntent);
        }
    }

    /**
     * Lead time comes from the default shared preferences, not the resort_navigator file. Events
     * of type local use the local key and all others the resort key, and both fall back to the
     * same local_event_prior_time resource. The value is stored as a string and parsed, so a
     * non-numeric value throws NumberFormatException.
     */
    public static void legacySetNotification(Event event, Context context, String location) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int timeFrame;
        if (event.getType() != null && event.getType().equals("local"))
            timeFrame = Integer.parseInt(sharedPref.getString("local_event_notification_time_frame",
                    context.getString(R.string.local_event_prior_time)));
        else
            timeFrame = Integer.parseInt(sharedPref.getString("resort_event_notification_time_frame",
                    context.getString(R.string.local_event_prior_time)));

        if (!event.getFavorite()) {
            // Unlike setNotification, removal here always shows a toast and writes nothing to the
            // database.
            legacyCancelAlarm(context, event.getStartDate().intValue());
            Toast.makeText(context, context.getString(R.string.toast_remove_favorite_event), Toast.LENGTH_SHORT).show();
        } else {
            // intValue() keeps only the low 32 bits of the start date; the same truncated value is
            // the request code for both scheduling and cancelling, so the two stay paired.
            int startTime = event.getStartDate().intValue();
            if (timeFrame > 0) {
                String toastText = context.getString(R.string.toast_add_favorite_event, timeFrame);
                legacyScheduleAlarm(context, event, startTime, timeFrame, location);
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors openEvent for the older Event model, but the tap target is EventDetailActivity with
     * an EVENT_URL path chosen by event type: a local event starting at 1500 gives
     * "events-local/1500", and any other type gives "events-resort/1500".
     */
    private static void legacyOpenEvent(Context context, Intent intent, DateTimeFormatter timeFormatter, NotificationManager notificationManager) {
        Event scheduledEvent = ParcelableUtil.unmarshall(intent.getByteArrayExtra("EVENT_BYTE_ARRAY"), Event.CREATOR);
        String location = intent.getStringExtra("EVENT_LOCATION");

        Intent notificationIntent = new Intent(context, EventDetailActivity.class)
                .putExtra("EVENT_URL", ("local".equals(scheduledEvent.getType()) ?
                        "events-local/" : "events-resort/") + scheduledEvent.getStartDate())
                .putExtra("event", scheduledEvent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent,
                ResortNavigatorUtils.getMPIFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        String startText = timeFormatter.print(scheduledEvent.getStartDate());
        if (!TextUtils.isEmpty(scheduledEvent.getDescription()))
            startText +=  " - " + StyleUtils.getSpannedText(scheduledEvent.getDescription());

        Notification eventNotification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setLargeIcon(ResortNavigatorUtils.drawableToBitmap(context, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(scheduledEvent.getTitle())
                .setSubText(location)
                .setContentText(startText)
                .setContentIntent(pendingIntent)
                .build();

        // Uses the same channel setup as openEvent, so both paths post into one channel.
        if (notificationManager != null) {
            // The id of the channel.
            String id = context.getString(R.string.notification_channel_id);
            // The user-visible name of the channel.
            String name = context.getString(R.string.notification_channel_description);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(id) == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setLightColor(R.color.app_colorAccent);
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationManager.notify(eventNotification.hashCode(), eventNotification);
        }
    }

}
