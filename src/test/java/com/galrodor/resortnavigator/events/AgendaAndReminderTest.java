/*
 * Drives the app's event screens under Robolectric against the Firebase data from EventJobsTest's
 * fixture. It follows what favouriting an event writes into the user's records, the agenda and the
 * alarm manager, and what EventAlarmReceiver and AlarmBootReceiver later do with that alarm.
 * setUpResort must run first, in its order: load data, allow notifications, sign in anonymously,
 * pick resort-a, then add the two legacy events and a second resort. Each test taps through
 * screens and calls idle() so database listeners and queued work run. It then reads results back
 * through valueAt, the shadow AlarmManager and the shadow NotificationManager, building user paths
 * from the shared uid.
 */
package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.amcevents.EventJobsTest.HOUR;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.NOW;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.byText;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.campfire;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.layoutTall;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.openListing;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.row;
import static com.galrodor.resortnavigator.amcevents.EventJobsTest.yoga1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.amcevents.AMCEventDetailActivity;
import com.galrodor.resortnavigator.amcevents.AlarmBootReceiver;
import com.galrodor.resortnavigator.amcevents.EventJobsTest;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * E4 (legacy RSVP), E5 to E8: the older event detail, a reminder firing as a notification,
 * reminders set again after a reboot, and my agenda; then the rule of the reminder time.
 */
public class AgendaAndReminderTest extends AppTestCase {

    /** The legacy events' start times, which are also their keys under events-resort. */
    static final long DERBY = NOW + 3 * HOUR;
    /**
     * Both events start after NOW, so the default 30-minute lead still puts each reminder in the
     * future; for BREAKFAST the trigger is NOW + 20 h minus 1,800,000 ms.
     */
    static final long BREAKFAST = NOW + 20 * HOUR;

    /**
     * The anonymous user's id, set once per test in setUpResort; every user-scoped path read below
     * is built from it.
     */
    String uid;

    @Before
    public void setUpResort() {
        loadDatabase(EventJobsTest.database());
        // Granted so the runtime notification permission does not block the reminders the E6 tests
        // expect to see posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        uid = signInAnonymously();
        selectResort("resort-a");
        // DERBY carries a location, which becomes the detail's location text and, prefixed with @,
        // the notification's sub text.
        put("location-data/resort-a/events-resort/" + DERBY, Map.of("title", "Fishing Derby", "type", "resort",
                "description", "Bring a rod", "endDateDuration", 2 * HOUR, "location", "Dock"));
        // BREAKFAST asks for an RSVP and has an empty description; its detail hides the favourite
        // button and offers RSVP instead.
        put("location-data/resort-a/events-resort/" + BREAKFAST, Map.of("title", "Pancake Breakfast", "type", "resort",
                "description", "", "endDateDuration", HOUR, "rsvpRequest", true));
        // A second resort exists only so a test can make it current before a resort-a reminder
        // fires.
        put("campground-locations/resort-b", Map.of("name", "River Bend", "timeZone", "America/Chicago",
                "colorPrimary", "#0D47A1", "colorAccent", "#FFB300", "colorBackground", "#FFFFFF",
                "colorHighlightedText", "#000000", "colorIcon", "#FFFFFF"));
    }

    // ---- jobs ----

