/*
 * Robolectric tests for the contact info screen, opened from a menu item whose tabs array names
 * its pages. Each tab's page is a fragment with its own list, found through the fragment manager
 * in tab order. The tests check the rows, the dial intent from a phone number, and that closing
 * the screen empties the lists.
 */
package com.galrodor.resortnavigator.contactinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** D5: the contact info screen, its office and emergency tabs, and a number that opens the dialer. */
public class ContactInfoJobsTest extends ContentTestCase {

    /**
     * Each tab's list sits under contactinfo- plus the tab title in lower case; the emergency list
     * mixes a contact without a phone and one with a phone.
     */
    private static final String LOCATION = """
            {"main-menu": {"m1": {"id": "contacts", "uniqueId": "contacts", "name": "Contact Us",
                "type": "contactinfo", "grid": true, "tabs": [{"title": "Offices"}, {"title": "Emergency"}]}},
             "contactinfo-offices": {"o1": {"title": "Front Desk", "description": "Open 8 to 8.", "phone": "555-0100"}},
             "contactinfo-emergency": {"e1": {"title": "Police"}, "e2": {"title": "Ranger", "phone": "555-0911"}}}
            """;

    @Test
    public void menuItemShowsOfficesAndEmergencyContacts() {
        loadResort(LOCATION);

        Intent intent = openMenuItem("Contact Us");
        assertEquals(ContactInfoActivity.class.getName(), intent.getComponent().getClassName());
        ContactInfoActivity screen = launch(ContactInfoActivity.class, intent);
        assertEquals("Contact Us", screen.getSupportActionBar().getTitle().toString());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals("Offices", tabs.getTabAt(0).getText().toString());
        assertEquals("Emergency", tabs.getTabAt(1).getText().toString());

        // Fragments are taken in tab order, so index 0 is the Offices page and index 1 the
        // Emergency page.
        List<Fragment> pages = screen.getSupportFragmentManager().getFragments();
        RecyclerView offices = pages.get(0).getView().findViewById(R.id.recycler_view);
        View desk = rowWithTitle(offices, "Front Desk");
        assertEquals("Open 8 to 8.", ((TextView) desk.findViewById(R.id.list_body)).getText().toString());
        desk.findViewById(R.id.list_contact_phone).performClick();
        // The dial intent is looked up among the application's started activities rather than the
        // screen's.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        RecyclerView emergency = pages.get(1).getView().findViewById(R.id.recycler_view);
        assertEquals(2, emergency.getAdapter().getItemCount());
        // A contact without a number shows none.
        assertEquals(View.GONE, rowWithTitle(emergency, "Police").findViewById(R.id.list_contact_phone).getVisibility());
    }

    /** Closing the screen stops the tabs' lists. */
    @Test
    public void closingTheScreenStopsTheTabLists() {
        loadResort(LOCATION);
        ActivityController<ContactInfoActivity> controller =
                Robolectric.buildActivity(ContactInfoActivity.class, openMenuItem("Contact Us")).setup();
        idle();
        List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
        RecyclerView.Adapter<?> emergency = ((RecyclerView) pages.get(1).getView().findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(2, emergency.getItemCount());
        // The adapter is held before closing; destroying the screen drops its rows to zero, with
        // no idle needed.
        controller.pause().stop().destroy();
        assertEquals(0, emergency.getItemCount());
    }
}
