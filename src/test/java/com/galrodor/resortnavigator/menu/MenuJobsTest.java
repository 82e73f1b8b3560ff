/*
 * Runs the grid menu screen against a database fixture of two resorts and follows what each user
 * action starts: tile taps, actions handed in through the splash extras, drawer rows, the header
 * slider, the banner ad and the search menu item. Most tests call loadResorts, which fills the
 * shared DB template and applies an app type, then open GridMenuActivity. They then inspect the
 * next started intent, its extras, preferences and stored database values. tapTile and
 * tapDrawerKey find their targets by visible title or by drawer key, and throw AssertionError when
 * nothing matches. Two tests destroy the activity before changing the database or the signed-in
 * user, to show the screen no longer reacts.
 */
package com.galrodor.resortnavigator.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.galrodor.resortnavigator.App;
import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.business.BusinessListingActivity;
import com.galrodor.resortnavigator.hunts.ScavengerHuntActivity;
import com.galrodor.resortnavigator.locations.ESPLocationSelector;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.embedding.android.FlutterFragmentActivity;

/** A6 to A14: what a user reaches from a resort's grid menu, its header, its ad and its drawer. */
public class MenuJobsTest extends AppTestCase {

    /**
     * A list of JSON fields, not a whole object. It is spliced into both resort entries through
     * %1$s, so the two resorts differ only by name.
     */
    private static final String RESORT = """
            "timeZone": "America/Chicago", "colorPrimary": "#1B5E20", "colorAccent": "#E65100",
            "colorBackground": "#FFFFFF", "colorIcon": "#FFFFFF", "displayAddress": true, "active": true""";

    /**
     * String.format fills %1$s with RESORT and %2$s with a user id. The staff tile requires
     * isAdmin. The main menu's header has one slide with a hunt action, the activities submenu's
     * header has a video, and the private section for resort-b lists that one user.
     */
    private static final String DB = """
            {"resort-navigator": {
              "campground-locations": {
                "resort-a": {"name": "Pine Lake Resort", %1$s},
                "resort-b": {"name": "River Bend Campground", %1$s}
              },
              "location-data": {"resort-a": {
                "main-menu": {
                  "i1": {"id": "activities", "uniqueId": "activities", "name": "Activities", "type": "simple", "dbContext": "activities"},
                  "i2": {"id": "dining", "uniqueId": "dining", "name": "Dining", "type": "business", "dbContext": "dining"},
                  "i3": {"id": "staff", "uniqueId": "staff", "name": "Staff Tools", "type": "categorygrid", "dbContext": "staff-menu", "auth": ["isAdmin"]}
                },
                "staff-menu": {"s1": {"id": "scan", "uniqueId": "scan", "name": "Scan Guests", "type": "simple", "dbContext": "scan"}},
                "kids-menu": {"k1": {"id": "crafts", "uniqueId": "crafts", "name": "Crafts", "type": "simple", "dbContext": "crafts"}},
                "header-info": {
                  "main-menu": {"images": [{"imageURL": "https://example.org/lake.png", "caption": "The lake", "action": "hunt", "actionKey": "h1"}]},
                  "activities-menu": {"videoURL": "https://youtu.be/abc123", "videoPlaybackMode": "audioon"}
                },
                "ads": {"pages": {"main-menu": {"ad1": {"startDate": 1, "endDate": 0, "title": "Bait Shop",
                  "drawable": "https://example.org/ad.png", "url": "https://example.org/bait"}}}}
              }},
              "private-sections": {"ps-b": {"title": "River Bend Staff", "communityId": "resort-b", "active": true, "hasCommunitySection": true,
                "users": {"%2$s": {"active": true}}}}
            }}""";

    /** Loads the fixture, with the private section listing the given uid, and makes resort-a current. */
    private void loadResorts(String appType, String sectionUid) {
        // sectionUid decides which account belongs to the private section; "nobody" matches no
        // account. loadSingleResortApp then applies the app type. The tests on community switching
        // and favourites pass "multi".
        loadDatabase(String.format(DB, RESORT, sectionUid));
        loadSingleResortApp(appType);
    }