    /** E5: the event action opens the older detail; its favourite writes the records and a reminder. */
    @Test
    public void legacyEventDetailFavouritesWithReminder() {
        // An action of type "event" carries the path relative to the resort's location data, so
        // the detail loads the DERBY node written in setUp.
        EventDetailActivity detail = launch(EventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("event", app, "events-resort/" + DERBY));
        idle();
        assertEquals("Fishing Derby", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Dock", text(detail.getWindow().getDecorView(), R.id.event_location));

        TextView favourite = detail.findViewById(R.id.favorite_button);
        favourite.performClick();
        idle();

        // The button's text flips once the favourite is saved, which shows the click took effect.
        assertEquals("Remove Favorite", favourite.getText().toString());
        String userLocation = "resort-navigator/users/" + uid + "/campground-locations/resort-a/";
        // Favouriting writes three records: the user's own flag, a uid-keyed entry under
        // user-written, and an agenda item keyed "event-" plus the start time that points back to
        // the event's path.
        assertEquals(Boolean.TRUE, valueAt(userLocation + "favorites/events-resort/" + DERBY + "/favorite"));
        assertEquals(Boolean.TRUE, valueAt("resort-navigator/user-written/resort-a/favorites/events-resort/" + DERBY + "/" + uid));
        assertEquals("events-resort/" + DERBY, valueAt(userLocation + "agenda/event-" + DERBY + "/itemDetailPath"));
        // The lead is the default of the notification settings, 30 minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // The lead is 30 × 60,000 = 1,800,000 ms before the start.
        assertEquals(DERBY - 30 * 60000L, alarm.triggerAtTime);
        // A legacy event's request code is its start time narrowed by the (int) cast, which keeps
        // only the low 32 bits.
        assertEquals((int) DERBY, shadowOf(alarm.operation).getRequestCode());
    }

    /** E4 for the older detail: its RSVP button opens EventRSVPActivity; answering Yes favourites the event. */
    @Test
    public void legacyRsvpFormSavesAnswerAndFavourites() {
        EventDetailActivity detail = launch(EventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("event", app, "events-resort/" + BREAKFAST));
        idle();
        // With rsvpRequest set, favouriting happens only through the RSVP answer, so the star is
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.favorite_button).getVisibility());
        byText(detail.findViewById(R.id.button_bar), "RSVP").performClick();
        // nextStarted gives the intent the detail asked to start; the test then launches that
        // intent itself to move to the next screen.
        Intent next = nextStarted();
        assertEquals(EventRSVPActivity.class.getName(), next.getComponent().getClassName());

        EventRSVPActivity rsvp = launch(EventRSVPActivity.class, next);
        RecyclerView fields = rsvp.findViewById(R.id.recyclerView);
        // Laid out tall so the form's rows are bound as children before byText searches them; it
        // is laid out again after the dialog so the Submit row is found.
        layoutTall(fields);
        ((TextView) byText(fields, "Enter your name")).setText("Pat");
        ((TextView) byText(fields, "How many will attend?")).setText("3");
        byText(fields, "Will you attend?").performClick();
        // Item 0 of the attendance choices is the one stored as "Yes" below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        layoutTall(fields);
        byText(fields, "Submit").performClick();
        idle();

        assertTrue(rsvp.isFinishing());
        assertEquals("Thank you for your RSVP.", ShadowToast.getTextOfLatestToast());
        // The answer is keyed by the event's path and then the uid; the guest count stays the
        // typed string, not a number.
        Map<?, ?> answer = (Map<?, ?>) valueAt("resort-navigator/user-written/resort-a/rsvp/events-resort/" + BREAKFAST + "/" + uid);
        assertEquals("Pat", answer.get("name"));
        assertEquals("Yes", answer.get("attending"));
        assertEquals("3", answer.get("guests"));
        assertEquals(Boolean.TRUE, valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/favorites/events-resort/" + BREAKFAST + "/favorite"));
        // A Yes answer also favourites the event, which sets the default 30-minute reminder.
        assertEquals(BREAKFAST - 30 * 60000L, onlyAlarm().triggerAtTime);
    }

