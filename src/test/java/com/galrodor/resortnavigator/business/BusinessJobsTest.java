/*
 * Robolectric tests that load the LOCATION fixture as a resort's data, open screens the way the
 * app does, and check what the screens show and write back. Menu items are opened through
 * openMenuItem and rows are found by rowWithTitle. A click is followed through the next started
 * intent, which is then launched to reach the next screen. Favourite tests sign in anonymously and
 * read the stored values back from the database, while the distance test stores the app-data
 * settings before each listing it opens.
 */
package com.galrodor.resortnavigator.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.favorites.FavoritesActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/**
 * D2 to D4 and D9: the business listing, a business's detail page with its call button, favouriting
 * it, and the favourites list; then the distance shown in miles or km.
 */
public class BusinessJobsTest extends ContentTestCase {

    /**
     * Location data: a business menu item pointing at the "dining" context, a favourites item, two
     * dining businesses of which only the grill has details and hours, and a separate
     * "dining-resort" context holding one business with a distance.
     */
    private static final String LOCATION = """
            {"main-menu": {
               "m1": {"id": "dining", "uniqueId": "dining", "name": "Dining", "type": "business",
                 "dbContext": "dining", "grid": true},
               "m2": {"id": "favorites", "uniqueId": "favorites", "name": "My Favorites", "type": "favorites",
                 "grid": true}},
             "dining": {
               "grill": {"title": "Lakeside Grill", "distance": 2.5, "category": "Burgers",
                 "description": "Burgers by the lake.", "phone": "555-0142", "address": "2 Lake Road",
                 "hours": {"Mon": [{"open": "11:00 AM", "close": "9:00 PM"}], "Tue": [{"open": "11:00 AM", "close": "9:00 PM"}],
                   "Sat": [{"open": "8:00 AM", "close": "10:00 PM"}], "Sun": [{"open": "8:00 AM", "close": "10:00 PM"}]}},
               "cafe": {"title": "Pine Cafe"}},
             "dining-resort": {"snack": {"title": "Snack Bar", "distance": 0.2}}}
            """;

    /**
     * The menu item's dbContext picks the listing's rows, so both dining entries appear, including
     * the cafe that has only a title.
     */
    @Test
    public void menuItemListsBusinessesAndARowOpensItsDetail() {
        loadResort(LOCATION);

        Intent intent = openMenuItem("Dining");
        assertEquals(BusinessListingActivity.class.getName(), intent.getComponent().getClassName());
        BusinessListingActivity listing = launch(BusinessListingActivity.class, intent);
        RecyclerView list = listing.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View grill = rowWithTitle(list, "Lakeside Grill");
        assertEquals("Burgers", ((TextView) grill.findViewById(R.id.list_category)).getText().toString());

        // The click target is the row's recreation view; the detail intent carries the context and
        // key joined as dbContext/key, along with the menu item's type.
        grill.findViewById(R.id.recreation).performClick();
        Intent detail = shadowOf(listing).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("dining/grill", detail.getStringExtra("itemDetailPath"));
        assertEquals("business", detail.getStringExtra("itemType"));
    }

    /** A new icon config stops the list it replaces; closing the screen stops the listing. */
    @Test
    public void replacedAndClosedListsStopListening() {
        loadResort(LOCATION);
        ActivityController<BusinessListingActivity> controller =
                Robolectric.buildActivity(BusinessListingActivity.class, openMenuItem("Dining")).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> first = list.getAdapter();
        String icons = "resort-navigator/location-data/resort-a/config/business/listIcons";
        // Writing the list-icon config under the resort's config path makes the listing build a
        // fresh adapter, and the old adapter must drop to zero rows.
        await(FirebaseDatabase.getInstance().getReference(icons).setValue(Map.of("phone", Map.of("active", true))));
        idle();
        RecyclerView.Adapter<?> second = list.getAdapter();
        assertNotSame(first, second);
        assertEquals(0, first.getItemCount());
        assertEquals(2, second.getItemCount());

        // Once destroyed, the listing keeps its adapter on a later config change, and that adapter
        // has been emptied rather than refilled.
        controller.pause().stop().destroy();
        await(FirebaseDatabase.getInstance().getReference(icons).setValue(Map.of("phone", Map.of("active", false))));
        idle();
        assertSame(second, list.getAdapter());
        assertEquals(0, second.getItemCount());
    }

