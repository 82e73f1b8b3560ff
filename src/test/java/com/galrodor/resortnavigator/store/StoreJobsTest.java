/*
 * Exercises the resort store screens end to end under Robolectric against a JSON database fixture:
 * one store item placed in the cart, the sold-out wait list, the cart screen, a checkout billed to
 * the site, delivery reminders, staff swiping orders closed, and buying and transferring dollars.
 * Each test loads the fixture, signs in and selects the location before it launches any screen. It
 * then fills fields found by hint and clicks views found by exact text. It checks the outcome
 * through values read back at database paths, shared preferences and the next started intent. The
 * view helpers share one depth-first walk of the window's decor view.
 */
package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.forms.DollarsPurchaseActivity;
import com.galrodor.resortnavigator.forms.DollarsTransferActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs G1 to G8: a store item into the cart (with its form), the wait list, the cart, checkout
 * billed to the site, the delivery reminder, staff closing orders by swipe, buying and
 * transferring resort dollars.
 */
@Config(qualifiers = "h2000dp")
public class StoreJobsTest extends AppTestCase {

    /**
     * The tests lean on these numbers. Firewood costs 8.0 per bundle with a 2.5 delivery fee, asks
     * for a site and has a 30 minute pre-delivery confirmation. Kayak has zero inventory, so its
     * sold-out message and wait-list form are used. Bill-to-site payment is switched on for
     * resort-a.
     */
    static final String DB = """
            {"resort-navigator": {
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF"}},
              "location-data": {"resort-a": {
                "store": {
                  "firewood": {"title": "Firewood", "description": "Dry oak", "always": true, "callOnly": false,
                    "hours": {"Mon": [{"open": "8:00 AM", "close": "8:00 PM"}]},
                    "rateDescription": "Size", "rates": [{"title": "Bundle", "rate": 8.0, "rateKey": "r1"}],
                    "requestedInfo": {"site": true}, "siteText": "Site", "deliveryFee": 2.5,
                    "manageInventory": true, "currentInventory": 10,
                    "preDeliveryConfirmationMinutes": 30, "preDeliveryConfirmationPhone": "555-0199"},
                  "kayak": {"title": "Kayak", "description": "Two seats", "always": true, "callOnly": false,
                    "hours": {"Mon": [{"open": "8:00 AM", "close": "8:00 PM"}]},
                    "rateDescription": "Time", "rates": [{"title": "Hour", "rate": 20.0, "rateKey": "h"}],
                    "manageInventory": true, "currentInventory": 0, "soldOutMessage": "Sold out",
                    "waitlistForm": "kayak-wait"}
                },
                "config": {"payments": {"billToSite": {"enabled": true, "siteText": "Site Number", "pinText": "PIN"}}}
              }}
            }}
            """;

    /** Every view of the tree, depth first. */
    static void collect(View view, List<View> out) {
        // The parent is added before its children, so the list is in pre-order. Helpers that
        // return the first match get the earliest view in that order.
        out.add(view);
        // Only ViewGroups have children to descend into, and the recursion goes as deep as the
        // view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text field with the given hint on the screen. */
    static EditText field(Activity activity, String hint) {
        // A fresh list is built on each call, so the search sees the screen as it is now, after
        // earlier taps changed it.
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // The hint is checked for null before toString, because EditTexts without a hint
            // return null. The match is exact and case-sensitive, and the first field in tree
            // order wins if two share a hint.
            if (view instanceof EditText && ((EditText) view).getHint() != null
                    && hint.equals(((EditText) view).getHint().toString())) {
                return (EditText) view;
            }
        }
        // Throwing AssertionError fails the test with the missing hint named, instead of a later
        // NullPointerException.
        throw new AssertionError("no field " + hint);
    }

