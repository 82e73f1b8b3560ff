package com.galrodor.resortnavigator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * H1 to H3: booking on the scheduling site's page (its confirmation URL handed to the page's
 * WebViewClient), the booking's reminder and follow-up alarms, and the booking detail with its
 * reschedule; then the rules they rest on.
 */
public class BookingJobsTest extends AppTestCase {

    private static final String DB = """
            {"resort-navigator": {
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF"}},
              "location-data": {"resort-a": {"bookings": {
                "kayak": {"title": "Kayak Rental", "owner": "11", "calendarId": "22", "postBookingAction": "store",
                  "postBookingKey": "kayak-fee", "passQuantity": true, "priorNotificationTimeFrame": 30},
                "tour": {"title": "Lake Tour", "owner": "11", "calendarId": "23", "expectMultiple": true,
                  "expectMultipleText": "Book one slot per guest"}}}}}}
            """;

    /** The scheduling site's records: two appointments, both well ahead. */
    private static final String SERVICES = """
            {"acuity": {"resort-a": [
              {"id": 501, "datetime": "2030-06-01T10:00:00-05:00", "duration": "30",
               "confirmationPage": "https://app.acuityscheduling.com/schedule.php?owner=11&action=appt&id=c501"},
              {"id": 502, "datetime": "2030-06-01T10:30:00-05:00", "duration": "30",
               "confirmationPage": "https://app.acuityscheduling.com/schedule.php?owner=11&action=appt&id=c502"}]}}
            """;

    /** The page the site shows once an appointment is made. */
    private static final String CONFIRMED = "https://app.acuityscheduling.com/schedule.php?owner=11&calendarID=22&action=appt";

    private File services;
    private String uid;

    @Before
    public void setUpBookings() throws Exception {
        loadDatabase(DB);
        services = loadServices(SERVICES);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        uid = signInWithEmail("ann@example.org", "Ann Lee");
        selectResort("resort-a");
    }

    /** Opens the booking page of the action "booking" and hands its client the given URL. */
    private BookingWebActivity book(String bookingKey, String url) {
        BookingWebActivity screen = launch(BookingWebActivity.class,
                ResortNavigatorUtils.getActionIntent("booking", bookingKey, app));
        visit(screen, url);
        return screen;
    }

    private static void visit(BookingWebActivity screen, String url) {
        WebView web = screen.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        idle();
    }

