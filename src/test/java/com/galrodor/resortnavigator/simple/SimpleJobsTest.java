/*
 * Tests the simple info list: a resort whose menu item has type simple and a dbContext opens
 * SimpleActivity, which lists the entries under that context. Tapping a row's header expands its
 * content, where the hours are written one line per range of consecutive days with equal hours.
 * hoursLines reads back only the visible lines, which lets the tests catch lines left over from an
 * earlier expand or from a recycled holder. Closing the activity empties the adapter.
 */
package com.galrodor.resortnavigator.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** D1: the info list with opening hours, and how a row groups its days into ranges. */
public class SimpleJobsTest extends ContentTestCase {

    /**
     * The pool has equal hours Monday to Friday and different weekend hours. The store has no
     * Wednesday, two intervals on Thursday and Friday, and weekend hours equal to Monday's, so it
     * tests every grouping rule.
     */
    private static final String LOCATION = """
            {"main-menu": {"m1": {"id": "activities", "uniqueId": "activities", "name": "Activities",
                "type": "simple", "dbContext": "activities", "grid": true}},
             "activities": {
               "pool": {"title": "Swimming Pool", "description": "Heated pool.", "hours": {
                 "Mon": [{"open": "9:00 AM", "close": "5:00 PM"}], "Tue": [{"open": "9:00 AM", "close": "5:00 PM"}],
                 "Wed": [{"open": "9:00 AM", "close": "5:00 PM"}], "Thu": [{"open": "9:00 AM", "close": "5:00 PM"}],
                 "Fri": [{"open": "9:00 AM", "close": "5:00 PM"}], "Sat": [{"open": "10:00 AM", "close": "4:00 PM"}],
                 "Sun": [{"open": "10:00 AM", "close": "4:00 PM"}]}},
               "shop": {"title": "Camp Store", "hours": {
                 "Mon": [{"open": "9:00 AM", "close": "5:00 PM"}], "Tue": [{"open": "9:00 AM", "close": "5:00 PM"}],
                 "Thu": [{"open": "9:00 AM", "close": "12:00 PM"}, {"open": "1:00 PM", "close": "5:00 PM"}],
                 "Fri": [{"open": "9:00 AM", "close": "12:00 PM"}, {"open": "1:00 PM", "close": "5:00 PM"}],
                 "Sat": [{"open": "9:00 AM", "close": "5:00 PM"}], "Sun": [{"open": "9:00 AM", "close": "5:00 PM"}]}}}}
            """;

    @Test
    public void menuItemListsEntriesAndARowExpandsToItsHours() {
        loadResort(LOCATION);

        Intent intent = openMenuItem("Activities");
        assertEquals(SimpleActivity.class.getName(), intent.getComponent().getClassName());
        SimpleActivity screen = launch(SimpleActivity.class, intent);

        assertEquals("Activities", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Two entries under activities give two items.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = rowWithTitle(list, "Swimming Pool");
        // The hours are only filled in once the header is clicked, since hoursLines returns
        // nothing while they are hidden.
        row.findViewById(R.id.list_header).performClick();

        assertEquals(View.VISIBLE, row.findViewById(R.id.content).getVisibility());
        assertEquals("Heated pool.", ((TextView) row.findViewById(R.id.description)).getText().toString());
        // Lines alternate between a day range and its hours: five equal weekdays collapse to "Mon
        // - Fri", and the two weekend days to "Sat - Sun".
        assertEquals(List.of("Mon - Fri", "9:00 AM - 5:00 PM", "Sat - Sun", "10:00 AM - 4:00 PM"), hoursLines(row));
    }

    @Test
    public void menuItemWithNoContextClosesTheScreen() {
        // With no dbContext in the menu item the screen has nothing to list and finishes at once.
        loadResort("{\"main-menu\": {\"m1\": {\"name\": \"Notes\", \"type\": \"simple\", \"grid\": true}}}");
        SimpleActivity screen = launch(SimpleActivity.class, openMenuItem("Notes"));
        assertTrue(screen.isFinishing());
    }

    /** Equal days form a range only while consecutive; a missing day is closed; split hours stay together. */
    @Test
    public void hoursAreGroupedIntoRangesOfConsecutiveEqualDays() {
        loadResort(LOCATION);
        // Launched directly with a menuId, without going through the menu.
        Intent intent = new Intent(app, SimpleActivity.class).putExtra("menuId", "activities");
        SimpleActivity screen = launch(SimpleActivity.class, intent);
        View row = rowWithTitle(screen.findViewById(R.id.recycler_view), "Camp Store");

        row.findViewById(R.id.list_header).performClick();
        // Traced for the store: Mon and Tue match, giving "Mon - Tue". Wed has no entry, so it
        // shows as "Closed". Thu and Fri share two intervals joined by a newline. Sat and Sun
        // match Monday's hours but follow a different day, so they start a range of their own.
        List<String> expected = List.of("Mon - Tue", "9:00 AM - 5:00 PM", "Wed", "Closed",
                "Thu - Fri", "9:00 AM - 12:00 PM\n1:00 PM - 5:00 PM", "Sat - Sun", "9:00 AM - 5:00 PM");
        assertEquals(expected, hoursLines(row));

        // Collapsing and expanding again writes the same lines, not more.
        row.findViewById(R.id.list_header).performClick();
        // The second click expands again; if each expand appended lines, the list would now be
        // longer than expected.
        row.findViewById(R.id.list_header).performClick();
        assertEquals(expected, hoursLines(row));
    }

    /** A holder bound to another row starts collapsed and then shows only that row's hours. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void aRecycledRowShowsOnlyItsOwnHours() {
        loadResort(LOCATION);
        SimpleActivity screen = launch(SimpleActivity.class,
                new Intent(app, SimpleActivity.class).putExtra("menuId", "activities"));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        View row = rowWithTitle(list, "Camp Store");
        row.findViewById(R.id.list_header).performClick();

        // The store's holder is bound to the pool, as recycling it would.
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(row), 0);
        // The store row was left expanded, yet after the rebind the content must be hidden again.
        assertEquals(View.GONE, row.findViewById(R.id.content).getVisibility());
        row.findViewById(R.id.list_header).performClick();
        // Only the pool's four lines, with none of the store's left behind in the holder.
        assertEquals(List.of("Mon - Fri", "9:00 AM - 5:00 PM", "Sat - Sun", "10:00 AM - 4:00 PM"), hoursLines(row));
    }

    /** Closing the list stops its adapter. */
    @Test
    public void closingTheListStopsItsAdapter() {
        loadResort(LOCATION);
        ActivityController<SimpleActivity> controller = Robolectric.buildActivity(SimpleActivity.class,
                new Intent(app, SimpleActivity.class).putExtra("menuId", "activities")).setup();
        idle();
        // The adapter is kept before destroy because the activity's views are not used afterwards.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        controller.pause().stop().destroy();
        // After destroy the same adapter reports no items.
        assertEquals(0, adapter.getItemCount());
    }

    /** The visible lines of a row's hours area. */
    private static List<String> hoursLines(View row) {
        ViewGroup hours = row.findViewById(R.id.hours);
        List<String> lines = new ArrayList<>();
        // A hidden hours area counts as no lines at all, whatever it still holds.
        if (hours.getVisibility() != View.VISIBLE) {
            return lines;
        }
        for (int i = 0; i < hours.getChildCount(); i++) {
            TextView line = (TextView) hours.getChildAt(i);
            // Children that are present but hidden are skipped, so only what a user would see is
            // compared.
            if (line.getVisibility() == View.VISIBLE) {
                lines.add(line.getText().toString());
            }
        }
        return lines;
    }
}
