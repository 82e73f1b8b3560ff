/*
 * Checks the drawer that every BaseActivity screen carries, running activities under Robolectric
 * against a database each test loads. A test fills the DB template with the shared resort fields
 * and the user to list in the private sections, loads it as a single-resort app, opens a grid menu
 * with its drawer, and reads the drawer adapter's entry keys in order. Sign-in state is held by
 * the FirebaseAuth singleton and the breadcrumb by shared preferences, so the order of sign-in,
 * load and launch in each test decides what the drawer sees.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.mainmenu.SettingsActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The drawer of BaseActivity: the rows shown to anonymous, signed-in and authorised users, the
 * notification settings it opens, and the breadcrumb of database contexts every screen stores.
 */
public class DrawerTest extends AppTestCase {

    /**
     * The members carry no braces and are spliced into both resort entries through %1$s, so a test
     * can append more members after a leading comma, as the social-button test does.
     */
    private static final String RESORT = """
            "timeZone": "America/Chicago", "colorPrimary": "#1B5E20", "colorAccent": "#E65100",
            "colorBackground": "#FFFFFF", "colorIcon": "#FFFFFF", "displayAddress": true, "active": true""";

    /** Sections: one for this resort, one for another, one inactive; %2$s is the listed user. */
    private static final String DB = """
            {"resort-navigator": {
              "campground-locations": {
                "resort-a": {"name": "Pine Lake Resort", %1$s},
                "resort-b": {"name": "River Bend Campground", %1$s}
              },
              "location-data": {"resort-a": {
                "main-menu": {"i1": {"id": "activities", "name": "Activities", "type": "simple", "dbContext": "activities"}},
                "messages-config": {"topics": {
                  "general": {"title": "General news", "userSelectable": true},
                  "staff": {"title": "Staff", "userSelectable": false}
                }}
              }},
              "private-sections": {
                "ps-a": {"title": "Pine Lake Staff", "communityId": "resort-a", "active": true, "hasCommunitySection": true, "users": {"%2$s": {"active": true}}},
                "ps-b": {"title": "River Bend Staff", "communityId": "resort-b", "active": true, "hasCommunitySection": true, "users": {"%2$s": {"active": true}}},
                "ps-c": {"title": "Closed", "communityId": "resort-b", "active": false, "hasCommunitySection": true, "users": {"%2$s": {"active": true}}}
              }
            }}""";

    /**
     * The same user key goes into all three sections; "nobody" is passed where no signed-in user
     * should be listed in any of them.
     */
    private void loadResort(String sectionUser) {
        loadDatabase(String.format(DB, RESORT, sectionUser));
        loadSingleResortApp("single");
    }

    /** Opens the grid menu of that database context and its drawer. */
    private static GridMenuActivity openGridDrawer(String gridDbContext) {
        // A null context gives the resort's main grid; the authorised case passes "staff-menu"
        // instead.
        GridMenuActivity menu = openGrid(gridIntent(gridDbContext));
        openDrawer(menu);
        return menu;
    }