    @Test
    public void detailShowsTheBusinessAndFavouritingItIsStored() {
        loadResort(LOCATION);
        String uid = signInAnonymously();
        ItemDetailActivity detail = openGrillDetail();

        assertEquals("Lakeside Grill", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Burgers by the lake.", text(detail, R.id.description));
        // The fixture gives hours only for Mon, Tue, Sat and Sun, so days are grouped by equal
        // hours: Mon and Tue share 11:00 AM - 9:00 PM, the missing Wed to Fri show Closed, and Sat
        // and Sun share 8:00 AM - 10:00 PM.
        assertEquals("Mon - Tue\nWed - Fri\nSat - Sun", text(detail, R.id.days));
        assertEquals("11:00 AM - 9:00 PM\nClosed\n8:00 AM - 10:00 PM", text(detail, R.id.hours));

        // The favourite toggle is the first child of the favourite bar, and its label names the
        // next action.
        Button favorite = (Button) ((LinearLayout) detail.findViewById(R.id.favorite_bar)).getChildAt(0);
        assertEquals("Add Favorite", favorite.getText().toString());
        favorite.performClick();
        idle();
        // Favouriting writes to three places: a flag under the user's own favourites, the uid
        // under the shared user-written tree, and a favourites-list entry keyed by resort and
        // business key holding what is needed to reopen the detail.
        assertEquals(true, valueAt("resort-navigator/users/" + uid + "/detail-pages/favorites/grill"));
        assertEquals(true, valueAt("resort-navigator/user-written/detail-pages/favorites/grill/" + uid));
        Map<?, ?> entry = (Map<?, ?>) valueAt("resort-navigator/users/" + uid + "/detail-pages/favorites-list/resort-a/grill");
        assertEquals("business", entry.get("action"));
        assertEquals("grill", entry.get("actionKey"));
        assertEquals("Lakeside Grill", entry.get("title"));
        assertEquals(List.of(Map.of("itemDetailPath", "dining/grill")), entry.get("actionParams"));
        assertEquals("Remove Favorite", favorite.getText().toString());

        // A second click undoes it: the flag is set to false rather than removed, while the list
        // entry is deleted.
        favorite.performClick();
        idle();
        assertEquals(false, valueAt("resort-navigator/users/" + uid + "/detail-pages/favorites/grill"));
        assertNull(valueAt("resort-navigator/users/" + uid + "/detail-pages/favorites-list/resort-a/grill"));
    }

    @Test
    public void favouritesListOpensTheFavouredBusiness() {
        loadResort(LOCATION);
        String uid = signInAnonymously();
        // The favourites-list entry is written directly in the shape the detail screen stores, so
        // this test does not depend on the favourite button.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/users/" + uid
                + "/detail-pages/favorites-list/resort-a/grill").setValue(Map.of("title", "Lakeside Grill",
                "action", "business", "actionKey", "grill", "actionCommunityKey", "resort-a",
                "actionParams", List.of(Map.of("itemDetailPath", "dining/grill")))));

        Intent intent = openMenuItem("My Favorites");
        assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
        FavoritesActivity favorites = launch(FavoritesActivity.class, intent);
        assertEquals("My Favorites", favorites.getSupportActionBar().getTitle().toString());
        RecyclerView list = favorites.findViewById(R.id.recycler_view);

