/*
 * Robolectric tests for ordering a campsite delivery: they load a resort whose menu has a delivery
 * item and two deliveries, sign in by email, and fill the order screen through its text fields,
 * spinners and date and time picker dialogs. Submitting is checked by the toast shown and by the
 * single record written under the resort's user-written deliveries path. The early delivery drives
 * the after-hours refusal, and the ice delivery, with a 30 minute lead, drives the rest.
 */
package com.galrodor.resortnavigator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** G9: a campsite delivery ordered from the menu, and the order screen's time and field checks. */
public class CampsiteDeliveryTest extends AppTestCase {

    /**
     * Hours template for all seven days: %1$s refers to the single format argument, so one open
     * and close pair is repeated for every day.
     */
    private static final String DAYS = "\"Sun\": [%1$s], \"Mon\": [%1$s], \"Tue\": [%1$s], \"Wed\": [%1$s], "
            + "\"Thu\": [%1$s], \"Fri\": [%1$s], \"Sat\": [%1$s]";

    /**
     * The LATE and EARLY placeholders are replaced by a full week of hours, giving ice 6:00 AM to
     * 11:59 PM and early 12:00 AM to 12:01 AM on every day.
     */
    private static final String DB = """
            {"resort-navigator": {
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF"}},
              "location-data": {"resort-a": {
                "main-menu": {"item-1": {"id": "ice", "uniqueId": "ice", "name": "Deliveries",
                  "type": "campsite_delivery", "grid": true}},
                "campsite-deliveries": {
                  "ice": {"title": "Ice", "hours": {LATE}, "minDeliveryTime": 30,
                    "selections": {"Bag size": [{"title": "Small", "rate": 3.0}, {"title": "Large", "rate": 5.0}]},
                    "rates": [{"title": "Single", "rate": 0.0}, {"title": "Family", "rate": 10.0}]},
                  "early": {"title": "Early ice", "hours": {EARLY}, "minDeliveryTime": 30}
                }
              }}
            }}
            """.replace("LATE", String.format(DAYS, "{\"open\": \"6:00 AM\", \"close\": \"11:59 PM\"}"))
            .replace("EARLY", String.format(DAYS, "{\"open\": \"12:00 AM\", \"close\": \"12:01 AM\"}"));

    /**
     * Submitted orders land here, under the resort key, and the tests read them back from this
     * path.
     */
    private static final String DELIVERIES = "resort-navigator/user-written/resort-a/campsite-deliveries";

    /**
     * The database is loaded first, then the camper signs in and resort-a is selected; the uid is
     * returned so stored orders can be matched to it.
     */
    private String signIn() {
        loadDatabase(DB);
        String uid = signInWithEmail("camper@example.org", "Camper");
        selectResort("resort-a");
        return uid;
    }

    /** The order screen for the delivery of that key, as the listing opens it. */
    private CampsiteDeliveryOrderActivity orderScreen(String key) {
        // The delivery is read straight from the database, and its key is set by hand because the
        // fixture's values hold no key; the object is then passed as an extra named by its class.
        DataSnapshot snapshot = await(FirebaseUtils.getDatabaseLocationRef(app).child("campsite-deliveries").child(key).get());
        CampsiteDelivery delivery = snapshot.getValue(CampsiteDelivery.class);
        delivery.setKey(key);
        return launch(CampsiteDeliveryOrderActivity.class, new Intent(app, CampsiteDeliveryOrderActivity.class)
                .putExtra(CampsiteDelivery.class.getName(), delivery));
    }