    /** The shown view with the given text (a button, a label). */
    static TextView viewWithText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // The whole text must equal the argument. A label such as "Hour - $20.00" has to be
            // given in full, with its formatting.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        // Tests also call this for its throw alone, as an assertion that a label is shown.
        throw new AssertionError("no view " + text);
    }

    static void tap(Activity activity, String text) {
        // idle() runs after the click and before the caller's assertions, which read what the
        // click wrote or started.
        viewWithText(activity, text).performClick();
        idle();
    }

    /** Opens the store item as the "store" action does and gives the detail screen. */
    StoreDetailActivity openStoreItem(String key) {
        // The action intent is built the same way the app's "store" action builds it. It goes to
        // the listing screen, which must hand off straight to the detail screen.
        Intent action = ResortNavigatorUtils.getActionIntent("store", key, app);
        launch(StoreListingActivity.class, action);
        Intent detail = nextStarted();
        // The component is checked before launching, so a redirect to any other screen fails here
        // rather than inside launch.
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        return launch(StoreDetailActivity.class, detail);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> onlyChild(Object node) {
        // Cart and request entries sit under generated keys the test cannot know. So the node is
        // taken as a map whose single value is returned, and a ClassCastException or
        // NullPointerException follows if the node is not a map.
        Map<String, Object> map = (Map<String, Object>) node;
        // Exactly one child is required, so a duplicated write fails the test instead of passing
        // on whichever entry came first.
        assertEquals(1, map.size());
        return (Map<String, Object>) map.values().iterator().next();
    }

    @Test
    public void storeActionShowsItemAndAddsItToTheCart() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");

        StoreDetailActivity detail = openStoreItem("firewood");
        assertEquals("Firewood", detail.getSupportActionBar().getTitle().toString());
        // Quantity 2 at rate 8.0 must give the asserted item total of 16.0. The 2.5 delivery fee
        // is not part of the line's total.
        field(detail, "Enter Quantity").setText("2");
        field(detail, "Enter Site").setText("B12");
        tap(detail, "Add To Cart");

        Map<String, Object> item = onlyChild(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
        assertEquals("firewood", item.get("storeItemKey"));
        assertEquals(2L, ((Number) item.get("quantity")).longValue());
        assertEquals(16.0, ((Number) item.get("total")).doubleValue(), 0.001);
        assertEquals("B12", item.get("site"));
        // Adding the line raises the cart counter kept in preferences from 0 to 1. The toolbar
        // cart icon reads this counter.
        assertEquals(1, prefs().getInt("numberCartItems", 0));
        assertEquals(CartListingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A cart line as StoreDetailActivity writes it. */
    static Map<String, Object> cartItem(String storeItemKey, String title, int quantity, double total, double fee) {
        // Insertion order is kept for readability only. The quantity goes in as an int and comes
        // back from the database as a Long, which is why the tests read it through Number.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("storeItemKey", storeItemKey);
        item.put("storeItemTitle", title);
        item.put("quantity", quantity);
        item.put("primaryLabel", title);
        item.put("total", total);
        item.put("deliveryFee", fee);
        return item;
    }

    static void put(String path, Object value) {
        // The write goes straight to the Firebase reference, and idle() follows so the screen
        // launched next reads the new value.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    @Test
    public void itemWithAFormOpensItAndKeepsTheFilledEntryOnTheCartItem() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        // Setting formKey after the fixture loads makes Add To Cart start the form screen first.
        // The cart line is checked only after the form returns.
        put("resort-navigator/location-data/resort-a/store/firewood/formKey", "waiver");

        StoreDetailActivity detail = openStoreItem("firewood");
        field(detail, "Enter Quantity").setText("1");
        field(detail, "Enter Site").setText("B12");
        tap(detail, "Add To Cart");
        Intent form = nextStarted();
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("waiver", form.getStringExtra("formId"));

        // The form screen's RESULT_OK carrying formEntryKey is delivered to the detail screen. The
        // asserted cart line shows the key stored on the item.
        shadowOf(detail).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("formEntryKey", "entry-1"));
        idle();
        Map<String, Object> item = onlyChild(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
        assertEquals("entry-1", item.get("formEntryKey"));
        assertEquals(CartListingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void soldOutItemOffersTheWaitListForm() {
        loadDatabase(DB);
        signInAnonymously();
        selectResort("resort-a");

        StoreDetailActivity detail = openStoreItem("kayak");
        // With inventory 0, the sold-out message is put before the description with a blank line
        // between them: "Sold out", then "\n\n", then "Two seats".
        assertEquals("Sold out\n\nTwo seats", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        // Sold out: the rates are only listed, and nothing can be added to the cart.
        viewWithText(detail, "Hour - $20.00");
        // countText returns 0 where viewWithText would throw, so it proves the button is absent.
        assertEquals(0, countText(detail, "Add To Cart"));
        // The label comes from the string resource, so the tap follows the app's own text.
        tap(detail, app.getString(R.string.wait_list));

        Intent form = nextStarted();
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("kayak-wait", form.getStringExtra("formId"));
    }

    /** A screen whose menu was built with an empty cart shows the cart icon on return once the cart has items. */
    @Test
    public void cartIconAppearsOnReturnOnceTheCartHasItems() {
        loadDatabase(DB);
        signInAnonymously();
        selectResort("resort-a");
        launch(StoreListingActivity.class, ResortNavigatorUtils.getActionIntent("store", "firewood", app));
        // setup() builds the screen and its toolbar menu while the counter is still 0. That is why
        // the icon starts hidden.
        ActivityController<StoreDetailActivity> detail = Robolectric.buildActivity(StoreDetailActivity.class, nextStarted()).setup();
        idle();
        Toolbar toolbar = detail.get().findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_cart).isVisible());

        detail.pause();
        // commit() writes synchronously, so the value is in place before resume re-checks it.
        prefs().edit().putInt("numberCartItems", 1).commit();
        // Only pause and resume happen, with no recreation, so the visible icon shows the menu is
        // re-evaluated on resume.
        detail.resume();
        assertTrue(toolbar.getMenu().findItem(R.id.action_cart).isVisible());
    }

    @Test
    public void cartFromTheToolbarShowsTotalsRemovesAndLeadsToCheckout() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        String cart = "resort-navigator/user-written/resort-a/cart/" + uid;
        put(cart + "/a", cartItem("firewood", "Firewood", 2, 16.0, 2.5));
        put(cart + "/b", cartItem("firewood", "Firewood", 1, 8.0, 2.5));
        put(cart + "/c", cartItem("kayak", "Kayak", 1, 20.0, 0));
        prefs().edit().putInt("numberCartItems", 3).apply();

        StoreDetailActivity detail = openStoreItem("firewood");
        shadowOf(detail).clickMenuItem(R.id.action_cart);
        Intent next = nextStarted();
        assertEquals(CartListingActivity.class.getName(), next.getComponent().getClassName());
        CartListingActivity cartScreen = launch(CartListingActivity.class, next);

        // The delivery fee is charged once per store item.
        assertEquals("Cart Total: $44.00", ((TextView) cartScreen.findViewById(R.id.cart_total)).getText().toString());
        // The fee shown is 2.50, not 5.00, although two firewood lines each carry 2.5.
        assertEquals("Delivery Fee: $2.50", ((TextView) cartScreen.findViewById(R.id.cart_delivery_fee)).getText().toString());

        RecyclerView rows = cartScreen.findViewById(R.id.recycler_view);
        // Position 2 is the kayak line: after removing it, 16 + 8 = 24.00 remains, and the stored
        // cart drops to two entries.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cart_remove).performClick();
        idle();
        assertEquals(2, ((Map<?, ?>) valueAt(cart)).size());
        // Removing a line also lowers the preference counter, from 3 to 2.
        assertEquals(2, prefs().getInt("numberCartItems", 0));
        assertEquals("Cart Total: $24.00", ((TextView) cartScreen.findViewById(R.id.cart_total)).getText().toString());

        cartScreen.findViewById(R.id.checkout_button).performClick();
        Intent checkout = nextStarted();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // The total handed to checkout leaves out the fee, which travels in its own extra.
        assertEquals(24.0, checkout.getDoubleExtra("cartTotal", 0), 0.001);
        assertEquals(2.5, checkout.getDoubleExtra("cartDeliveryFee", 0), 0.001);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void checkoutBilledToTheSitePlacesTheOrder() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        put("resort-navigator/user-written/resort-a/cart/" + uid + "/a", cartItem("firewood", "Firewood", 2, 16.0, 2.5));

        // Checkout is launched directly with the totals extras, as the cart screen would send
        // them, so this test does not depend on the cart screen.
        CheckoutActivity checkout = launch(CheckoutActivity.class, new Intent(app, CheckoutActivity.class)
                .putExtra("cartTotal", 16.0).putExtra("cartDeliveryFee", 2.5).putExtra("isDollars", false));
        field(checkout, "Enter Site Number").setText("B12");
        field(checkout, "Enter PIN").setText("4321");
        tap(checkout, "Pay");
        idle(2);

        Map<String, Object> order = (Map<String, Object>) valueAt("resort-navigator/user-written/resort-a/orders/1");
        assertEquals("billToSite", order.get("paymentType"));
        assertEquals("B12", order.get("siteNumber"));
        assertEquals("4321", order.get("pin"));
        // The order total is the cart total plus the fee: 16.0 + 2.5 = 18.5.
        assertEquals(18.5, ((Number) order.get("total")).doubleValue(), 0.001);
        assertEquals("firewood", ((Map<String, Object>) ((List<Object>) order.get("cartItems")).get(0)).get("storeItemKey"));
        // The same order must also appear in the user's own history and in the email queue, under
        // the same order number.
        assertEquals(order, valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/orders/1"));
        assertEquals(order, valueAt("resort-navigator/user-written/resort-a/email-queue/1"));
        assertNull(valueAt("resort-navigator/user-written/resort-a/cart/" + uid));
        assertEquals(0, prefs().getInt("numberCartItems", -1));
        // The preference key is "store" followed by the item key, and it must hold a positive
        // value after the order.
        assertTrue(prefs().getLong("storefirewood", 0) > 0);
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deliveryReminderOpensTheOrderHistoryForAnUnconfirmedItem() throws Exception {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        // The permission is granted so posting the notification can succeed on API levels that
        // require it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the L suffix, the product is computed as a long: 3 hours is 10,800,000 ms ahead.
        long deliveryTime = System.currentTimeMillis() + 3 * 3600 * 1000L;
        Map<String, Object> item = cartItem("firewood", "Firewood", 1, 0, 0);
        item.put("deliveryTime", deliveryTime);
        put("resort-navigator/user-written/resort-a/cart/" + uid + "/a", item);

        // A free cart is ordered at once; the item's delivery time sets the reminder.
        launch(CheckoutActivity.class, new Intent(app, CheckoutActivity.class).putExtra("cartTotal", 0.0));
        idle(2);
        assertNotNull(valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/orders/1"));
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm fires the item's 30 confirmation minutes before delivery. For a delivery at T
        // + 10,800,000 ms, the alarm is at T + 9,000,000 ms.
        assertEquals(deliveryTime - 30 * 60 * 1000L, alarm.triggerAtTime);

        // Sending the scheduled PendingIntent plays the part of the alarm going off. The
        // notification is then checked.
        alarm.operation.send();
        idle(2);
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Order Not Verified", shadowOf(notifications.get(0)).getContentTitle().toString());

        // The notification's content intent is read back and launched by hand to follow the tap.
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(OrderHistoryActivity.class.getName(), open.getComponent().getClassName());
        launch(OrderHistoryActivity.class, open);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is built from the item title, the order number and the item's
        // preDeliveryConfirmationPhone from the fixture.
        assertEquals("Firewood (order #1) has not been confirmed yet. Please call 555-0199 to confirm it.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = nextStarted();
        // The positive button opens the dialer with a tel: URI built from that phone. It does not
        // place a call itself.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0199", call.getDataString());
    }

    /** Two items of one order delivered at the same time each keep their own reminder. */
    @Test
    public void itemsDeliveredAtTheSameTimeEachGetAReminder() {
        loadDatabase(DB);
        String uid = signInAnonymously();
        selectResort("resort-a");
        long deliveryTime = System.currentTimeMillis() + 3 * 3600 * 1000L;
        for (String key : new String[]{"a", "b"}) {
            Map<String, Object> item = cartItem("firewood", "Firewood", 1, 0, 0);
            item.put("deliveryTime", deliveryTime);
            put("resort-navigator/user-written/resort-a/cart/" + uid + "/" + key, item);
        }

        launch(CheckoutActivity.class, new Intent(app, CheckoutActivity.class).putExtra("cartTotal", 0.0));
        idle(2);
        // AlarmManager replaces an alarm set again with an equal PendingIntent. Two alarms here
        // show that the two items' intents differ.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The indexes 0 and 1 sum to 1, which checks both without relying on the order in which
        // the alarms are listed.
        assertEquals(1, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("CART_ITEM_INDEX", -1)
                + shadowOf(alarms.get(1).operation).getSavedIntent().getIntExtra("CART_ITEM_INDEX", -1));
    }

    /** Swipes a row of the list by dx pixels with touch events, as a finger does. */
    static void swipe(RecyclerView list, int position, float dx) {
        // The holder is null for rows that are not laid out. The class's tall h2000dp screen keeps
        // all five history rows laid out.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's left and top are relative to the list, its parent, so the point is in the
        // list's own coordinates, as dispatchTouchEvent expects.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dx/10 each, 10 ms apart. For dx = 150 the finger passes x+15, x+30 … x+150,
        // so a drag is seen rather than a tap.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // The up event ends at the full offset, 110 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(2);
    }

    static Map<String, Object> order(long createTime, Map<String, Object>... items) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("uid", "guest-1");
        // The total is fixed at 28.0 whatever the items are, since no test reads it.
        order.put("total", 28.0);
        order.put("createTime", createTime);
        order.put("paymentType", "billToCOD");
        // Arrays.asList gives a list, so the cart items are stored under indexes 0, 1 … and can be
        // addressed by path.
        order.put("cartItems", Arrays.asList(items));
        return order;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void staffCompleteAndCancelOrdersBySwipe() {
        loadDatabase(DB);
        signInAnonymously();
        selectResort("resort-a");
        // The isAdmin preference makes the history screen list everyone's orders under the
        // location's orders path.
        prefs().edit().putBoolean("isAdmin", true).apply();
        String orders = "resort-navigator/user-written/resort-a/orders";
        // The create times order the list: 2000 puts order 6 above order 5.
        put(orders + "/5", order(1000, cartItem("firewood", "Firewood", 1, 8.0, 0)));
        put(orders + "/6", order(2000, cartItem("firewood", "Firewood", 1, 8.0, 0), cartItem("kayak", "Kayak", 1, 20.0, 0)));

        OrderHistoryActivity history = launch(OrderHistoryActivity.class, new Intent(app, OrderHistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Newest first: order 6 and its two items, then order 5 and its item.
        assertEquals(5, list.getAdapter().getItemCount());

        // Right on the one item of order 5 completes it, and so the order.
        swipe(list, 4, 150);
        // A right swipe writes 2 into the item's completed field and marks it confirmed. With its
        // only item done, order 5 gets completed 2 and its two rows leave the list, leaving 3.
        assertEquals(2L, valueAt(orders + "/5/cartItems/0/completed"));
        assertEquals(true, valueAt(orders + "/5/cartItems/0/confirmed"));
        assertEquals(2L, valueAt(orders + "/5/completed"));
        assertEquals(3, list.getAdapter().getItemCount());

        // Left on the whole of order 6 asks first, then cancels every item.
        swipe(list, 0, -150);
        // A left swipe on an order's header row asks before writing anything.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling writes 1 into every item of order 6 and into the order itself, and the list
        // empties.
        assertEquals(1L, valueAt(orders + "/6/cartItems/0/completed"));
        assertEquals(1L, valueAt(orders + "/6/cartItems/1/completed"));
        assertEquals(1L, valueAt(orders + "/6/completed"));
        assertEquals(0, list.getAdapter().getItemCount());

        // The snackbar's undo opens the order again.
        idle(1);
        // lastText picks the match furthest along in tree order, in case an older view carries the
        // same label.
        lastText(history, "UNDO").performClick();
        idle();
        // Undo deletes the completed fields rather than resetting them, and the order's three rows
        // return.
        assertNull(valueAt(orders + "/6/completed"));
        assertNull(valueAt(orders + "/6/cartItems/1/completed"));
        assertEquals(3, list.getAdapter().getItemCount());

        // Closing the question with back writes nothing and draws the swiped order back in place.
        swipe(list, 0, -150);
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        idle(2);
        // Drawing into an off-screen bitmap the size of the list runs a draw pass, so any
        // animation back into place has applied before the translation is read.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNull(valueAt(orders + "/6/completed"));
        // The swiped row ends within half a pixel of its resting position.
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0.5f);
    }

    /**
     * The same walk as viewWithText, but it counts exact matches instead of stopping at the first.
     */
    static int countText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        int count = 0;
        for (View view : views) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                count++;
            }
        }
        return count;
    }

    /** The last shown view with the given text. */
    static TextView lastText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        TextView found = null;
        for (View view : views) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                found = (TextView) view;
            }
        }
        assertNotNull("no view " + text, found);
        return found;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dollarsPurchaseAfterSigningInStoresTheDollarsCartAndOpensCheckout() {
        loadDatabase(DB);
        // This config sets the toolbar title and the amount field's hint that the test later
        // fills.
        put("resort-navigator/amc-dollars/config", Map.of("dollarsTitle", "Resort Dollars",
                "dollarsForm", Map.of("purchaseText", "Amount *", "purchaseHint", "Enter Amount")));
        // From the launcher a guest is signed in anonymously, so the screen asks for a login first.
        signInAnonymously();
        selectResort("resort-a");
        ActivityController<DollarsPurchaseActivity> screen = Robolectric.buildActivity(DollarsPurchaseActivity.class,
                ResortNavigatorUtils.getActionIntent("dollars_purchase", null, app)).setup();
        idle();
        Intent login = nextStarted();
        // The login screen is identified by a class name kept in a string resource, so the
        // comparison uses that resource.
        assertEquals(app.getString(R.string.activity_login), login.getComponent().getClassName());
        String uid = signInWithEmail("buyer@example.org", "Guest Person");
        // The login result carries no data. The screen goes on once the user is signed in with an
        // email.
        shadowOf(screen.get()).receiveResult(login, Activity.RESULT_OK, null);
        idle();

        DollarsPurchaseActivity purchase = screen.get();
        assertEquals("Resort Dollars", purchase.getSupportActionBar().getTitle().toString());
        field(purchase, "Enter Amount").setText("25");
        tap(purchase, "Complete Purchase");

        // Dollars carts are stored under system-data rather than the selected location, keyed by
        // the buyer's uid.
        Map<String, Object> item = onlyChild(valueAt("resort-navigator/user-written/system-data/dollars-cart/" + uid));
        assertEquals(25.0, ((Number) item.get("total")).doubleValue(), 0.001);
        assertEquals("buyer@example.org", item.get("email"));
        // The first assignee is the buyer, so the dollars go to the buyer's own email.
        assertEquals("buyer@example.org", ((Map<String, Object>) ((List<Object>) item.get("assignees")).get(0)).get("email"));
        Intent checkout = nextStarted();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(25.0, checkout.getDoubleExtra("cartTotal", 0), 0.001);
        // isDollars tells checkout to use the app-wide payment config rather than the location's.
        assertTrue(checkout.getBooleanExtra("isDollars", false));

        // Dollars are paid by the app-wide methods; a card through the billing stand-in stays unpaid.
        put("resort-navigator/location-data/system-data/config/payments/billToStripe",
                Map.of("enabled", true, "stripeUserId", "acct_1"));
        // The card method is switched on only in the system-data config written just above, and
        // the location's fixture has no card method, so this checkout reads the app-wide config.
        CheckoutActivity pay = launch(CheckoutActivity.class, checkout);
        field(pay, "Card number").setText("4242424242424242");
        tap(pay, "Pay");
        idle(2);
        assertEquals("Card payments are not available", ShadowToast.getTextOfLatestToast());
        // A failed payment leaves the dollars cart in place, and no next screen is started.
        assertNotNull(valueAt("resort-navigator/user-written/system-data/dollars-cart/" + uid));
        assertNull(nextStarted());
    }

    /** Signed out, the dollars purchase waits for the login. */
    @Test
    public void dollarsPurchaseSignedOutAsksForTheLogin() {
        loadDatabase(DB);
        selectResort("resort-a");
        // No sign-in happens in this test, so the screen goes straight to the login screen.
        launch(DollarsPurchaseActivity.class, ResortNavigatorUtils.getActionIntent("dollars_purchase", null, app));
        assertEquals(app.getString(R.string.activity_login), nextStarted().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dollarsTransferFilesTheRequest() {
        loadDatabase(DB);
        String uid = signInWithEmail("giver@example.org", "Guest Person");
        selectResort("resort-a");

        DollarsTransferActivity transfer = launch(DollarsTransferActivity.class,
                ResortNavigatorUtils.getActionIntent("dollars_transfer", "k1", app));
        field(transfer, "Enter Name").setText("Sam Friend");
        field(transfer, "Enter Email").setText("sam@example.org");
        field(transfer, "Enter Amount").setText("15");
        tap(transfer, "Complete Transfer");

        // Requests are filed by action key, then sender uid, then a generated key.
        Map<String, Object> request = onlyChild(valueAt("resort-navigator/user-written/system-data/dollars-transfer/k1/" + uid));
        assertEquals(15.0, ((Number) request.get("total")).doubleValue(), 0.001);
        // The recipient typed into the form is stored as the first assignee, not the sender.
        Map<String, Object> recipient = (Map<String, Object>) ((List<Object>) request.get("assignees")).get(0);
        assertEquals("Sam Friend", recipient.get("name"));
        assertEquals("sam@example.org", recipient.get("email"));
        // The screen finishes itself once the request is filed.
        assertTrue(transfer.isFinishing());
    }
}
