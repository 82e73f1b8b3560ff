/*
 * Robolectric tests of the resort calendar screens, run against a JSON fixture loaded into the
 * database replacement before each test. setUpResort loads the fixture with its times made
 * concrete, grants the notification permission, signs a guest in anonymously and selects the
 * resort, and the resulting uid builds every per-user path the tests read back. Each test opens a
 * screen, lays its list out, clicks rows, dialogs or menu items, lets the main looper run, and
 * then checks the stored records, started intents, toasts and scheduled alarms. Every time in the
 * fixture and in the assertions derives from NOW, so they stay consistent however late in a run a
 * test starts. The static helpers at the end (openListing, layoutTall, row, byText, pickTime,
 * chicago) hold no state of their own and work from any test.
 */
package com.galrodor.resortnavigator.amcevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * E1 to E4 and E9: the calendar listing, favouriting with a reminder, the event detail, RSVP
 * through a form and a user's own event; then the rules of which events list, recurrences and the
 * RSVP answer that favourites an event.
 */
public class EventJobsTest extends AppTestCase {

    /**
     * One hour in milliseconds (60 × 60 × 1000), the unit of the fixture's NOW±h offsets.
     */
    public static final long HOUR = 3600000L;
    /**
     * Taken once, when the class is initialised, so database() and the expected start times below
     * all use the same instant; a fresh clock read in an assertion would drift from the stored
     * values.
     */
    public static final long NOW = System.currentTimeMillis();