    private String bookings() {
        return "resort-navigator/user-written/resort-a/bookings/" + uid;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> stored(String apptId) {
        return (Map<String, Object>) valueAt(bookings() + "/" + apptId);
    }

    private JsonObject appointment(int index) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("acuity").getAsJsonArray("resort-a").get(index).getAsJsonObject();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The last notification shown with that title, or null. */
    private Notification notification(String title) {
        Notification found = null;
        for (Notification notification : notifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = notification;
            }
        }
        return found;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A copy of the intent of the scheduled booking alarm at the given stage, or null. */
    private Intent alarmAt(int stage) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra(BookingAlarmReceiver.BOOKING_ALARM_ACTION, 0) == stage) {
                return new Intent(intent);
            }
        }
        return null;
    }

    /** H1: the prefilled page, its confirmation stored with an agenda item, alarms, then the purchase. */
    @Test
    public void bookingPageConfirmationStoresTheAppointment() {
        BookingWebActivity screen = launch(BookingWebActivity.class,
                ResortNavigatorUtils.getActionIntent("booking", "kayak", app));
        WebView web = screen.findViewById(R.id.web_view);
        assertEquals("https://app.acuityscheduling.com/schedule.php?owner=11&calendarID=22"
                + "&firstName=Ann&lastName=Lee&email=ann@example.org", shadowOf(web).getLastLoadedUrl());

        visit(screen, CONFIRMED + "&apptId=501&id%5B%5D=501");

        Map<String, Object> booking = stored("501");
        assertEquals("kayak", booking.get("bookingKey"));
        assertEquals("2030-06-01T10:00:00-05:00", booking.get("datetime"));
        Map<?, ?> agenda = (Map<?, ?>) valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/agenda/acuityBooking-501");
        assertEquals("Kayak Rental", agenda.get("title"));
        // The reminder before the start and the check that the purchase follows.
        assertNotNull(alarmAt(BookingAlarmReceiver.BOOKING_ACTION_PRIOR_TIME));
        assertNotNull(alarmAt(BookingAlarmReceiver.BOOKING_ACTION_FIRST_CHECK));
        Intent purchase = nextStarted();
        assertEquals(app.getString(R.string.activity_store_detail), purchase.getComponent().getClassName());
        assertEquals("kayak-fee", purchase.getStringExtra("storeItemKey"));
        assertEquals("1", purchase.getStringExtra("quantity"));
        assertTrue(screen.isFinishing());
    }

    /** H2: the booking's reminder before the start opens it; its first check nags for the purchase. */
    @Test
    public void bookingAlarmsRemindAndAskForThePurchase() {
        book("kayak", CONFIRMED + "&apptId=501&id%5B%5D=501");

        new BookingAlarmReceiver().onReceive(app, alarmAt(BookingAlarmReceiver.BOOKING_ACTION_PRIOR_TIME));
        Notification reminder = notification("Kayak Rental");
        assertEquals(BookingDetailActivity.class.getName(), opens(reminder).getComponent().getClassName());
        assertEquals("501", opens(reminder).getStringExtra("itemKey"));

        new BookingAlarmReceiver().onReceive(app, alarmAt(BookingAlarmReceiver.BOOKING_ACTION_FIRST_CHECK));
        Notification nag = notification("Please Complete Purchase");
        assertEquals("kayak-fee", opens(nag).getStringExtra("storeItemKey"));
    }

    /** H3: the detail of a booked appointment, and rescheduling it on its page. */
    @Test
    public void bookingDetailReschedulesTheAppointment() throws Exception {
        book("kayak", CONFIRMED + "&apptId=501&id%5B%5D=501");
        nextStarted();
        // Paid after booking (else the booking page first offers to restart the unpaid booking).
        Map<?, ?> agenda = (Map<?, ?>) valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/agenda/acuityBooking-501");
        prefs().edit().putLong("storekayak-fee", ((Number) agenda.get("createTime")).longValue() + 1).commit();

        BookingDetailActivity detail = launch(BookingDetailActivity.class,
                ResortNavigatorUtils.getActionIntent("acuityBooking", "501", app));
        assertEquals("Kayak Rental", ((TextView) detail.findViewById(R.id.list_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.booking_id_detail)).getText().toString().contains("501"));
        LinearLayout buttons = detail.findViewById(R.id.button_bar);
        buttons.getChildAt(0).performClick();
        Intent reschedule = nextStarted();
        assertEquals("reschedule", reschedule.getStringExtra("action"));

        // The site moves the appointment; its page confirms it for the client (admin=0).
        JsonObject moved = appointment(0);
        moved.addProperty("datetime", "2030-06-02T09:00:00-05:00");
        services = loadServices("{\"acuity\": {\"resort-a\": [" + moved + "]}}");
        BookingWebActivity page = launch(BookingWebActivity.class, reschedule);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(moved.get("confirmationPage").getAsString(), shadowOf(web).getLastLoadedUrl());
        visit(page, CONFIRMED + "&apptId=777&id%5B%5D=501&admin=0");

        assertEquals("2030-06-02T09:00:00-05:00", stored("501").get("datetime"));
        assertTrue(page.isFinishing());
        // No second purchase: a reschedule skips the post-booking action.
        assertNull(nextStarted());
    }

    /** The confirmation URL's ids: every "id[]" is booked; other pages of the site book nothing. */
    @Test
    public void confirmationUrlGivesTheAppointmentIds() {
        BookingWebActivity screen = launch(BookingWebActivity.class,
                ResortNavigatorUtils.getActionIntent("booking", "kayak", app));
        visit(screen, "https://app.acuityscheduling.com/schedule.php?owner=11&calendarID=22&action=showCalendar");
        assertNull(valueAt(bookings()));

        visit(screen, CONFIRMED + "&apptId=501&id%5B%5D=501&id%5B%5D=502");
        assertNotNull(stored("501"));
        assertNotNull(stored("502"));
        assertEquals("2", nextStarted().getStringExtra("quantity"));
    }

    /** A single slot where several are expected: asked first; Rebook cancels it and reloads the page. */
    @Test
    public void singleSlotOfAMultipleBookingIsQueried() throws Exception {
        BookingWebActivity screen = book("tour", CONFIRMED + "&apptId=501&id%5B%5D=501");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Book one slot per guest", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(valueAt(bookings()));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(appointment(0).get("canceled").getAsBoolean());
        assertEquals("Incorrect Quantity", appointment(0).get("cancelNote").getAsString());
        assertEquals("https://app.acuityscheduling.com/schedule.php?owner=11&calendarID=23"
                + "&firstName=Ann&lastName=Lee&email=ann@example.org",
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());

        visit(screen, CONFIRMED + "&apptId=501&id%5B%5D=501");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(stored("501"));
    }

    /** A cancelled booking takes its reminder and every follow-up check with it. */
    @Test
    public void cancelledBookingStopsItsFollowUpChecks() {
        book("kayak", CONFIRMED + "&apptId=501&id%5B%5D=501");
        new BookingAlarmReceiver().onReceive(app, alarmAt(BookingAlarmReceiver.BOOKING_ACTION_FIRST_CHECK));
        assertNotNull(alarmAt(2));

        BookingAlarmReceiver.removeNotification(app, "501");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Follow-up stages: each unpaid check nags and re-arms one stage on; the third releases the
     * booking (cancelled on the site, removed with its agenda item) and offers to rebook. A purchase
     * made after the booking stops the checks.
     */
    @Test
    public void unpaidBookingIsReleasedAtTheThirdCheck() throws Exception {
        book("kayak", CONFIRMED + "&apptId=501&id%5B%5D=501");
        Intent check = alarmAt(BookingAlarmReceiver.BOOKING_ACTION_FIRST_CHECK);

        new BookingAlarmReceiver().onReceive(app, check);
        Intent second = alarmAt(2);
        assertNotNull(second);
        new BookingAlarmReceiver().onReceive(app, second);
        Intent third = alarmAt(BookingAlarmReceiver.BOOKING_ACTION_REMOVAL);
        assertNotNull(third);
        assertNotNull(stored("501"));

        new BookingAlarmReceiver().onReceive(app, third);
        idle();
        assertNull(stored("501"));
        assertNull(valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/agenda/acuityBooking-501"));
        assertEquals("Did not complete purchase within 30 minutes of booking", appointment(0).get("cancelNote").getAsString());
        Notification release = notification("Booking Release");
        assertEquals(BookingWebActivity.class.getName(), opens(release).getComponent().getClassName());
        assertEquals("kayak", opens(release).getStringExtra("itemKey"));

        // Paid: the purchase time (written by the store as "store" + key) is after the booking.
        int before = notifications().size();
        prefs().edit().putLong("storekayak-fee", check.getLongExtra(BookingAlarmReceiver.SUBMITTED_MILLIS, 0) + 1).commit();
        new BookingAlarmReceiver().onReceive(app, check);
        assertEquals(before, notifications().size());
    }
}