    /**
     * E6: the reminder's intent sent to EventAlarmReceiver posts a notification that opens the
     * event; an alarm of a resort other than the current one first makes it the current one again.
     */
    @Test
    public void reminderPostsNotificationOpeningTheEvent() {
        RecyclerView list = openListing();
        row(list, 1).findViewById(R.id.imageview_favorite).performClick();   // Yoga, at the pool
        idle();
        // getSavedIntent returns the intent wrapped in the alarm's PendingIntent, which is what
        // the system would deliver when the alarm fires.
        Intent fired = shadowOf(onlyAlarm().operation).getSavedIntent();
        assertEquals(EventAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        selectResort("resort-b");   // the guest moved on to another resort before the reminder

        // Calling onReceive directly delivers the fired alarm without moving the clock.
        new EventAlarmReceiver().onReceive(app, fired);
        idle();

        // The alarm's intent names the resort it was set for, and the receiver makes that resort
        // current again.
        assertEquals("resort-a", prefs().getString("currentLocationID", null));
        // A later change of that resort's node posts no second reminder.
        put("campground-locations/resort-a/phone", "555-0199");
        // Exactly one notification after the later write shows that the receiver posts once and
        // does not keep reacting to resort-a's node.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Yoga", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sub text is the location with an @ prefix; the main text is the start time as h:mm a,
        // then " - " and the description.
        assertEquals("@Pool", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(DateTimeFormat.forPattern("h:mm a").print(yoga1()) + " - Stretch by the lake",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping opens the newer detail, which receives the calendar id and the whole event as a
        // Parcelable.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AMCEventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("rec-schedule", open.getStringExtra("eventContext"));
        assertEquals("yoga1", ((AMCEvent) open.getParcelableExtra("event")).getId());
    }

    /** E6 for an older event: its reminder's notification opens the older detail by its path. */
    @Test
    public void legacyReminderOpensOlderDetail() {
        EventDetailActivity detail = launch(EventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("event", app, "events-resort/" + DERBY));
        idle();
        detail.findViewById(R.id.favorite_button).performClick();
        idle();

        // The saved intent of the one alarm is fed straight to the receiver, as in E6.
        new EventAlarmReceiver().onReceive(app, shadowOf(onlyAlarm().operation).getSavedIntent());
        idle();

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Fishing Derby", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("@Dock", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        // A legacy event is opened by its path in EVENT_URL, the same path the action intent used,
        // rather than by a parcelled event.
        assertEquals("events-resort/" + DERBY, open.getStringExtra("EVENT_URL"));
    }

    /** E7: after a reboot, the favourite that the calendar's star wrote is armed again, with its extras. */
    @Test
    public void bootSetsFavouriteReminderAgain() {
        RecyclerView list = openListing();
        row(list, 3).findViewById(R.id.imageview_favorite).performClick();   // Campfire
        idle();
        clearAlarms();   // a reboot clears every alarm

        // The boot receiver must rebuild the alarm from stored favourites alone, since clearAlarms
        // left nothing scheduled.
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(campfire() - 30 * 60000L, alarm.triggerAtTime);
        // AMC events use the hash of their string id as request code, whereas legacy events use
        // their start time.
        assertEquals("campfire".hashCode(), shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("@Fire Ring", intent.getStringExtra("EVENT_LOCATION"));
        assertEquals("rec-schedule", intent.getStringExtra("eventContext"));
        assertEquals("resort-a", intent.getStringExtra("currentLocationID"));
        // The event travels as a marshalled byte array; ParcelableUtil rebuilds it with AMCEvent's
        // CREATOR.
        AMCEvent event = ParcelableUtil.unmarshall(intent.getByteArrayExtra("AMC_EVENT_BYTE_ARRAY"), AMCEvent.CREATOR);
        assertEquals("campfire", event.getId());
        assertEquals("Campfire", event.getTitle());
    }

    /** E8: the drawer's My Agenda lists the agenda by start; a past item is collapsed; a row opens its event. */
    @Test
    public void myAgendaFromDrawerListsAndOpensItems() {
        // Agenda items are written directly here, bypassing the favourite buttons, and are keyed
        // by a type prefix plus key, as E5's favourite wrote "event-" + DERBY.
        String agenda = "users/" + uid + "/campground-locations/resort-a/agenda/";
        put(agenda + "amcevent-campfire", Map.of("key", "campfire", "title", "Campfire", "type", "amcevent",
                "dbContext", "rec-schedule", "locationName", "@Fire Ring", "startDate", campfire(), "endDateDuration", 2 * HOUR));
        put(agenda + "event-" + DERBY, Map.of("key", String.valueOf(DERBY), "title", "Fishing Derby", "type", "event",
                "itemDetailPath", "events-resort/" + DERBY, "startDate", DERBY, "endDateDuration", 2 * HOUR));
        // Bingo started three hours before NOW and ran one hour, so it ended two hours ago; it is
        // the past item that the list collapses.
        put(agenda + "amcevent-ended", Map.of("key", "ended", "title", "Bingo", "type", "amcevent",
                "dbContext", "rec-schedule", "startDate", NOW - 3 * HOUR, "endDateDuration", HOUR));

        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent());
        idle(2);
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // The agenda row is found by its adapter item, a Map.Entry keyed myAgenda, and is clicked
        // through a view built by getView rather than a laid-out child.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof Map.Entry && "myAgenda".equals(((Map.Entry<?, ?>) item).getKey())) {
                drawer.getAdapter().getView(i, null, drawer).performClick();
            }
        }
        Intent next = nextStarted();
        assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());

        AgendaActivity screen = launch(AgendaActivity.class, next);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        layoutTall(list);
        // All three items are listed, ordered by start: Bingo at NOW − 3 h first, then the derby
        // at NOW + 3 h, then the campfire. Bingo has ended, so its row stays in the list with
        // height 0.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, row(list, 0).getLayoutParams().height);
        assertEquals("Fishing Derby", text(row(list, 1), R.id.list_title));
        assertEquals("Campfire", text(row(list, 2), R.id.list_title));
        assertEquals("@Fire Ring", text(row(list, 2), R.id.list_location));

        // An amcevent item opens the newer detail with its id and calendar as separate extras; an
        // event item opens the older detail by its itemDetailPath.
        row(list, 2).findViewById(R.id.event).performClick();
        Intent amc = nextStarted();
        assertEquals(AMCEventDetailActivity.class.getName(), amc.getComponent().getClassName());
        assertEquals("campfire", amc.getStringExtra("EVENT_ID"));
        assertEquals("rec-schedule", amc.getStringExtra("EVENT_CONTEXT"));
        row(list, 1).findViewById(R.id.event).performClick();
        Intent older = nextStarted();
        assertEquals(EventDetailActivity.class.getName(), older.getComponent().getClassName());
        assertEquals("events-resort/" + DERBY, older.getStringExtra("EVENT_URL"));
    }