    /** Taps the grid tile with the given name. */
    private static void tapTile(GridMenuActivity menu, String name) {
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // Measuring and laying the grid out at 1080 by 2000 makes the RecyclerView create child
        // views to search. Before layout it has no children, and only tiles that fit in that area
        // can be found.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // The title must match exactly; the first matching tile is clicked and the search
            // stops.
            if (name.equals(((TextView) tile.findViewById(R.id.grid_title)).getText().toString())) {
                tile.performClick();
                return;
            }
        }
        // Reached only when no laid-out tile has that title.
        throw new AssertionError("no tile " + name);
    }

    /** Opens the drawer and taps the row whose entry has the given key. */
    private static void tapDrawerKey(GridMenuActivity menu, String key) {
        openDrawer(menu);
        ListAdapter rows = drawerRows(menu);
        for (int i = 0; i < rows.getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Map<String, String>> entry = (Map.Entry<String, Map<String, String>>) rows.getItem(i);
            if (key.equals(entry.getKey())) {
                // A row view is built with the drawer list as its parent and clicked, which is how
                // this helper triggers the entry. idle() then lets any database work the click
                // began complete.
                rows.getView(i, null, menu.findViewById(R.id.left_drawer)).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + key);
    }

    @Test
    public void a6_gridTileAndMainMenuKeyOpenTheItemsScreen() {
        // "nobody" keeps every signed-in account out of the private section, and no user is signed
        // in here.
        loadResorts("single", "nobody");
        GridMenuActivity menu = openGrid(gridIntent(null));

        tapTile(menu, "Activities");
        Intent next = nextStarted();
        assertEquals(SimpleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activities", next.getStringExtra("menuName"));
        GridMenuItem item = next.getParcelableExtra("gridMenuItem");
        assertEquals("activities", item.getDbContext());
        // The tile's item and the current resort both travel as parcels, beside the menu name as a
        // plain string.
        CampgroundLocation location = next.getParcelableExtra("currentLocationParcel");
        assertEquals("resort-a", location.getID());

        // A main-menu item by its unique id, as the "mainMenu" action and message buttons do.
        assertNull(ResortNavigatorUtils.getActionIntent("mainMenu", "dining", menu));
        idle();
        next = nextStarted();
        assertEquals(BusinessListingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dining", next.getStringExtra("menuName"));
        // A later change to the menu does not open the screen again.
        FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/resort-a/main-menu/i2/name").setValue("Dining Room");
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void a6_itemOfAnUnknownTypeShowsTheMissingScreenDialog() {
        loadResorts("single", "nobody");
        GridMenuActivity menu = openGrid(gridIntent(null));
        // Gson builds an item whose type matches no screen, with every other field left unset.
        GridMenuItem item = new Gson().fromJson("{\"name\": \"Old\", \"type\": \"no-such-screen\"}", GridMenuItem.class);

        // For an unknown type, no intent is returned and a dialog is shown instead.
        assertNull(ResortNavigatorUtils.getIntentForMenuItem(item, menu, null));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void a7_actionHandedToTheGridIsRun() {
        loadResorts("single", "nobody");
        // These splash extras ask the grid to run the "categorygrid" action for kids-menu, with a
        // title parameter.
        Intent intent = gridIntent(null)
                .putExtra("splashScreenAction", "categorygrid")
                .putExtra("splashScreenActionKey", "kids-menu")
                .putParcelableArrayListExtra("splashScreenActionParams", new ArrayList<>(List.of(
                        new DetailButton.DetailActionParams("title", "Team Corner"))));
        openGrid(intent);

        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        GridMenuActivity category = openGrid(next);
        // The title parameter replaces the menu's title, and kids-menu's single Crafts item gives
        // one tile.
        assertEquals("Team Corner", category.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((RecyclerView) category.findViewById(R.id.gridview)).getAdapter().getItemCount());
    }

    @Test
    public void a8_openAndFavouriteAnotherCommunity() {
        loadResorts("multi", "nobody");
        String uid = signInAnonymously();

        // openCommunity moves to resort-b in a new, cleared task and finishes the current grid. It
        // does not mark resort-b as a favourite.
        GridMenuActivity menu = openGrid(gridIntent(null).putExtra("splashScreenAction", "openCommunity")
                .putExtra("splashScreenActionKey", "resort-b"));
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("resort-b", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
        // The flags are compared for equality, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(menu.isFinishing());
        GridMenuActivity other = openGrid(next);
        assertEquals("River Bend Campground", other.getSupportActionBar().getTitle().toString());
        assertEquals("resort-b", prefs().getString("currentLocationID", null));
        assertNull(valueAt("resort-navigator/users/" + uid + "/community-favorites/resort-b"));

        // openAndFavorite opens resort-b the same way, and also writes the favourite in both
        // database paths and in the communityFavorites preference set.
        selectResort("resort-a");
        openGrid(gridIntent(null).putExtra("splashScreenAction", "openAndFavorite")
                .putExtra("splashScreenActionKey", "resort-b"));
        next = nextStarted();
        assertEquals("resort-b", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
        assertEquals(true, valueAt("resort-navigator/users/" + uid + "/community-favorites/resort-b"));
        assertEquals(true, valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-b/favorite"));
        assertTrue(prefs().getStringSet("communityFavorites", Set.of()).contains("resort-b"));
    }

    @Test
    public void a9_drawerFavouritesTheCurrentResort() {
        loadResorts("multi", "nobody");
        String uid = signInAnonymously();
        GridMenuActivity menu = openGrid(gridIntent(null));

        // Favouriting writes the user's campground-locations flag and community-favorites entry,
        // adds the resort to the preference set and updates the stored current resort, as the four
        // assertions below check.
        tapDrawerKey(menu, "add_to_favorites");
        idle();
        assertEquals(true, valueAt("resort-navigator/users/" + uid + "/campground-locations/resort-a/favorite"));
        assertEquals(true, valueAt("resort-navigator/users/" + uid + "/community-favorites/resort-a"));
        assertTrue(prefs().getStringSet("communityFavorites", Set.of()).contains("resort-a"));
        assertTrue(ResortNavigatorUtils.getCampgroundLocation(app).getFavorite());
    }

    @Test
    public void a10_drawerChangesCommunity() {
        loadResorts("multi", "nobody");
        signInAnonymously();
        GridMenuActivity menu = openGrid(gridIntent(null));

        // Changing community clears both stored keys for the current resort, finishes the grid and
        // starts the selector with CLEAR_TOP among its flags.
        tapDrawerKey(menu, "change_community");
        Intent next = nextStarted();
        assertEquals(ESPLocationSelector.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(menu.isFinishing());
        assertNull(prefs().getString("currentLocationID", null));
        assertNull(prefs().getString("currentLocationJson", null));
    }

    @Test
    public void a11_staffMenuGuestViewAndPrivateSection() {
        String email = "sam@example.org";
        // The same uid goes into the private section's users and into the isAdmin authorisation,
        // so this one account sees the staff tile and the section.
        AuthAccounts.Account account = AuthAccounts.create(email, "secret1", "Sam Staff");
        loadResorts("single", account.uid);
        FirebaseDatabase.getInstance().getReference("user-authorization/users/" + account.uid + "/resort-a/isAdmin").setValue(true);
        // The sign-in completes before the grid opens, so the grid's first look at the user
        // already finds the isAdmin flag.
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));

        // The authorised user sees the staff tile, which opens the staff menu as a submenu.
        GridMenuActivity menu = openGrid(gridIntent(null));
        // Three tiles: the two open items plus the staff tile shown to an admin.
        assertEquals(3, ((RecyclerView) menu.findViewById(R.id.gridview)).getAdapter().getItemCount());
        tapTile(menu, "Staff Tools");
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        GridMenuActivity staff = openGrid(next);
        // The staff menu as a submenu holds its one Scan Guests item.
        assertEquals(1, ((RecyclerView) staff.findViewById(R.id.gridview)).getAdapter().getItemCount());

        // The staff menu as the default view: the drawer offers the guest view and the private section.
        GridMenuActivity staffDefault = openGrid(gridIntent("staff-menu"));
        tapDrawerKey(staffDefault, "guest_view");
        next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        // Guest view reopens the grid on main-menu.
        assertEquals("main-menu", next.getStringExtra("gridDbContext"));

        // The private section's row switches to its community, resort-b, shows that resort's main
        // menu and stores it as the current resort.
        tapDrawerKey(staffDefault, "ps-b");
        next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("resort-b", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
        assertEquals("main-menu", next.getStringExtra("gridDbContext"));
        assertEquals("resort-b", prefs().getString("currentLocationID", null));

        // A section whose resort is gone from the database does nothing.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/campground-locations/resort-b").removeValue());
        tapDrawerKey(staffDefault, "ps-b");
        assertNull(nextStarted());
    }

    /**
     * The grid of a one-resort app whose resort is not in the database yet waits for it; a favourite
     * resort that is removed and written again stays the favourite.
     */
    @Test
    public void gridFollowsItsResortWhenItIsMissingOrRemoved() {
        // The replace cuts resort-a's whole entry from the formatted JSON, trailing comma
        // included, so the grid opens while resort-a is absent.
        loadDatabase(String.format(DB, RESORT, "nobody").replace("\"resort-a\": {\"name\": \"Pine Lake Resort\", " + RESORT + "},", ""));
        // Sets single-app defaults that point at resort-a without loading the resort itself.
        new Gson().fromJson("{\"appType\": \"single\", \"cLocationId\": \"resort-a\", \"requestLocation\": false}",
                AppData.class).loadDefaults(app);
        GridMenuActivity menu = openGrid(gridIntent(null));
        // Writing resort-a after the grid is open; the title that appears after idle shows the
        // grid waited for the resort.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/campground-locations/resort-a")
                .setValue(new Gson().fromJson("{\"name\": \"Pine Lake Resort\", " + RESORT + "}", Map.class)));
        idle();
        assertEquals("Pine Lake Resort", menu.getSupportActionBar().getTitle().toString());

        loadResorts("multi", "nobody");
        // The stored current resort is resort-b, marked as a favourite.
        prefs().edit().putString("currentLocationJson", "{\"id\": \"resort-b\", \"name\": \"River Bend Campground\", \"favorite\": true}").commit();
        openGrid(gridIntent(null));
        String other = "resort-navigator/campground-locations/resort-b";
        Object stored = valueAt(other);
        // Removing resort-b and writing the same value back; after both steps the stored resort
        // still reports favourite.
        await(FirebaseDatabase.getInstance().getReference(other).removeValue());
        idle();
        await(FirebaseDatabase.getInstance().getReference(other).setValue(stored));
        idle();
        assertTrue(ResortNavigatorUtils.getCampgroundLocation(app).getFavorite());
    }

    /** A closed grid no longer follows its resort, its menu or the signed-in user. */
    @Test
    public void closedGridStopsFollowingTheDatabaseAndTheUser() {
        loadResorts("single", "nobody");
        signInAnonymously();
        // The controller is kept so the activity can be destroyed by hand before the changes
        // below.
        org.robolectric.android.controller.ActivityController<GridMenuActivity> controller =
                Robolectric.buildActivity(GridMenuActivity.class, gridIntent(null)).setup();
        idle(2);
        GridMenuActivity menu = controller.get();
        RecyclerView.Adapter<?> grid = ((RecyclerView) menu.findViewById(R.id.gridview)).getAdapter();
        // Two tiles, because no admin flag is set yet.
        assertEquals(2, grid.getItemCount());
        controller.pause().stop().destroy();
        // Each later change would alter the grid if it were still listening: the admin preference,
        // a new menu item, a new resort name and a new user.
        prefs().edit().putBoolean("isAdmin", true).commit();

        String resort = "resort-navigator/location-data/resort-a/main-menu/";
        await(FirebaseDatabase.getInstance().getReference(resort + "i4").setValue(
                Map.of("id", "pool", "name", "Pool", "type", "simple", "dbContext", "pool")));
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/campground-locations/resort-a/name").setValue("Renamed"));
        // nanoTime makes the email unique, so this signs in a new account.
        signInWithEmail("closed-" + System.nanoTime() + "@example.org", "Cy");
        idle(2);
        // The adapter count and title keep their earlier values after destroy.
        assertEquals(2, grid.getItemCount());
        assertEquals("Pine Lake Resort", menu.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void a12_headerSlideRunsItsActionAndAVideoHeaderShows() {
        loadResorts("single", "nobody");
        GridMenuActivity menu = openGrid(gridIntent(null));

        SliderLayout slider = menu.findViewById(R.id.header_slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // With an image slider in the header, the search icon is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.ic_search).getVisibility());
        // Clicking the current slide runs its hunt action with key h1.
        slider.getCurrentSlider().getView().performClick();
        Intent next = nextStarted();
        assertEquals(ScavengerHuntActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("h1", next.getStringExtra("itemKey"));

        // activities-menu's header has a video URL, so the player is shown and the slider is
        // hidden.
        GridMenuActivity submenu = openGrid(gridIntent("activities-menu"));
        assertEquals(View.VISIBLE, submenu.findViewById(R.id.youtube_player).getVisibility());
        assertEquals(View.GONE, submenu.findViewById(R.id.header_slider).getVisibility());
    }

    @Test
    public void a13_bannerAdOpensItsLink() {
        loadResorts("single", "nobody");
        GridMenuActivity menu = openGrid(gridIntent(null));

        View ad = menu.findViewById(R.id.ad_drawee);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad's click opens its url as an ACTION_VIEW intent.
        ad.performClick();
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/bait", next.getDataString());
    }

    @Test
    public void a14_searchOpensTheCachedFlutterScreen() {
        loadResorts("single", "nobody");
        GridMenuActivity menu = openGrid(gridIntent(null));
        ((App) app).postSetupFlutterEngine();

        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_search));
        Intent next = nextStarted();
        assertEquals(FlutterFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The started Flutter activity comes through setup without finishing.
        FlutterFragmentActivity search = Robolectric.buildActivity(FlutterFragmentActivity.class, next).setup().get();
        assertFalse(search.isFinishing());

        // The simplified app shows no search.
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        // The toolbar of the first grid still has the search item before the defaults change.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        // androidSimplify set in the app defaults removes the search item from a newly opened
        // grid.
        new Gson().fromJson("{\"appType\": \"single\", \"androidSimplify\": true}", AppData.class).loadDefaults(app);
        toolbar = openGrid(gridIntent(null)).findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.action_search));
    }
}