    /** One resort with a calendar (rec-schedule) on its grid menu, a location and an RSVP form. */
    static final String DB = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a", "enableMyAgenda": true}},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF", "active": true, "listed": true}},
              "location-data": {"resort-a": {
                "main-menu": {"item-1": {"id": "calendar", "uniqueId": "rec-schedule", "name": "Calendar",
                  "type": "amc-events", "grid": true}},
                "locations": {"pool": {"title": "Pool"}},
                "amc-events": {
                  "config": {"rec-schedule": {"title": "Resort Calendar", "priorNotificationTime": 30, "allowUserCreated": true}},
                  "calendars": {"rec-schedule": {"events": {
                    "campfire": {"title": "Campfire", "startDate": NOW+5, "endDateDuration": 7200000, "endDate": NOW+7, "location": "Fire Ring"},
                    "dinner": {"title": "Dinner", "startDate": NOW+4, "endDateDuration": 7200000, "endDate": NOW+6,
                      "location": "Lodge", "rsvpRequest": true, "rsvpFormKey": "dinner-rsvp"},
                    "ended": {"title": "Bingo", "startDate": NOW-3, "endDateDuration": 3600000, "endDate": NOW-2},
                    "old-allday": {"title": "Craft Fair", "allDay": true, "startDate": NOW-50, "endDateDuration": 86400000},
                    "open": {"title": "Open Swim", "startDate": NOW+1, "endDateDuration": 3600000},
                    "yoga1": {"title": "Yoga", "description": "Stretch by the lake", "audience": "adults",
                      "startDate": NOW+2, "endDateDuration": 3600000, "endDate": NOW+3, "resortLocationId": "pool", "recurrenceId": "yoga"},
                    "yoga2": {"title": "Yoga", "startDate": NOW+26, "endDateDuration": 3600000, "endDate": NOW+27,
                      "resortLocationId": "pool", "recurrenceId": "yoga"},
                    "yoga3": {"title": "Yoga", "startDate": NOW+50, "endDateDuration": 3600000, "endDate": NOW+51,
                      "resortLocationId": "pool", "recurrenceId": "yoga"}
                  }}}
                },
                "custom-forms": {"dinner-rsvp": {"title": "Dinner RSVP", "type": "rsvp", "formSchema": [
                  {"type": "select", "label": "Attending", "name": "rsvp-attending", "required": true,
                   "values": [{"label": "Yes"}, {"label": "No"}]}]}}
              }}
            }}
            """;

    /**
     * Set by setUpResort from the anonymous sign-in and used to build the users/<uid> and
     * user-written/.../<uid> paths the tests check.
     */
    protected String uid;

    /** Start times, relative to now, of the fixture's events. */
    public static long open() { return NOW + HOUR; }
    /**
     * These mirror the fixture's startDate offsets (yoga1 NOW+2, dinner NOW+4, campfire NOW+5); if
     * the fixture's hours change, these must change with them or the time assertions fail.
     */
    public static long yoga1() { return NOW + 2 * HOUR; }
    public static long dinner() { return NOW + 4 * HOUR; }
    public static long campfire() { return NOW + 5 * HOUR; }

    /** The fixture with each NOW+h / NOW-h replaced by that many hours from now, in ms. */
    public static String database() {
        // The group keeps its sign, and Long.parseLong accepts a leading '+', so "NOW-50" becomes
        // NOW − 50 × 3600000 = NOW − 180000000. The replacement is only digits and perhaps '-', so
        // it needs no escaping for replaceAll. endDateDuration values are literal milliseconds and
        // are left as they are.
        return java.util.regex.Pattern.compile("NOW([+-]\\d+)").matcher(DB)
                .replaceAll(m -> String.valueOf(NOW + Long.parseLong(m.group(1)) * HOUR));
    }

    /**
     * The database is loaded before the sign-in and the resort selection, so both run against the
     * fixture. The permission is granted as on a device that already allowed notifications, so
     * reminders can post without a prompt.
     */
    @Before
    public void setUpResort() {
        loadDatabase(database());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        uid = signInAnonymously();
        selectResort("resort-a");
    }

    // ---- jobs ----

    /** E1: the grid menu's calendar item opens the listing of upcoming events, soonest first. */
    @Test
    public void calendarMenuItemListsUpcomingEvents() {
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent());
        idle(2);
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // Without a layout the RecyclerView has no bound holders and
        // findViewHolderForAdapterPosition returns null; position 0 is the fixture's only
        // main-menu item, the calendar.
        layoutTall(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Intent next = nextStarted();
        assertEquals(AMCEventsListingActivity.class.getName(), next.getComponent().getClassName());

        AMCEventsListingActivity listing = launch(AMCEventsListingActivity.class, next);
        assertEquals("Resort Calendar", listing.getSupportActionBar().getTitle().toString());
        RecyclerView list = listing.findViewById(R.id.recycler_view);
        layoutTall(list);
        // Eight fixture events, six listed: Bingo ended at NOW−2h, and the all-day Craft Fair ends
        // at NOW−50h + 24h = NOW−26h, so both are dropped.
        assertEquals(6, list.getAdapter().getItemCount());
        // Row 1 is yoga1 (NOW+2h), after Open Swim at NOW+1h.
        View yoga = row(list, 1);
        assertEquals("Yoga", text(yoga, R.id.list_title));
        // yoga1 has no location field; the text comes from its resortLocationId "pool", whose
        // title is "Pool", shown with an "@" prefix.
        assertEquals("@Pool", text(yoga, R.id.list_location));
        // The expected time is formatted in the resort's time zone, not the test machine's.
        assertEquals(chicago("h:mm a", yoga1()), text(yoga, R.id.list_start_time));
    }

    /** An event read without its favourite flag goes through an intent's parcel as not favourite. */
    @Test
    public void eventWithoutFavouriteFlagTravelsBetweenScreens() {
        // The dinner record has no favourite field, so the read object has its default favourite
        // state.
        AMCEvent event = await(FirebaseDatabase.getInstance()
                .getReference("resort-navigator/location-data/resort-a/amc-events/calendars/rec-schedule/events/dinner")
                .get()).getValue(AMCEvent.class);
        // Writing the intent to a parcel and reading it back copies the event as if it passed
        // between activities; setDataPosition(0) rewinds the parcel before it is read.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("event", event).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent passed = Intent.CREATOR.createFromParcel(parcel);
        // Without the event class's loader the extras cannot rebuild the AMCEvent.
        passed.setExtrasClassLoader(AMCEvent.class.getClassLoader());
        AMCEvent copy = passed.getParcelableExtra("event");
        assertEquals("Dinner", copy.getTitle());
        assertFalse(copy.getFavorite());
    }

    /** E2: the star of a row favourites the event: the records, the agenda item and the reminder. */
    @Test
    public void starFavouritesEventWithReminder() {
        // Rows run Open Swim, Yoga, Dinner, Campfire, so row 3 is Campfire.
        RecyclerView list = openListing();
        row(list, 3).findViewById(R.id.imageview_favorite).performClick();   // Campfire
        idle();

        assertEquals(Boolean.TRUE, valueAt("resort-navigator/user-written/amc-events-favorites/campfire/" + uid));
        Map<?, ?> favourite = (Map<?, ?>) valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/campfire");
        assertEquals(Boolean.TRUE, favourite.get("favorite"));
        assertEquals(campfire(), ((Number) favourite.get("startDate")).longValue());
        // NOW+5h plus the 7200000 ms duration gives NOW+7h, the same instant as the fixture's
        // endDate.
        assertEquals(campfire() + 2 * HOUR, ((Number) favourite.get("endDate")).longValue());
        // 30 is the calendar config's priorNotificationTime for rec-schedule.
        assertEquals(30, ((Number) favourite.get("priorTime")).intValue());
        assertEquals("rec-schedule", favourite.get("eventContext"));
        // The fixture's location is "Fire Ring"; the favourite stores it with the same "@" prefix
        // the row shows.
        assertEquals("@Fire Ring", favourite.get("location"));
        assertEquals("resort-a", favourite.get("cLocationId"));
        Map<?, ?> agenda = (Map<?, ?>) valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/agenda/amcevent-campfire");
        assertEquals("Campfire", agenda.get("title"));
        assertEquals("rec-schedule", agenda.get("dbContext"));
        assertEquals("You will be reminded 30 minutes before the event.", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 30 minutes is 1800000 ms, so the reminder fires at NOW+5h − 1800000.
        assertEquals(campfire() - 30 * 60000L, alarm.triggerAtTime);
        // The pending intent's request code is expected to be the event id's String hashCode.
        assertEquals("campfire".hashCode(), shadowOf(alarm.operation).getRequestCode());
        assertEquals("@Fire Ring", shadowOf(alarm.operation).getSavedIntent().getStringExtra("EVENT_LOCATION"));
    }

    /** E3: the amcevent action opens the detail by id; "add to calendar" favourites it too. */
    @Test
    public void eventDetailShowsEventAndAddsItToCalendar() {
        // The fourth argument names the calendar the event id is looked up in.
        Intent intent = ResortNavigatorUtils.getActionIntent("amcevent", "yoga1", app, "rec-schedule");
        AMCEventDetailActivity detail = launch(AMCEventDetailActivity.class, intent);
        idle();

        assertEquals("Yoga", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Pool", text(detail.getWindow().getDecorView(), R.id.event_location));
        // The fixture's audience "adults" is expected capitalised as "Adults".
        assertEquals("Adults", text(detail.getWindow().getDecorView(), R.id.event_audience));
        // The end time is the start plus the one-hour endDateDuration.
        assertEquals(chicago("h:mm a", yoga1()) + " - " + chicago("h:mm a", yoga1() + HOUR),
                text(detail.getWindow().getDecorView(), R.id.event_time_time));
        TextView favourite = detail.findViewById(R.id.favorite_button);
        assertEquals("Add Favorite", favourite.getText().toString());

        // A RoboMenuItem with the item id drives the handler directly, without inflating or
        // tapping a menu.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        idle();
        Intent insert = nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(yoga1(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(yoga1() + HOUR, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // As on the detail, the calendar gets the resort location's title "Pool", since yoga1 has
        // no location field.
        assertEquals("Pool", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(Boolean.TRUE, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/yoga1/favorite"));
        assertEquals("Remove Favorite", ((TextView) detail.findViewById(R.id.favorite_button)).getText().toString());
    }

    /** E4: the RSVP icon of an RSVP event opens its form; answering Yes saves it and favourites the event. */
    @Test
    public void rsvpFormAnswerYesFavouritesEvent() {
        RecyclerView list = openListing();
        // Dinner has rsvpRequest set, so its star starts the RSVP form instead of favouriting at
        // once.
        row(list, 2).findViewById(R.id.imageview_favorite).performClick();   // Dinner
        Intent form = nextStarted();
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("dinner-rsvp", form.getStringExtra("formId"));

        String entry = answerRsvp(form, "Yes");

        // The answer is stored under the resort, the form key and the entry key the form returned.
        Map<?, ?> answer = (Map<?, ?>) valueAt("resort-navigator/user-written/resort-a/custom-forms/dinner-rsvp/" + entry);
        assertEquals("dinner", answer.get("eventId"));
        assertEquals("Dinner", answer.get("eventTitle"));
        assertEquals("rec-schedule", answer.get("eventContext"));
        // A select field is stored as a map whose "value" holds the chosen label.
        assertEquals("Yes", ((Map<?, ?>) answer.get("rsvp-attending")).get("value"));
        assertEquals("dinner", valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/custom-forms/dinner-rsvp/" + entry + "/eventId"));
        Map<?, ?> favourite = (Map<?, ?>) valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/dinner");
        assertEquals(Boolean.TRUE, favourite.get("favorite"));
        // The form is sent the row's location as eventLocation.
        assertEquals("@Lodge", favourite.get("location"));
        // The reminder is 30 minutes (1800000 ms) before Dinner's NOW+4h start.
        assertEquals(dinner() - 30 * 60000L, onlyAlarm().triggerAtTime);
    }

    /** E9: the listing's add button opens the new-event form; the event is written to that calendar. */
    @Test
    public void userCreatesOwnEventFromListing() {
        RecyclerView list = openListing();
        // The list's context is its activity, which holds the add button.
        AMCEventsListingActivity listing = (AMCEventsListingActivity) list.getContext();
        View fab = listing.findViewById(R.id.fab);
        // The button shows because the calendar config has allowUserCreated set.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent next = nextStarted();
        assertEquals(NewEventFormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rec-schedule", next.getStringExtra("dbContext"));

        NewEventFormActivity form = launch(NewEventFormActivity.class, next);
        RecyclerView fields = form.findViewById(R.id.recyclerView);
        layoutTall(fields);
        ((TextView) byText(fields, "Enter a title")).setText("Kayak Race");
        ((TextView) byText(fields, "Where is it?")).setText("Beach");
        byText(fields, "Select a date").performClick();
        // The date callback takes a zero-based month, so (2031, 6, 4) is the 4th of July 2031.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((ShadowDatePickerDialog) shadowOf(date)).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), 2031, 6, 4);
        layoutTall(fields);
        // Each call fills the first time field still showing its hint; this one is the start, at
        // 22:00.
        pickTime(fields, 22, 0);
        pickTime(fields, 1, 30);   // the end field: before the start, so the next day
        byText(fields, "Submit").performClick();
        idle();

        assertTrue(form.isFinishing());
        assertEquals("Your event was added.", ShadowToast.getTextOfLatestToast());
        Map<?, ?> events = (Map<?, ?>) valueAt("resort-navigator/location-data/resort-a/amc-events/calendars/rec-schedule/events");
        Map<?, ?> created = null;
        // The new event's key is generated, so it is found by title; its stored id must equal that
        // key.
        for (Map.Entry<?, ?> e : events.entrySet()) {
            if ("Kayak Race".equals(((Map<?, ?>) e.getValue()).get("title"))) {
                created = (Map<?, ?>) e.getValue();
                assertEquals(e.getKey(), created.get("id"));
            }
        }
        assertNotNull(created);
        // Joda months are one-based, hence 7 for the picker's 6; the date and time are read in the
        // resort's zone.
        long start = new org.joda.time.DateTime(2031, 7, 4, 22, 0, DateTimeZone.forID("America/Chicago")).getMillis();
        assertEquals(start, ((Number) created.get("startDate")).longValue());
        // 22:00 to 01:30 the next day is 3.5 hours: 3 × 3600000 + 1800000 = 12600000 ms.
        assertEquals(3 * HOUR + HOUR / 2, ((Number) created.get("endDateDuration")).longValue());
        assertEquals("Beach", created.get("location"));
        assertEquals(uid, created.get("createdBy"));
    }

    // ---- rules ----

    /**
     * Which events list: ended ones (endDate past) and all-day ones whose start plus duration is
     * past are left out, one with no endDate stays; the rest by start time, not database order.
     */
    @Test
    public void listingKeepsUpcomingEventsInStartOrder() {
        RecyclerView list = openListing();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.list_title));
        }
        // Start order is NOW+1, +2, +4, +5, +26, +50 hours, though the fixture lists Campfire and
        // Dinner first.
        assertEquals(List.of("Open Swim", "Yoga", "Dinner", "Campfire", "Yoga", "Yoga"), titles);
        // The first event of a day carries the day header; the next one that day does not.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.list_start_date).getVisibility());
        // The day header is formatted in the resort's zone.
        assertEquals(chicago("EEEE, MMMM d", open()), text(row(list, 0), R.id.list_start_date));
    }

    /**
     * Recurrences: favouriting one occurrence offers the later ones ("Favorite All"), which
     * favourites and reminds each; unfavouriting offers "Unfavorite All", which clears them all.
     */
    @Test
    public void favouriteAllAndUnfavouriteAllRecurrences() {
        RecyclerView list = openListing();
        // Row 1 is yoga1; yoga2 and yoga3 share its recurrenceId "yoga" and start later, hence "2
        // more times".
        row(list, 1).findViewById(R.id.imageview_favorite).performClick();   // first Yoga
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This event repeats 2 more times. Add all of them to your agenda?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Favorite All", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String id : List.of("yoga1", "yoga2", "yoga3")) {
            assertEquals(id, Boolean.TRUE, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/" + id + "/favorite"));
            assertEquals(id, Boolean.TRUE, valueAt("resort-navigator/user-written/amc-events-favorites/" + id + "/" + uid));
            // Each agenda item carries the occurrence's resortLocationId as locationKey.
            assertEquals(id, "pool", valueAt("resort-navigator/users/" + uid
                    + "/campground-locations/resort-a/agenda/amcevent-" + id + "/locationKey"));
        }
        // One reminder per occurrence: three alarms.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // Laid out again after the writes so that row 1 is bound afresh before its star is
        // clicked.
        layoutTall(list);
        row(list, 1).findViewById(R.id.imageview_favorite).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unfavorite All", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String id : List.of("yoga1", "yoga2", "yoga3")) {
            assertEquals(id, Boolean.FALSE, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/" + id + "/favorite"));
            assertNull(id, valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/agenda/amcevent-" + id));
        }
        // Unfavouriting all of them cancels every one of the three reminders.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /**
     * The RSVP answer: opening the form again finds the earlier answer for the event and edits that
     * entry; answering No then unfavourites the event and drops its reminder and agenda item.
     */
    @Test
    public void rsvpAnswerNoUnfavouritesTheSameEntry() {
        RecyclerView list = openListing();
        // Row 2 is Dinner, the RSVP event.
        row(list, 2).findViewById(R.id.imageview_favorite).performClick();
        Intent form = nextStarted();
        String first = answerRsvp(form, "Yes");
        // The Yes answer favourites Dinner and schedules its one reminder.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // The same form intent is opened again, so the form is expected to find the earlier answer
        // for this event.
        String second = answerRsvp(form, "No");

        // Equal keys show the entry was edited, not added; the next line checks that only one
        // entry exists.
        assertEquals(first, second);
        assertEquals(1, ((Map<?, ?>) valueAt("resort-navigator/user-written/resort-a/custom-forms/dinner-rsvp")).size());
        assertEquals("No", valueAt("resort-navigator/user-written/resort-a/custom-forms/dinner-rsvp/" + first + "/rsvp-attending/value"));
        assertEquals(Boolean.FALSE, valueAt("resort-navigator/users/" + uid + "/amc-events-favorites/dinner/favorite"));
        assertEquals(Boolean.FALSE, valueAt("resort-navigator/user-written/amc-events-favorites/dinner/" + uid));
        assertNull(valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/agenda/amcevent-dinner"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /**
     * With nobody signed in the listing still shows once its loads are done, and a row's star
     * saves nothing; a detail whose resort location is gone shows, and sends to the calendar, the
     * event's own location, and its favourite and calendar actions save nothing.
     */
    @Test
    public void withoutUserListingAndDetailShowAndSaveNothing() {
        // Points Campfire at a location id that the fixture's locations do not have (only "pool"),
        // so the detail cannot resolve it.
        FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/resort-a/amc-events/calendars"
                + "/rec-schedule/events/campfire/resortLocationId").setValue("area/gone");
        // setUpResort's uid is still set, but no user is signed in from here on.
        FirebaseAuth.getInstance().signOut();
        RecyclerView list = openListing();
        assertEquals(6, list.getAdapter().getItemCount());
        row(list, 3).findViewById(R.id.imageview_favorite).performClick();   // Campfire
        idle();

        AMCEventDetailActivity detail = launch(AMCEventDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("amcevent", "campfire", app, "rec-schedule"));
        idle();
        // With the resort location unresolved, the event's own location field is shown without the
        // "@" prefix.
        assertEquals("Fire Ring", text(detail, R.id.event_location));
        // Neither this tap nor the calendar action below may write anything without a user.
        detail.findViewById(R.id.favorite_button).performClick();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        idle();
        assertEquals("Fire Ring", nextStarted().getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The whole favourites node stays absent: neither the row's star nor the detail wrote to
        // it.
        assertNull(valueAt("resort-navigator/user-written/amc-events-favorites"));
    }

    /**
     * A second listing of another calendar leaves the first one's events as they were; closing
     * a listing removes its database listeners.
     */
    @Test
    public void secondCalendarKeepsTheFirstAndClosingReleasesItsListeners() {
        // A second calendar, "kids", with one event at NOW+1h, so its listing should show exactly
        // one row.
        FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/resort-a/amc-events/calendars/kids/events/k1")
                .setValue(Map.of("title", "Crafts", "startDate", open(), "endDateDuration", HOUR));
        RecyclerView first = openListing();
        // The listener count with only the first listing open, to compare with after the second
        // one closes.
        int listeners = listenersOn("amc-events");
        // Kept as a controller so the second listing can be taken through its lifecycle to
        // destroy.
        ActivityController<AMCEventsListingActivity> second = Robolectric.buildActivity(AMCEventsListingActivity.class,
                ResortNavigatorUtils.getActionIntent("amc-events", "kids", app, new ArrayList<>())).setup();
        idle();
        assertEquals(1, ((RecyclerView) second.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The first listing still has its six rows after the second calendar loaded.
        assertEquals(6, first.getAdapter().getItemCount());

        // Driving pause, stop and destroy runs the teardown callbacks; the count must return to
        // its earlier value.
        second.pause().stop().destroy();
        assertEquals(listeners, listenersOn("amc-events"));
    }

    // ---- helpers ----

    /** Opens the calendar as its grid item does and gives its laid-out list. */
    public static RecyclerView openListing() {
        // An empty list as the last argument, as the grid item passes it.
        Intent intent = ResortNavigatorUtils.getActionIntent("amc-events", "rec-schedule",
                RuntimeEnvironment.getApplication(), new ArrayList<>());
        AMCEventsListingActivity listing = launch(AMCEventsListingActivity.class, intent);
        RecyclerView list = listing.findViewById(R.id.recycler_view);
        // Laid out so that callers can fetch rows with row() straight away.
        layoutTall(list);
        return list;
    }

    /** Opens the RSVP form, picks the answer, submits, and gives the entry key it returned. */
    String answerRsvp(Intent formIntent, String attending) {
        // Built from the intent each time, so calling this twice with one intent opens a fresh
        // form each time.
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        idle(2);
        RecyclerView fields = form.findViewById(R.id.recyclerView);
        layoutTall(fields);
        // A required field's label is shown with " *" after it.
        View label = byText(fields, "Attending *");
        ViewGroup fieldRow = (ViewGroup) label.getParent();
        // The field's clickable control is the view right after its label in the same row;
        // clicking it opens the options dialog.
        fieldRow.getChildAt(fieldRow.indexOfChild(label) + 1).performClick();
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is "Yes" and item 1 is "No", in the order of the schema's values.
        shadowOf(options).clickOnItem("Yes".equals(attending) ? 0 : 1);
        // Laid out again so the Submit row is bound before byText searches for it.
        layoutTall(fields);
        byText(fields, "Submit").performClick();
        idle(2);
        assertTrue(form.isFinishing());
        // The finished form hands back the saved entry's key as "formEntryKey".
        return shadowOf(form).getResultIntent().getStringExtra("formEntryKey");
    }

    /** Picks a time in the first still empty time field of a form. */
    static void pickTime(RecyclerView fields, int hour, int minute) {
        // byText matches a hint only while the field is empty, so after one field is filled the
        // next call finds the following empty one.
        byText(fields, "Select a time").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker; the positive button then delivers the time to the form's
        // listener.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Re-laid out so the filled field and any rows that follow are bound.
        layoutTall(fields);
    }

    ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Fails the test unless exactly one alarm is scheduled.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** Lays a list out tall enough that every row is bound. */
    public static void layoutTall(RecyclerView list) {
        // Exact measure specs of 1080 × 20000 px make the list far taller than the fixture's rows,
        // so every row is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    public static View row(RecyclerView list, int position) {
        // Throws NullPointerException if the position has no bound holder, for example when the
        // list was not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view under root whose text or hint is the given text. */
    public static View byText(View root, String text) {
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            // The hint counts only when the text is empty, so a field that is already filled no
            // longer matches its hint.
            if (text.equals(view.getText().toString()) || (view.getText().length() == 0
                    && view.getHint() != null && text.equals(view.getHint().toString()))) {
                return view;
            }
        }
        // The search is depth-first in child order, so the first match in tree order wins.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view under root matches, including a root that is neither a TextView nor a
        // ViewGroup.
        return null;
    }

    public static String chicago(String pattern, long millis) {
        // Prints millis in America/Chicago, the resort's timeZone in the fixture, so expected
        // strings match what the screens show.
        return DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.forID("America/Chicago")).print(millis);
    }
}
