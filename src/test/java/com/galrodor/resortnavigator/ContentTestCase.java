package com.galrodor.resortnavigator;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.menu.GridMenuActivity;

/**
 * Base of the content screen tests (issue 7): one resort, "resort-a", whose location data and
 * other root nodes each test gives, made current as picking it does; screens are reached by
 * tapping their item in the resort's grid menu.
 */
public abstract class ContentTestCase extends AppTestCase {

    private static final String RESORT = """
            "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a",
                "requestLocation": false, "displayBusinessDistance": true}},
            "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF", "phone": "555-0100"}}
            """;

    /** Loads the resort with the given location data (a JSON object) and root nodes, and selects it. */
    protected void loadResort(String locationData, String rootNodes) {
        loadDatabase("{\"resort-navigator\": {" + RESORT + (rootNodes.isEmpty() ? "" : ", " + rootNodes)
                + ", \"location-data\": {\"resort-a\": " + locationData + "}}}");
        selectResort("resort-a");
    }

    protected void loadResort(String locationData) {
        loadResort(locationData, "");
    }

    /** Opens the resort's grid menu, taps the item with the given name and gives the screen it starts. */
    protected Intent openMenuItem(String name) {
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        while (nextStarted() != null) {
            // Drops what the menu started on its own.
        }
        RecyclerView grid = menu.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.grid_title)).getText().toString())) {
                item.performClick();
                idle();
                return nextStarted();
            }
        }
        fail("No menu item " + name);
        return null;
    }

    /** The row of a list whose title view (list_title) shows the given text. */
    protected static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = row.findViewById(R.id.list_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return row;
            }
        }
        fail("No row " + title);
        return null;
    }
}
