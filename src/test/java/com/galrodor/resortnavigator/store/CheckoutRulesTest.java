/*
 * Tests the store's checkout and item form against a database loaded from StoreJobsTest.DB, with
 * payment methods and cart contents written per test. CheckoutActivity is launched with the cart
 * total and delivery fee as extras. It offers the enabled payment methods, and on Pay it either
 * writes an order under the next order number and opens GridMenuActivity, or shows a toast or
 * dialog and writes nothing. The reservation case also checks the charge recorded in the services
 * file, and the last tests drive StoreDetailActivity's quantity and delivery date checks.
 * Robolectric runs every test on a 2000dp-tall screen.
 */
package com.galrodor.resortnavigator.store;

import static com.galrodor.resortnavigator.store.StoreJobsTest.DB;
import static com.galrodor.resortnavigator.store.StoreJobsTest.cartItem;
import static com.galrodor.resortnavigator.store.StoreJobsTest.field;
import static com.galrodor.resortnavigator.store.StoreJobsTest.onlyChild;
import static com.galrodor.resortnavigator.store.StoreJobsTest.put;
import static com.galrodor.resortnavigator.store.StoreJobsTest.tap;
import static com.galrodor.resortnavigator.store.StoreJobsTest.viewWithText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import com.stripe.android.Stripe;
import com.stripe.android.view.PaymentRelayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules the store jobs rest on: the item form's quantity and delivery checks, the checkout's
 * totals, payment methods, order numbers and the server's inventory check, and the card payment
 * that the billing stand-in never lets succeed.
 */
@Config(qualifiers = "h2000dp")
public class CheckoutRulesTest extends AppTestCase {

    /**
     * Orders are written per resort under this path, keyed by order number.
     */
    private static final String ORDERS = "resort-navigator/user-written/resort-a/orders";

    /** Signs in, picks the resort, enables the given payment methods and fills the cart. */
    private String setUpCart(Map<String, Object> payments, Map<String, Object> item) {
        // The database is loaded before sign-in and resort choice. The payments map replaces the
        // resort's configured methods, and the single cart item goes under key a. The uid is
        // returned so tests can check the cart afterwards.
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        put("resort-navigator/location-data/resort-a/config/payments", payments);
        put("resort-navigator/user-written/resort-a/cart/" + uid + "/a", item);
        return uid;
    }

    private static CheckoutActivity checkout(double cartTotal, double deliveryFee) {
        // isDollars is always false here; the total and fee are passed as doubles, and the header
        // shows them formatted as currency.
        return launch(CheckoutActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("cartTotal", cartTotal).putExtra("cartDeliveryFee", deliveryFee).putExtra("isDollars", false));
    }

    private static Map<String, Object> method(Object... keysAndValues) {
        // enabled is put first, so a later "enabled", false pair replaces it in the LinkedHashMap;
        // an odd number of arguments would run past the end of the array.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static boolean shows(Activity activity, String text) {
        // True when at least one view in the activity carries exactly this text.
        return StoreJobsTest.countText(activity, text) > 0;
    }

    @Test
    public void onlyEnabledPaymentMethodsShowAndTheReservationIsTheDefault() {
        // COD is configured but disabled, so only two methods should be offered.
        setUpCart(Map.of("billToSite", method(), "billToCOD", method("enabled", false),
                "billToETransfer", method("passcodeBuilder", Map.of("0", Map.of("displayText", "Last Name")))),
                cartItem("firewood", "Firewood", 1, 8.0, 0));

        CheckoutActivity checkout = checkout(8.0, 0);
        // Two methods: none is chosen yet, so nothing can be paid.
        assertFalse(shows(checkout, "Pay"));
        field(checkout, "Select Payment Method").performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The disabled COD is absent, billToSite appears as "Bill To Site w/ Pin", and E-Transfer
        // is listed first.
        assertArrayEquals(new String[]{"Bank E-Transfer", "Bill To Site w/ Pin"},
                toStrings(picker.getItems()));
        picker.clickOnItem(0);
        idle();
        // Choosing E-Transfer adds one field per passcodeBuilder entry, labelled with "Enter " and
        // its displayText.
        field(checkout, "Enter Last Name");
        assertTrue(shows(checkout, "Pay"));

        // With the reservation among them, it is chosen from the start.
        put("resort-navigator/location-data/resort-a/config/payments/billToPMS", method());
        CheckoutActivity withPms = checkout(8.0, 0);
        assertEquals("Bill To Site", field(withPms, "Select Payment Method").getText().toString());
        assertTrue(shows(withPms, "Pay"));
    }