    /**
     * The older detail builds from an event passed without a location, and a path with no event
     * opens nothing.
     */
    @Test
    public void olderDetailBuildsAPassedEventAndSkipsAMissingOne() {
        // The stored node has no start-time field because the start time is its key, so the Event
        // read back is given DERBY by hand before it is passed.
        Event derby = await(FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/resort-a/events-resort/" + DERBY)
                .get()).getValue(Event.class);
        derby.setStartDate(DERBY);
        EventDetailActivity detail = launch(EventDetailActivity.class, new Intent(app, EventDetailActivity.class).putExtra("event", derby));
        assertEquals("Dock", text(detail, R.id.event_location));

        // Key 1 matches no stored event, so the details section stays hidden.
        detail = launch(EventDetailActivity.class, ResortNavigatorUtils.getActionIntent("event", app, "events-resort/1"));
        assertEquals(View.GONE, detail.findViewById(R.id.event_details).getVisibility());
    }

    /**
     * Reminders still post: an older event stored without a type, and an event without a
     * description whose resort has since been removed.
     */
    @Test
    public void remindersPostForAnUntypedEventAndAGoneResort() {
        // Writing null deletes the type field, leaving the legacy event untyped.
        put("location-data/resort-a/events-resort/" + DERBY + "/type", null);
        EventDetailActivity detail = launch(EventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("event", app, "events-resort/" + DERBY));
        detail.findViewById(R.id.favorite_button).performClick();
        idle();
        new EventAlarmReceiver().onReceive(app, shadowOf(onlyAlarm().operation).getSavedIntent());
        idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("events-resort/" + DERBY, opens(shadowOf(notifications).getAllNotifications().get(0)).getStringExtra("EVENT_URL"));
        // Alarms and notifications are both cleared so that the second half sees only its own.
        clearAlarms();
        notifications.cancelAll();

        RecyclerView list = openListing();
        row(list, 3).findViewById(R.id.imageview_favorite).performClick();   // Campfire, no description
        idle();
        selectResort("resort-b");
        // resort-a's node is deleted while resort-b is current, so the receiver cannot switch back
        // and resort-b stays current.
        put("campground-locations/resort-a", null);
        new EventAlarmReceiver().onReceive(app, shadowOf(onlyAlarm().operation).getSavedIntent());
        idle();
        assertEquals("resort-b", prefs().getString("currentLocationID", null));
        Notification campfire = shadowOf(notifications).getAllNotifications().get(0);
        // With no description the text is the time alone, without the " - " separator.
        assertEquals(DateTimeFormat.forPattern("h:mm a").print(campfire()), campfire.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // ---- rules ----

    /**
     * The reminder time: a lead saved for the calendar in preferences wins over the calendar's
     * config; a detail opened by id (no lead sent) reads the calendar's priorNotificationTime, and
     * with none there the favourite is kept without a reminder.
     */
    @Test
    public void reminderLeadComesFromPreferenceThenCalendar() {
        // The preference key is the prefix joined to the calendar id. 60 minutes moves the trigger
        // 3,600,000 ms before the start, and the lead is also stored as the favourite's priorTime.
        prefs().edit().putInt("amc_event_notification_time_frame" + "rec-schedule", 60).apply();
        RecyclerView list = openListing();
        row(list, 3).findViewById(R.id.imageview_favorite).performClick();   // Campfire
        idle();
        assertEquals(campfire() - 60 * 60000L, onlyAlarm().triggerAtTime);
        assertEquals(60L, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/campfire/priorTime"));
        // Clearing every preference also drops currentLocationID, hence the resort is selected
        // again.
        prefs().edit().clear().apply();
        selectResort("resort-a");
        clearAlarms();

        // With no preference left, the calendar's 45 minutes applies: the trigger is 2,700,000 ms
        // before yoga1.
        put("location-data/resort-a/amc-events/calendars/rec-schedule/priorNotificationTime", 45);
        AMCEventDetailActivity detail = launch(AMCEventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("amcevent", "yoga1", app, "rec-schedule"));
        idle();
        detail.findViewById(R.id.favorite_button).performClick();
        idle();
        assertEquals(yoga1() - 45 * 60000L, onlyAlarm().triggerAtTime);

        // With neither source, the favourite flag is still written, priorTime is stored as 0 and
        // no alarm is scheduled.
        put("location-data/resort-a/amc-events/calendars/rec-schedule/priorNotificationTime", null);
        clearAlarms();
        detail = launch(AMCEventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("amcevent", "open", app, "rec-schedule"));
        idle();
        detail.findViewById(R.id.favorite_button).performClick();
        idle();
        assertEquals(Boolean.TRUE, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/open/favorite"));
        assertEquals(0L, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/open/priorTime"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    // ---- helpers ----

    /** Writes a value under the app's database root. */
    static void put(String path, Object value) {
        // Paths are given relative to resort-navigator/, and a null value deletes the node. idle()
        // lets the listeners this write triggers run before the caller continues.
        FirebaseDatabase.getInstance().getReference("resort-navigator/" + path).setValue(value);
        idle();
    }

    /** Cancels every alarm set so far. */
    void clearAlarms() {
        // Cancels through the AlarmManager itself so that the shadow's list empties, as it would
        // after a reboot.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
    }

    /**
     * Returns the single scheduled alarm and fails the test on zero or several, so every caller
     * also proves no stray alarm was set.
     */
    ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }
}
