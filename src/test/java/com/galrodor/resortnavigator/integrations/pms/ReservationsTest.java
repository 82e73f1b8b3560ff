package com.galrodor.resortnavigator.integrations.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.SplashActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * H4 to H6: my reservations from the property-management system with their charges, the in-house
 * status refreshed at launch, and the item inventory call; then upcoming against past stays.
 */
public class ReservationsTest extends AppTestCase {

    private static final String DB = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a", "requestLocation": false,
                "splash-screen-data": {"closeEnabled": true, "displaySeconds": 0}}},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF"}},
              "location-data": {"resort-a": {"config": {"pms": {"pmsSystem": "campspot"}},
                "main-menu": {"item-1": {"id": "activities", "uniqueId": "activities", "name": "Activities",
                  "type": "simple", "dbContext": "activities", "grid": true}}}}}}
            """;

    private static final long DAY = 24L * 60 * 60 * 1000;

    private String uid;

    @Before
    public void setUpReservations() {
        loadDatabase(DB);
        long now = System.currentTimeMillis();
        // Ann: a past stay, one in house now and one to come; Bob has none.
        String services = "{\"pms\": {\"resort-a\": {"
                + "\"bookings\": ["
                + booking("R1", "A1", now - 40 * DAY, now - 35 * DAY)
                + "," + booking("R2", "A2", now - DAY, now + 2 * DAY)
                + "," + booking("R3", "A3", now + 30 * DAY, now + 33 * DAY) + "],"
                + "\"charges\": {\"A1\": [{\"description\": \"Note\"}], \"A2\": [{\"amount\": 40.0, \"description\": \"Site fee\"},"
                + " {\"amount\": 12.5, \"description\": \"Firewood\"}, {\"amount\": -2.25, \"description\": \"Coupon\"}]},"
                + "\"inventory\": {\"firewood\": 7}}}}";
        loadServices(services);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        selectResort("resort-a");
    }

    private static String booking(String id, String account, long arrival, long departure) {
        return "{\"id\": \"" + id + "\", \"accountID\": \"" + account + "\", \"email\": \"ann@example.org\","
                + " \"arrival\": " + arrival + ", \"departure\": " + departure + ", \"cancelled\": false,"
                + " \"hasCheckedIn\": false, \"hasCheckedOut\": false, \"siteName\": \"Site 4\"}";
    }

    private PMSReservationsActivity openReservations() {
        PMSReservationsActivity screen = launch(PMSReservationsActivity.class,
                ResortNavigatorUtils.getActionIntent("myReservations", "", app));
        idle();
        return screen;
    }

    /** The row at the position, bound as the list shows it. */
    private static PMSReservationsAdapter.MyHolder row(PMSReservationsActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        PMSReservationsAdapter adapter = (PMSReservationsAdapter) list.getAdapter();
        PMSReservationsAdapter.MyHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** H4: my reservations; opening the stay in house lists its charges under their total. */
    @Test
    public void reservationShowsItsChargesAndTotal() {
        uid = signInWithEmail("ann@example.org", "Guest");
        PMSReservationsActivity screen = openReservations();

        PMSReservationsAdapter.MyHolder stay = row(screen, 2);
        assertEquals("#R2", stay.bookingIdTextView.getText().toString());
        stay.headerLinearLayout.performClick();
        idle();
        assertEquals("$50.25", stay.amountTextView.getText().toString());
        assertEquals(3, stay.chargesRecyclerView.getAdapter().getItemCount());
    }

    /** A row reused for another stay starts collapsed; a charge that cannot be read still ends the loading. */
    @Test
    public void reusedRowStartsCollapsedAndAnUnreadableChargeEndsTheLoading() {
        uid = signInWithEmail("ann@example.org", "Guest");
        PMSReservationsActivity screen = openReservations();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        PMSReservationsAdapter adapter = (PMSReservationsAdapter) list.getAdapter();
        PMSReservationsAdapter.MyHolder holder = row(screen, 2);
        holder.headerLinearLayout.performClick();
        idle();
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.contentWrapperRelativeLayout.getVisibility());
        assertEquals("", holder.amountTextView.getText().toString());

        // The past stay's account has a charge with no amount.
        PMSReservationsAdapter.MyHolder past = row(screen, 4);
        past.headerLinearLayout.performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Stays still to end (upcoming, latest arrival first) come before stays whose departure is
     * past, each under its header; being in house now is kept and subscribed. An account without stays is told so and may
     * log out.
     */
    @Test
    public void upcomingStaysComeBeforePastOnes() {
        uid = signInWithEmail("ann@example.org", "Guest");
        PMSReservationsActivity screen = openReservations();

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Current and Upcoming Reservations", row(screen, 0).spacerTextView.getText().toString());
        assertEquals("#R3", row(screen, 1).bookingIdTextView.getText().toString());
        assertEquals("#R2", row(screen, 2).bookingIdTextView.getText().toString());
        assertEquals("Previous Reservations", row(screen, 3).spacerTextView.getText().toString());
        assertEquals(android.view.View.VISIBLE, row(screen, 3).spacerTextView.getVisibility());
        assertEquals("#R1", row(screen, 4).bookingIdTextView.getText().toString());
        assertTrue(prefs().getBoolean("isInHouse", false));
        assertEquals(true, valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/subscriptions/subscribedTopics/subscribeInHouse"));

        signInWithEmail("bob@example.org", "Guest");
        openReservations();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("bob@example.org", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .replaceAll(".*: ", ""));
        assertFalse(prefs().getBoolean("isInHouse", true));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent login = nextStarted();
        assertTrue(login.getBooleanExtra("logout", false));
    }

    /** A guest not signed in is sent to log in first; back signed in, the stays load and nothing stays waiting. */
    @Test
    public void guestLogsInBeforeTheirReservations() {
        signInAnonymously();
        ActivityController<PMSReservationsActivity> controller = Robolectric.buildActivity(PMSReservationsActivity.class,
                ResortNavigatorUtils.getActionIntent("myReservations", "", app)).setup();
        idle();
        Intent login = nextStarted();
        assertEquals(app.getString(R.string.activity_login), login.getComponent().getClassName());

        controller.pause();
        uid = signInWithEmail("ann@example.org", "Guest");
        shadowOf(controller.get()).receiveResult(login, Activity.RESULT_OK, null);
        controller.resume();
        idle();

        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** H5: a signed-in guest's launch asks whether they are in house now, and subscribes them. */
    @Test
    public void launchRefreshesTheInHouseStatus() {
        uid = signInWithEmail("ann@example.org", "Guest");

        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(5);

        assertTrue(prefs().getBoolean("isInHouse", false));
        assertEquals(true, valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/subscriptions/subscribedTopics/subscribeInHouse"));
    }

    /** H6: the item inventory call answers the count left to the caller's handler. */
    @Test
    public void inventoryCallAnswersTheCountLeft() {
        uid = signInWithEmail("ann@example.org", "Guest");
        int[] count = {-1};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                count[0] = msg.arg1;
            }
        };

        PMSIntegrationUtils.checkInventory(app, "firewood", handler);
        idle();

        assertEquals(7, count[0]);
    }
}