    /**
     * Each picker is opened by clicking its field and idling so the dialog exists; the latest
     * dialog is then set and confirmed with its positive button, and a final idle lets the screen
     * react to the choice.
     */
    private static void pickDate(Activity activity, Calendar day) {
        activity.findViewById(R.id.startdatetext).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(Activity activity, int hour, int minute) {
        activity.findViewById(R.id.starttimetext).performClick();
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fails unless exactly one order has been written, then returns that order's map.
     */
    private static Map<?, ?> onlyDelivery() {
        Map<?, ?> deliveries = (Map<?, ?>) valueAt(DELIVERIES);
        assertEquals(1, deliveries.size());
        return (Map<?, ?>) deliveries.values().iterator().next();
    }

    @Test
    public void menuItemListsDeliveriesAndOrdersOne() {
        String uid = signIn();
        GridMenuItem item = await(FirebaseUtils.getDatabaseLocationRef(app).child("main-menu/item-1").get())
                .getValue(GridMenuItem.class);
        CampgroundLocation location = ResortNavigatorUtils.getCampgroundLocation(app);
        Intent open = ResortNavigatorUtils.getIntentForMenuItem(item, app, location);
        CampsiteDeliveryListingActivity listing = launch(CampsiteDeliveryListingActivity.class, open);
        RecyclerView rows = listing.findViewById(R.id.recycler_view);
        // Both deliveries are listed, and position 1 is expected to be the ice row that the
        // assertions below name.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recreation).performClick();

        Intent next = nextStarted();
        assertEquals(CampsiteDeliveryOrderActivity.class.getName(), next.getComponent().getClassName());
        CampsiteDeliveryOrderActivity order = launch(CampsiteDeliveryOrderActivity.class, next);
        assertEquals("Ice", order.getSupportActionBar().getTitle().toString());
        // Site and quantity are typed; index 1 on the selection and rate spinners chooses Large
        // and Family.
        type(order, R.id.site_number, "B12");
        type(order, R.id.quantitytext, "2");
        ((Spinner) order.findViewById(R.id.selectionSpinner)).setSelection(1);
        ((Spinner) order.findViewById(R.id.rateSpinner)).setSelection(1);
        // The date is one day ahead, so 10:30 AM is inside the 6:00 AM to 11:59 PM hours and never
        // in the past.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(order, tomorrow);
        pickTime(order, 10, 30);
        order.findViewById(R.id.submit).performClick();
        idle();

        assertEquals(app.getString(R.string.order_placed), ShadowToast.getTextOfLatestToast());
        Map<?, ?> delivery = onlyDelivery();
        assertEquals(uid, delivery.get("uid"));
        assertEquals("B12", delivery.get("siteNumber"));
        // Integers come back from the database as Long, hence 2L.
        assertEquals(2L, delivery.get("quantity"));
        assertEquals("Large", delivery.get("selection"));
        assertEquals("Family", delivery.get("packageLabel"));
        // The stored price matches the Family rate of 10.0 alone, not the Large selection's 5.0
        // and not doubled for a quantity of 2.
        assertEquals(10.0, ((Number) delivery.get("price")).doubleValue(), 0.001);
        assertEquals("ice", delivery.get("campsiteDeliveryKey"));
        // The expected time is tomorrow at 10:30:00 with the current milliseconds kept, so the
        // one-second tolerance absorbs them.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        assertTrue(Math.abs(tomorrow.getTimeInMillis() - ((Number) delivery.get("deliveryTime")).longValue()) < 1000);
        assertTrue(order.isFinishing());
    }

    @Test
    public void timePickerRefusesTimesAfterHoursOrInThePast() {
        signIn();
        CampsiteDeliveryOrderActivity early = orderScreen("early");
        String shown = ((EditText) early.findViewById(R.id.starttimetext)).getText().toString();
        // Any time after 12:01 AM is after hours for the early delivery, so 11:59 PM is refused
        // with a toast naming the close time.
        pickTime(early, 23, 59);
        assertEquals("Your selected time is after hours. Please select a time prior to 12:01 AM today.",
                ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the prefilled time shown.
        assertEquals(shown, ((EditText) early.findViewById(R.id.starttimetext)).getText().toString());
        // The refused time is not ordered: submit keeps the prefilled time, half an hour ahead.
        type(early, R.id.site_number, "B12");
        early.findViewById(R.id.submit).performClick();
        idle();
        long ordered = ((Number) onlyDelivery().get("deliveryTime")).longValue();
        // The prefilled time is now plus the 30 minute minDeliveryTime; the 90 second margin
        // allows for time passing during the test.
        assertTrue(Math.abs(System.currentTimeMillis() + 30 * 60 * 1000L - ordered) < 90 * 1000L);

        CampsiteDeliveryOrderActivity late = orderScreen("ice");
        pickDate(late, Calendar.getInstance());   // today, as the prefilled day is tomorrow after 11:30 PM
        // Midnight today is always before now, so it is refused as past.
        pickTime(late, 0, 0);
        assertEquals("Your selected delivery time is in the past.", ShadowToast.getTextOfLatestToast());

        // On a later day an earlier clock time than now is still ahead.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(late, tomorrow);
        pickTime(late, 0, 0);
        // The accepted midnight pick is displayed as "0:00 AM" in the time field.
        assertEquals("0:00 AM", ((EditText) late.findViewById(R.id.starttimetext)).getText().toString());
    }

    @Test
    public void submitNeedsASiteAndTakesThePrefilledTimeAndABlankQuantityAsOne() {
        signIn();
        CampsiteDeliveryOrderActivity order = orderScreen("ice");
        // The site is typed and then cleared, so it is empty while a quantity is filled and only
        // the missing site can block the order.
        type(order, R.id.site_number, "B12");
        type(order, R.id.quantitytext, "1");
        type(order, R.id.site_number, "");
        // The refusal is checked without idling: the blank site is caught at the click and nothing
        // is written.
        order.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.provide_delivery_location), ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(DELIVERIES));

        // No picker opened: the prefilled date and time are ordered.
        type(order, R.id.site_number, "B12");
        // A blank quantity is stored as 1.
        type(order, R.id.quantitytext, "");
        order.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(1L, onlyDelivery().get("quantity"));
        long ordered = ((Number) onlyDelivery().get("deliveryTime")).longValue();
        assertTrue(Math.abs(System.currentTimeMillis() + 30 * 60 * 1000L - ordered) < 90 * 1000L);
    }
}