    /**
     * Adapter items come back as Object, so the cast to an entry is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<String> drawerKeys(BaseActivity activity) {
        ListAdapter rows = drawerRows(activity);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is an entry whose key names the row; the keys keep adapter order, so the
            // tests compare ordered lists.
            keys.add(((Map.Entry<String, Map<String, String>>) rows.getItem(i)).getKey());
        }
        return keys;
    }

    @Test
    public void drawerRowsForAnonymousSignedInAndAuthorisedUsers() {
        loadResort("nobody");
        signInAnonymously();
        // Loaded with "nobody", an anonymous session gets only myAgenda, notifications_settings
        // and login.
        assertEquals(List.of("myAgenda", "notifications_settings", "login"), drawerKeys(openGridDrawer(null)));

        // Signed in: account and logout; a section of this resort offers its main menu.
        signInWithEmail("guest@example.org", "Sam");
        // This email user is not listed in any section here, so no section rows appear.
        assertEquals(List.of("myAgenda", "main_menu", "notifications_settings", "app_account", "logout"),
                drawerKeys(openGridDrawer(null)));

        // Authorised and listed in the sections, on the staff menu: the guest view and the active sections.
        FirebaseAuth.getInstance().signOut();
        // The account is created first because its uid must be written into the sections before
        // the database is loaded.
        String email = "staff@example.org";
        AuthAccounts.Account staff = AuthAccounts.create(email, "secret1", "Sam Staff");
        loadResort(staff.uid);
        // The admin flag lives outside the resort-navigator tree and is set before the sign-in
        // that follows.
        FirebaseDatabase.getInstance().getReference("user-authorization/users/" + staff.uid + "/resort-a/isAdmin").setValue(true);
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        // ps-c is inactive and stays out, while ps-b is listed although its communityId is
        // resort-b; guest_view appears on the "staff-menu" grid.
        assertEquals(List.of("myAgenda", "guest_view", "ps-a", "ps-b", "main_menu", "notifications_settings", "app_account", "logout"),
                drawerKeys(openGridDrawer("staff-menu")));
    }

    @Test
    public void notificationSettingsRowOpensTheSettingsFragment() {
        String uid = signInWithEmail("guest@example.org", "Sam");
        // Unlike the email user of the first test, this user is listed in the sections.
        loadResort(uid);
        GridMenuActivity menu = openGridDrawer(null);
        ListAdapter rows = drawerRows(menu);
        // A fresh row view is built for the index of the settings key, with the drawer list as
        // parent, and clicked.
        rows.getView(drawerKeys(menu).indexOf("notifications_settings"), null, menu.findViewById(R.id.left_drawer)).performClick();
        Intent next = nextStarted();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SettingsActivity.NotificationPreferenceFragment.class.getName(),
                next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // The started intent is replayed into a real SettingsActivity so that the fragment it
        // names can be inspected.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        Fragment fragment = settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof SettingsActivity.NotificationPreferenceFragment);
        PreferenceCategory topics = (PreferenceCategory) ((SettingsActivity.NotificationPreferenceFragment) fragment)
                .findPreference("notification_topics");
        // The "always receive" switch of the community, then the user-selectable topic only.
        assertEquals(2, topics.getPreferenceCount());
        // Of the two topics in messages-config, "staff" is not user-selectable, so the category
        // holds the receive-all switch and "General news": two preferences.
        assertEquals(StringConstants.RECEIVE_ALL_LOCAL_NOTIFICATIONS, topics.getPreference(0).getKey());
        assertEquals("General news", topics.getPreference(1).getTitle().toString());
    }

    /** A social button with its own drawable shows that drawable, not the page it opens. */
    @Test
    public void socialButtonShowsItsOwnDrawable() {
        // Both resorts receive the socialMedia array, since RESORT is formatted into each entry.
        loadDatabase(String.format(DB, RESORT + ", \"socialMedia\": [{\"site\": \"Facebook\", "
                + "\"drawable\": \"https://example.org/fb-icon.png\", \"url\": \"https://facebook.com/pinelake\"}]", "nobody"));
        loadSingleResortApp("single");
        GridMenuActivity menu = openGridDrawer(null);
        LinearLayout bar = ((BaseActivity) menu).mHeader.findViewById(R.id.social_media_bar);
        // The check rests on the controller's string form naming the image it loads, which must be
        // the drawable field rather than the url field.
        String image = String.valueOf(((SimpleDraweeView) bar.getChildAt(0)).getController());
        assertTrue(image, image.contains("https://example.org/fb-icon.png"));
    }

    @Test
    public void breadcrumbOfDatabaseContexts() {
        loadResort("nobody");
        // The main menu goes through a controller kept in a variable so that its pause and resume
        // can be driven later.
        ActivityController<GridMenuActivity> main = Robolectric.buildActivity(GridMenuActivity.class, new Intent()).setup();
        idle();
        // With no gridDbContext extra the path is the resort id alone.
        assertEquals("resort-a", prefs().getString("dbContextPath", null));

        main.pause();
        // Worked trace: "activities" appends to give resort-a/activities, "pool" gives
        // resort-a/activities/pool, and "activities" again cuts back to where that context already
        // stood instead of adding a second copy.
        launch(GridMenuActivity.class, new Intent().putExtra("gridDbContext", "activities"));
        assertEquals("resort-a/activities", prefs().getString("dbContextPath", null));
        launch(GridMenuActivity.class, new Intent().putExtra("gridDbContext", "pool"));
        assertEquals("resort-a/activities/pool", prefs().getString("dbContextPath", null));
        launch(GridMenuActivity.class, new Intent().putExtra("gridDbContext", "activities"));
        assertEquals("resort-a/activities", prefs().getString("dbContextPath", null));

        // Back on the main menu the path is cut to its own context.
        main.resume();
        assertEquals("resort-a", prefs().getString("dbContextPath", null));
        // A second pause and resume leaves the path unchanged.
        main.pause().resume();
        assertEquals("resort-a", prefs().getString("dbContextPath", null));
    }
}
