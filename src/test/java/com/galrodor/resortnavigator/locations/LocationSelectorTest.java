/*
 * Checks the resort picker against a database fixture of six resorts. The tests read the rows
 * straight from the LinearLayout that the selector fills. Tapping a row's location view starts the
 * next screen and stores the chosen resort in preferences. The fixture mixes listed, unlisted,
 * inactive, business-only and ordinal-less resorts, so one load covers ordering, filtering and
 * every kind of tap outcome. The last test destroys the selector and then changes the database, to
 * show the list no longer reacts.
 */
package com.galrodor.resortnavigator.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A4: picking a resort in the selector, and the selector's listing and order. */
public class LocationSelectorTest extends AppTestCase {

    /**
     * The listed ordinals are river 1, lake 2, soon 3 and shop 4; hill has none. hidden has the
     * lowest ordinal, 0, but is unlisted. That gives five rows in the order River Bend, Pine Lake,
     * Opening Camp, Camp Store, Hilltop Camp. Only river and lake carry a city and state.
     */
    private static final String RESORTS = """
            {"resort-navigator": {"campground-locations": {
              "lake": {"name": "Pine Lake Resort", "city": "Pine Lake", "state": "WI", "colorPrimary": "#1B5E20",
                "colorAccent": "#E65100", "colorBackground": "#FFFFFF", "latitude": 45.6, "longitude": -89.4,
                "active": true, "listed": true, "ordinal": 2},
              "river": {"name": "River Bend Campground", "city": "Bend", "state": "WI", "colorPrimary": "#0D47A1",
                "colorAccent": "#FFB300", "colorBackground": "#FFFFFF", "latitude": 43.8, "longitude": -91.2,
                "active": true, "listed": true, "ordinal": 1},
              "hill": {"name": "Hilltop Camp", "colorPrimary": "#000000", "colorAccent": "#000000",
                "colorBackground": "#FFFFFF", "latitude": 44.0, "longitude": -90.0, "active": true, "listed": true},
              "hidden": {"name": "Hidden Camp", "colorPrimary": "#000000", "colorAccent": "#000000",
                "colorBackground": "#FFFFFF", "latitude": 44.0, "longitude": -90.0, "active": true, "listed": false,
                "ordinal": 0},
              "soon": {"name": "Opening Camp", "colorPrimary": "#000000", "colorAccent": "#000000",
                "colorBackground": "#FFFFFF", "latitude": 44.0, "longitude": -90.0, "active": false, "listed": true,
                "ordinal": 3},
              "shop": {"name": "Camp Store", "colorPrimary": "#000000", "colorAccent": "#000000",
                "colorBackground": "#FFFFFF", "latitude": 44.0, "longitude": -90.0, "active": true, "listed": true,
                "ordinal": 4, "businessOnly": true}
            }}}
            """;

    /**
     * The fixture is loaded before the launch, so the selector's first read already sees all six
     * resorts.
     */
    private ESPLocationSelector openSelector() {
        loadDatabase(RESORTS);
        return launch(ESPLocationSelector.class, new Intent(app, ESPLocationSelector.class));
    }

    /**
     * Copies the container's direct children in view order. Each child is one resort row, holding
     * the title, location and status views that the tests look up by id.
     */
    private static List<View> rows(ESPLocationSelector selector) {
        LinearLayout list = selector.findViewById(R.id.campground_location);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void pickingAResortOpensItsMenu() {
        ESPLocationSelector selector = openSelector();

        // River Bend is row 0 because its ordinal 1 is the lowest among the listed resorts.
        View river = rows(selector).get(0);
        assertEquals("River Bend Campground", text(river, R.id.list_title));
        // The location line joins city and state with a comma and a space.
        assertEquals("Bend, WI", text(river, R.id.list_location));
        // The click goes to the inner location view, not to the row's root view.
        river.findViewById(R.id.location).performClick();

        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        // The chosen resort is passed on twice: as a parcel in the intent, and as its id and raw
        // primary colour string in preferences.
        assertEquals("river", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
        assertEquals("river", prefs().getString("currentLocationID", null));
        assertEquals("#0D47A1", prefs().getString("colorPrimaryRaw", null));
    }

    @Test
    public void listsListedResortsByOrdinalAndLocksInactiveOnes() {
        ESPLocationSelector selector = openSelector();

        List<View> rows = rows(selector);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.list_title));
        }
        // Unlisted resorts are left out; a resort without an ordinal comes last.
        assertEquals(List.of("River Bend Campground", "Pine Lake Resort", "Opening Camp", "Camp Store",
                "Hilltop Camp"), names);

        // An inactive resort says so and cannot be picked.
        View soon = rows.get(2);
        assertEquals(app.getString(R.string.location_inactive), text(soon, R.id.active));
        soon.findViewById(R.id.location).performClick();
        // A null from nextStarted means the tap started no activity.
        assertNull(nextStarted());

        // A business-only resort opens its detail page instead of a menu.
        rows.get(3).findViewById(R.id.location).performClick();
        // Camp Store is business-only, so the intent goes to ItemDetailActivity and still carries
        // the resort as a parcel.
        Intent next = nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("shop", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
    }

    /** A closed selector no longer follows the resorts. */
    @Test
    public void closedSelectorStopsFollowingTheResorts() {
        loadDatabase(RESORTS);
        // The controller is kept so the activity can be taken through its whole lifecycle by hand.
        ActivityController<ESPLocationSelector> controller =
                Robolectric.buildActivity(ESPLocationSelector.class, new Intent(app, ESPLocationSelector.class)).setup();
        idle();
        // Five rows: the six resorts minus the unlisted one.
        assertEquals(5, rows(controller.get()).size());
        // Pause, stop and destroy run in the framework's order before the database write.
        controller.pause().stop().destroy();
        // Marking hidden as listed would add a sixth row to a list that was still following the
        // database. The count staying at 5 shows the listener is gone. await blocks until the
        // write completes.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/campground-locations/hidden/listed").setValue(true));
        idle();
        assertEquals(5, rows(controller.get()).size());
    }
}