    private static String[] toStrings(CharSequence[] items) {
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = items[i].toString();
        }
        return strings;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cashOnDeliveryTakesTheNextOrderNumberAndChargesTheDeliveryFee() {
        setUpCart(Map.of("billToCOD", method("codText", "Pay the driver")),
                cartItem("firewood", "Firewood", 2, 16.0, 2.5));
        // The stored counter is 41, so this order must take number 42.
        put("resort-navigator/user-written/resort-a/order-number", 41);

        CheckoutActivity checkout = checkout(16.0, 2.5);
        // The header: cart total, delivery fee, order total.
        field(checkout, "$16.00");
        field(checkout, "$2.50");
        field(checkout, "$18.50");
        // The only method is chosen and cannot be changed.
        EditText picker = field(checkout, "Select Payment Method");
        assertEquals("Pay Upon Delivery/Pickup", picker.getText().toString());
        // With a single method the picker is disabled, and that method's codText is shown.
        assertFalse(picker.isEnabled());
        viewWithText(checkout, "Pay the driver");
        tap(checkout, "Pay");
        idle(2);

        // The counter is advanced and its new value is the order's key; the stored total includes
        // the fee, 18.5 and not 16.
        assertEquals(42L, valueAt("resort-navigator/user-written/resort-a/order-number"));
        Map<String, Object> order = (Map<String, Object>) valueAt(ORDERS + "/42");
        assertEquals("billToCOD", order.get("paymentType"));
        assertEquals(18.5, ((Number) order.get("total")).doubleValue(), 0.001);
        // A placed order moves on to the grid menu.
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eTransferNeedsThePasscodeAndShowsTheInstructions() {
        setUpCart(Map.of("billToETransfer", method("instructionsText", "Send the total to pay@example.org",
                "passcodeBuilder", Map.of("0", Map.of("displayText", "Last Name"), "1", Map.of("displayText", "Site")))),
                cartItem("firewood", "Firewood", 1, 8.0, 0));

        CheckoutActivity checkout = checkout(8.0, 0);
        // One of the two passcode fields is left empty, so Pay is refused with a toast and no
        // orders node is created.
        field(checkout, "Enter Last Name").setText("Smith");
        tap(checkout, "Pay");
        assertEquals("Please complete all information", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(ORDERS));

        field(checkout, "Enter Site").setText("B12");
        tap(checkout, "Pay");
        idle(2);
        // With no counter stored, the first order gets number 1.
        Map<String, Object> order = (Map<String, Object>) valueAt(ORDERS + "/1");
        assertEquals("billToETransfer", order.get("paymentType"));
        // The pin joins the answers in builder order, 0 then 1: "Smith" and "B12" give "SmithB12".
        assertEquals("SmithB12", order.get("pin"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is the instructions text, a blank line, then "Passcode: " and the pin.
        assertEquals("Send the total to pay@example.org\n\nPasscode: SmithB12",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The grid menu only opens once the dialog's positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billToTheReservationChargesTheInHouseBookingOrRefuses() throws Exception {
        long now = System.currentTimeMillis();
        // loadServices writes bookings to a file and returns it, and charges are later read back
        // from that same file. The booking runs from one day before now to one day after, so the
        // guest is in house.
        File services = loadServices("{\"pms\": {\"resort-a\": {\"bookings\": [{\"id\": \"b1\", \"accountID\": \"acc-1\","
                + " \"email\": \"guest@example.org\", \"arrival\": " + (now - 86400000L) + ", \"departure\": " + (now + 86400000L)
                + ", \"cancelled\": false}]}}}");
        loadDatabase(DB);
        // PMS and COD are both enabled, so PMS is preselected and Pay below needs no pick.
        put("resort-navigator/location-data/resort-a/config/payments", Map.of("billToPMS", method(), "billToCOD", method()));

        String uid = signInWithEmail("guest@example.org", "Guest Person");
        selectResort("resort-a");
        put("resort-navigator/user-written/resort-a/cart/" + uid + "/a", cartItem("firewood", "Firewood", 2, 16.0, 2.5));
        tap(checkout(16.0, 2.5), "Pay");
        idle(2);
        Map<String, Object> order = (Map<String, Object>) valueAt(ORDERS + "/1");
        assertEquals("billToPMS", order.get("paymentType"));
        JsonObject records = JsonParser.parseString(new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The charge goes to the booking's accountID, found through the signed-in e-mail, for the
        // full 18.5 including the fee.
        assertEquals(18.5, records.getAsJsonObject("pms").getAsJsonObject("resort-a").getAsJsonObject("charges")
                .getAsJsonArray("acc-1").get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);

        // Someone without a stay in house is refused, and no order is placed.
        FirebaseAuth.getInstance().signOut();
        String other = signInWithEmail("visitor@example.org", "Guest Person");
        put("resort-navigator/user-written/resort-a/cart/" + other + "/a", cartItem("firewood", "Firewood", 1, 8.0, 0));
        // Takes the grid menu intent left by the first order, so the null check at the end is
        // about the refused order alone.
        nextStarted();
        tap(checkout(8.0, 0), "Pay");
        idle(2);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No in-house reservation was found to charge.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Number 1 was taken, so a placed order would have been 2.
        assertNull(valueAt(ORDERS + "/2"));
        assertNull(nextStarted());
    }

    @Test
    public void aCardPaymentNeverPlacesTheOrder() {
        String uid = setUpCart(Map.of("billToStripe", method("stripeUserId", "acct_1")),
                cartItem("firewood", "Firewood", 1, 8.0, 0));

        CheckoutActivity checkout = checkout(8.0, 0);
        tap(checkout, "Pay");
        // With no card details entered, Pay only shows a toast.
        assertEquals("Please complete card details", ShadowToast.getTextOfLatestToast());

        // The number is filled in, so the refusal below comes from the payment step and not from
        // the form check.
        field(checkout, "Card number").setText("4242424242424242");
        tap(checkout, "Pay");
        idle(2);
        // The billing stand-in answers unpaid: no order, the cart stays, nothing opens.
        assertEquals("Card payments are not available", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(ORDERS));
        assertNull(valueAt("resort-navigator/user-written/resort-a/order-number"));
        // The cart still has its one item, and no order number was taken.
        assertEquals(1, ((Map<?, ?>) valueAt("resort-navigator/user-written/resort-a/cart/" + uid)).size());
        assertNull(nextStarted());
    }

    /** A card result that reaches a checkout recreated meanwhile is still handled. */
    @Test
    public void aCardResultAfterTheScreenIsRecreatedIsHandled() {
        setUpCart(Map.of("billToStripe", method("stripeUserId", "acct_1")), cartItem("firewood", "Firewood", 1, 8.0, 0));
        // Built without the fee and isDollars extras; only cartTotal is given.
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CheckoutActivity.class).putExtra("cartTotal", 8.0)).setup();
        idle();
        controller.recreate();
        // The result goes to the recreated instance. Although the code is RESULT_OK, the error
        // extra must make it report a failure.
        controller.get().onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(PaymentRelayActivity.EXTRA_ERROR, "Declined"));
        idle();
        assertEquals("An error occurred while trying to complete the payment. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(ORDERS));
    }

    @Test
    public void theServersInventoryCheckRefusesTheOrder() {
        // Twelve are ordered where the server allows ten, so the refusal text names 10 and the
        // item.
        String uid = setUpCart(Map.of("billToCOD", method()), cartItem("firewood", "Firewood", 12, 96.0, 0));

        tap(checkout(96.0, 0), "Pay");
        idle(2);
        assertEquals("There are only 10 of Firewood available.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(ORDERS));
        // A refused order leaves the one-item cart as it was.
        assertEquals(1, ((Map<?, ?>) valueAt("resort-navigator/user-written/resort-a/cart/" + uid)).size());
        assertNull(nextStarted());
    }

    // The store item's order form

    private StoreDetailActivity openItem(String key) {
        // The store listing opened with this action intent starts the item's detail screen, which
        // nextStarted picks up.
        launch(StoreListingActivity.class, ResortNavigatorUtils.getActionIntent("store", key, app));
        return launch(StoreDetailActivity.class, nextStarted());
    }

    @Test
    public void aQuantityAboveTheInventoryIsRefused() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");

        StoreDetailActivity detail = openItem("firewood");
        // 11 is one more than the 10 in stock. The site is filled in so that only the quantity
        // check can fail.
        field(detail, "Enter Quantity").setText("11");
        field(detail, "Enter Site").setText("B12");
        tap(detail, "Add To Cart");
        assertEquals("There are only 10 items available.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
    }

    /** Picks the date and time in the form's pickers, as wall-clock time at the resort. */
    private static void pickDelivery(Activity activity, DateTime time) {
        field(activity, "Select Date").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 while Joda counts from 1, hence the minus one.
        date.updateDate(time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        field(activity, "Select Time").performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes the hour of day 0 to 23 and the minute; seconds are dropped.
        clock.updateTime(time.getHourOfDay(), time.getMinuteOfHour());
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deliveryDayAndTimeAreCheckedAgainstTheHoursAndTheBuffer() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        DateTimeZone zone = DateTimeZone.forID("America/Chicago");
        // Every time below comes from now in this zone, so day names and hours line up with the
        // picks.
        DateTime now = DateTime.now(zone);
        // Open 9 AM to 9 PM every day but the one three days ahead.
        Map<String, Object> hours = new LinkedHashMap<>();
        // Hours are keyed by the short day name of each of the next seven days; day 3 gets no
        // entry and counts as closed.
        for (int day = 0; day < 7; day++) {
            if (day != 3) {
                hours.put(DateTimeFormat.forPattern("EEE").print(now.plusDays(day)),
                        List.of(Map.of("open", "9:00 AM", "close", "9:00 PM")));
            }
        }
        Map<String, Object> pizza = new LinkedHashMap<>();
        pizza.put("title", "Pizza");
        pizza.put("description", "Hot");
        pizza.put("always", false);
        pizza.put("callOnly", false);
        pizza.put("hours", hours);
        pizza.put("rateDescription", "Size");
        pizza.put("rates", List.of(Map.of("title", "Large", "rate", 15.0, "rateKey", "l")));
        pizza.put("requestedInfo", Map.of("deliveryDate", true, "deliveryTime", true));
        // With a 30-minute buffer, any delivery earlier than 30 minutes from now is refused.
        pizza.put("bufferTime", 30);
        put("resort-navigator/location-data/resort-a/store/pizza", pizza);

        StoreDetailActivity detail = openItem("pizza");
        field(detail, "Enter Quantity").setText("1");
        DateTime tomorrow = now.plusDays(1);
        // Each case is day offset, hour and expected toast. Three days ahead at 10 falls on the
        // closed day, yesterday at 10 is past, now plus ten minutes is inside the buffer, and
        // tomorrow at 22 is after the 9 PM close. The now case ignores its hour.
        String[][] cases = {
                {"3", "10", "Delivery is not available the day you requested"},
                {"-1", "10", "The delivery time is in the past."},
                {"now", "", "Please choose a delivery time at least 30 minutes from now."},
                {"1", "22", "Delivery is not available at the time you requested"},
        };
        for (String[] c : cases) {
            DateTime when = c[0].equals("now") ? now.plusMinutes(10)
                    : now.plusDays(Integer.parseInt(c[0])).withTime(Integer.parseInt(c[1]), 0, 0, 0);
            pickDelivery(detail, when);
            tap(detail, "Add To Cart");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // After every refusal the cart must still be empty.
            assertNull(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
        }

        // Tomorrow at 10 AM is open, past the buffer and before closing.
        DateTime good = tomorrow.withTime(10, 0, 0, 0);
        pickDelivery(detail, good);
        tap(detail, "Add To Cart");
        Map<String, Object> item = onlyChild(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
        // The delivery time is stored as epoch milliseconds equal to the picked instant.
        assertEquals(good.getMillis(), ((Number) item.get("deliveryTime")).longValue());
    }
}