        rowWithTitle(list, "Lakeside Grill").findViewById(R.id.recreation).performClick();
        Intent detail = shadowOf(favorites).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("dining/grill", detail.getStringExtra("itemDetailPath"));
        // The row's actionKey reaches the detail as businessId, alongside the stored item path.
        assertEquals("grill", detail.getStringExtra("businessId"));
    }

    /** D9: the detail's call button dials the number, and is hidden on a device without a SIM. */
    @Test
    public void callButtonOpensTheDialer() {
        loadResort(LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM state is set before the detail opens; the absent case below opens a fresh detail
        // rather than reusing this one.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        ItemDetailActivity detail = openGrillDetail();

        // The call button is the first child of the button bar; clicking it starts a dial intent
        // with the fixture's phone as a tel: URI rather than placing the call.
        Button call = (Button) ((LinearLayout) detail.findViewById(R.id.button_bar)).getChildAt(0);
        assertEquals("Call", call.getText().toString());
        call.performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0142", dial.getDataString());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        detail = openGrillDetail();
        call = (Button) ((LinearLayout) detail.findViewById(R.id.button_bar)).getChildAt(0);
        assertEquals(View.GONE, call.getVisibility());
    }

    /** Distances are whole miles, or km with useMetric; the resort's own dining and a setting hide them. */
    @Test
    public void distanceIsShownInMilesOrKilometres() {
        loadResort(LOCATION);
        setAppData("{\"displayBusinessDistance\": true, \"useMetric\": false}");
        View grill = rowWithTitle(openListing("dining"), "Lakeside Grill");
        // The grill's stored distance of 2.5 is shown rounded to a whole number: 3 miles.
        assertEquals("3", text(grill, R.id.list_distance));
        assertEquals("mi", text(grill, R.id.list_distance_unit));
        assertEquals(View.VISIBLE, grill.findViewById(R.id.list_distance).getVisibility());
        // No distance stored: none shown.
        assertEquals(View.GONE, rowWithTitle(openListing("dining"), "Pine Cafe")
                .findViewById(R.id.list_distance).getVisibility());

        setAppData("{\"displayBusinessDistance\": true, \"useMetric\": true}");
        grill = rowWithTitle(openListing("dining"), "Lakeside Grill");
        // With useMetric the same 2.5 is converted: 2.5 × 1.609 ≈ 4.02, shown as 4 km.
        assertEquals("4", text(grill, R.id.list_distance));
        assertEquals("km", text(grill, R.id.list_distance_unit));

        // The same settings still hide the distance in the dining-resort context, even though its
        // business has one stored.
        assertEquals(View.GONE, rowWithTitle(openListing("dining-resort"), "Snack Bar")
                .findViewById(R.id.list_distance).getVisibility());

        // Turning displayBusinessDistance off hides even a stored distance.
        setAppData("{\"displayBusinessDistance\": false, \"useMetric\": false}");
        assertEquals(View.GONE, rowWithTitle(openListing("dining"), "Lakeside Grill")
                .findViewById(R.id.list_distance).getVisibility());
    }

    /** The settings the splash stores from app-data. */
    private void setAppData(String json) {
        // commit writes the setting synchronously, so the listing launched next reads the new
        // value; each call replaces the whole JSON string.
        prefs().edit().putString("APP_DATA_JSON", json).commit();
    }

    /** Opens the listing of the given context by the "business" action. */
    private RecyclerView openListing(String dbContext) {
        // getActionIntent builds the listing intent from the action name and the context, without
        // going through the main menu.
        Intent intent = ResortNavigatorUtils.getActionIntent("business", dbContext, app);
        return launch(BusinessListingActivity.class, intent).findViewById(R.id.recycler_view);
    }

    private ItemDetailActivity openGrillDetail() {
        RecyclerView list = openListing("dining");
        rowWithTitle(list, "Lakeside Grill").findViewById(R.id.recreation).performClick();
        // nextStarted returns the intent the row click started, which is launched to get a live
        // detail screen.
        return launch(ItemDetailActivity.class, nextStarted());
    }
}
