/*
 * Exercises the launch path under Robolectric: SplashActivity choosing which screen to start, its
 * splash advert, links handed over by DeepLinkingActivity, and GridMenuActivity filtering items by
 * auth lists and topic groups. Each test loads RESORTS under an app-data object it picks, may seed
 * Fresco's disk or memory cache so an advert image is found without a fetch, and starts the splash
 * with notifications allowed. It then runs the main looper and reads the next started intent, the
 * shared preferences or database values. Grid tests sign users in through FirebaseAuth, write
 * authorisation flags and read item names by binding every adapter position.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.WriterCallbacks;
import com.facebook.cache.disk.FileCache;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.BufferedDiskCache;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.galrodor.resortnavigator.locations.ESPLocationSelector;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.DeepLinkingActivity;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start (issue 5): launch into the right screen (A1), the splash advert (A2), a deep link
 * through the splash (A3), the grid a signed-in user sees (A5), the anonymous session (B1), and the
 * rules they rest on: the splash's pending-step count, which ads may show, which grid items show.
 */
public class SplashJobsTest extends AppTestCase {

    /** Two resorts; resort-a's menu has an item for each kind of auth list. */
    private static final String RESORTS = """
            "campground-locations": {
              "resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago", "colorPrimary": "#1B5E20",
                "colorAccent": "#E65100", "colorBackground": "#FFFFFF", "latitude": 45.6, "longitude": -89.4,
                "active": true, "listed": true, "ordinal": 1},
              "resort-b": {"name": "River Bend Campground", "timeZone": "America/Chicago", "colorPrimary": "#0D47A1",
                "colorAccent": "#FFB300", "colorBackground": "#FFFFFF", "latitude": 43.8, "longitude": -91.2,
                "active": true, "listed": true, "ordinal": 2}
            },
            "location-data": {
              "resort-a": {
                "main-menu": {
                  "open": {"name": "Activities", "type": "simple", "dbContext": "activities", "grid": true},
                  "loggedOut": {"name": "Sign In", "type": "login", "auth": ["isLoggedOut"], "grid": true},
                  "loggedIn": {"name": "My Account", "type": "simple", "dbContext": "account", "auth": ["isLoggedIn"], "grid": true},
                  "admin": {"name": "Staff Tools", "type": "categorygrid", "dbContext": "staff-menu", "auth": ["isAdmin"], "grid": true},
                  "vip": {"name": "VIP Lounge", "type": "simple", "dbContext": "vip", "auth": ["vip"], "grid": true},
                  "news": {"name": "Newsroom", "type": "simple", "dbContext": "news", "auth": ["news"], "grid": true}
                },
                "messages-config": {"topics": {"general": {"default": true}, "vip": {"users": {"UID": true}}}}
              },
              "resort-b": {"main-menu": {"open": {"name": "Fishing", "type": "simple", "dbContext": "fishing", "grid": true}}},
              "system-data": {"messages-config": {"topics": {"news": {"users": {"UID": true}}}}}
            }
            """;

    /**
     * With requestLocation false no location question appears, so the start waits only on its
     * other steps; one test switches this on by text replacement.
     */
    private static final String SINGLE = """
            {"appType": "single", "cLocationId": "resort-a", "requestLocation": false}
            """;

    /** A single-resort app whose splash shows the given ads for 30 seconds. */
    private static final String SINGLE_WITH_ADS = """
            {"appType": "single", "cLocationId": "resort-a", "requestLocation": false,
             "splash-screen-data": {"closeEnabled": true, "displaySeconds": 30, "splashScreens": %s}}
            """;

    /**
     * A single ad with percentage 100; tests reuse it by replacing its drawable text or inserting
     * members ahead of "percentage".
     */
    private static final String OFFER = """
            {"ad1": {"title": "Lake offer", "drawable": "https://example.org/ad1.png", "percentage": 100,
                     "url": "https://example.org/offer"}}
            """;

    /**
     * "none" goes where UID stands, so no test user belongs to the vip or news topic groups.
     */
    private void loadApp(String appData) {
        loadApp(appData, "none");
    }

    /** Loads the resorts with the given app-data; uid is the user listed under the topic groups. */
    private void loadApp(String appData, String uid) {
        // replace swaps every UID in RESORTS, which here means both the resort-a vip topic and the
        // system-wide news topic.
        loadDatabase("{\"resort-navigator\": {\"app-data\": {\"resortnavigator\": " + appData + "},"
                + RESORTS.replace("UID", uid) + "}}");
    }

    /** Starts the splash as the launcher does (notifications already allowed). */
    private SplashActivity launchSplash(Intent intent) {
        // Granted before the launch so the splash does not ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return launch(SplashActivity.class, intent);
    }

    /**
     * Puts an image into the disk cache of Fresco's pipeline, as an earlier start would have
     * fetched it. The App keeps one pipeline for the process (forceSingleInstance), so after the
     * first test it is not the factory's current one: its own disk cache is taken from it.
     */
    private static void cacheImage(String url) throws Exception {
        // The encoded key is the one the pipeline derives for a disk lookup of the same URI, so
        // the splash's request for that drawable finds this entry.
        CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(url), null);
        // Both fields are private library members read by reflection; getDeclaredField throws
        // NoSuchFieldException if either name differs in the Fresco in use.
        Field diskCache = ImagePipeline.class.getDeclaredField("mMainBufferedDiskCache");
        diskCache.setAccessible(true);
        Field fileCache = BufferedDiskCache.class.getDeclaredField("fileCache");
        fileCache.setAccessible(true);
        FileCache cache = (FileCache) fileCache.get(diskCache.get(Fresco.getImagePipeline()));
        // Only the entry's presence under the key is set up; its content is a single byte.
        cache.insert(key, WriterCallbacks.from(new byte[] {1}));
    }

    /** Runs the main looper in short steps while Fresco's cache threads answer. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds: about 1 s of real sleep, letting the cache threads run, and 5 s of
        // looper time at 100 ms per round. The loop ends quietly when the condition never holds,
        // so callers assert afterwards.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean advertShown(SplashActivity splash) {
        // closeEnabled is true in SINGLE_WITH_ADS, so a visible close button marks the advert as
        // showing.
        return splash.findViewById(R.id.splash_screen_close_button).getVisibility() == View.VISIBLE;
    }

    /** The names of the items the grid's adapter holds. */
    private static Set<String> gridNames(GridMenuActivity menu) {
        RecyclerView grid = menu.findViewById(R.id.gridview);
        RecyclerView.Adapter adapter = grid.getAdapter();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so items outside the laid-out
            // area count too; the set ignores order and repeats.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.grid_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void multiResortLaunchOpensTheSelectorOrTheFavourite() {
        // A multi-resort app with no favourite stored and no location question.
        loadApp("{\"appType\": \"multi\", \"requestLocation\": false}");

        // No favourite: the selector class named by the app data.
        launchSplash(new Intent(Intent.ACTION_MAIN));
        idle(3);
        Intent next = nextStarted();
        assertEquals(ESPLocationSelector.class.getName(), next.getComponent().getClassName());
        // Opening the selector leaves no current location stored.
        assertNull(prefs().getString("currentLocationJson", null));

        // A stored favourite: that resort's grid menu.
        prefs().edit().putString("currentLocationJson",
                "{\"id\": \"resort-b\", \"name\": \"River Bend Campground\", \"favorite\": true}").commit();
        // Same database, now with a favourite stored for resort-b.
        launchSplash(new Intent(Intent.ACTION_MAIN));
        idle(3);
        next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        // The favourite arrives as a parcel and is also stored as both the current location id and
        // the community key.
        CampgroundLocation location = next.getParcelableExtra("currentLocationParcel");
        assertEquals("resort-b", location.getID());
        assertEquals("resort-b", prefs().getString("currentLocationID", null));
        assertEquals("resort-b", prefs().getString("communityKey", null));
        // This launch starts exactly one screen.
        assertNull(nextStarted());
    }

    @Test
    public void tappingTheSplashAdvertOpensItsPageOverTheMenu() throws Exception {
        // formatted puts OFFER in as the splashScreens object.
        loadApp(SINGLE_WITH_ADS.formatted(OFFER));
        // Cached before the launch so that the splash finds the image without fetching it.
        cacheImage("https://example.org/ad1.png");

        SplashActivity splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        // waitFor does not fail on timeout, so the assertion follows it.
        waitFor(() -> advertShown(splash));
        assertTrue(advertShown(splash));
        // The advert holds the splash while it shows.
        assertNull(nextStarted());

        // The tap does not open the page itself: it starts the grid with the offer's url in
        // openURL.
        splash.findViewById(R.id.splash_screen_drawee).performClick();
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/offer", next.getStringExtra("openURL"));

        // Given that extra, the grid starts a view intent for the same URI.
        launch(GridMenuActivity.class, next);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://example.org/offer"), page.getData());
    }

    /** An advert already in the bitmap memory cache (a warm start) shows as one on disk does. */
    @Test
    public void advertInTheMemoryCacheShows() {
        String url = "https://example.org/warm.png";
        loadApp(SINGLE_WITH_ADS.formatted(OFFER.replace("https://example.org/ad1.png", url)));
        // A 1x1 bitmap is stored under the request's bitmap cache key; no disk entry is made.
        Fresco.getImagePipeline().getBitmapMemoryCache().cache(
                DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(ImageRequest.fromUri(url), null),
                CloseableReference.of(CloseableStaticBitmap.of(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                        SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)));

        SplashActivity splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        // No waitFor here: idling the main looper is enough for the memory-cache hit to show.
        idle(2);
        assertTrue(advertShown(splash));
        assertNull(nextStarted());
    }

    /**
     * An advert whose colour is not valid still shows; a tap and the close button release its step
     * once, so the start still waits for the location question that follows the allowed
     * notifications.
     */
    @Test
    public void advertReleasesItsStepOnceWhileTheLocationQuestionWaits() throws Exception {
        // Two text edits: an invalid colorBackground goes into the ad ahead of percentage, and
        // requestLocation is switched on so the location question opens.
        loadApp(SINGLE_WITH_ADS.formatted(OFFER.replace("\"percentage\"", "\"colorBackground\": \"sky blue\", \"percentage\""))
                .replace("\"requestLocation\": false", "\"requestLocation\": true"));
        cacheImage("https://example.org/ad1.png");

        SplashActivity splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> advertShown(splash));
        assertTrue(advertShown(splash));
        // The latest dialog is that location question.
        AlertDialog question = (AlertDialog) latestDialog();
        assertTrue(question.isShowing());

        // The tap and then the close button both act on the same advert step.
        splash.findViewById(R.id.splash_screen_drawee).performClick();
        splash.findViewById(R.id.splash_screen_close_button).performClick();
        // 31 seconds passes the 30 displaySeconds, yet nothing starts because the question's step
        // is still pending.
        idle(31);
        assertNull(nextStarted());
        // Answering with the negative button releases the last step, after which the grid starts
        // once.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    /** A stored favourite that is gone from the database no longer holds the start. */
    @Test
    public void launchGoesOnWhenTheFavouriteIsGone() {
        loadApp("{\"appType\": \"multi\", \"requestLocation\": false}");
        // resort-gone is not under campground-locations.
        prefs().edit().putString("currentLocationJson", "{\"id\": \"resort-gone\", \"name\": \"Gone\", \"favorite\": true}").commit();
        launchSplash(new Intent(Intent.ACTION_MAIN));
        idle(3);
        // The start reaches the grid instead of stopping at the missing favourite.
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A pause alone does not run the start again; a return to the splash starts the next screen once. */
    @Test
    public void returningToTheSplashStartsTheNextScreenOnce() {
        loadApp(SINGLE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A controller drives the lifecycle here; launchSplash is not used, so the permission is
        // granted just above.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(3);
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A pause and resume without a stop must not start a second screen.
        splash.pause().resume();
        idle(3);
        assertNull(nextStarted());
        // A full stop, restart and resume starts the grid again, exactly one time.
        splash.pause().stop().restart().resume();
        idle(3);
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void deepLinkOpensTheLinkedResortAndRunsItsAction() {
        loadApp(SINGLE);
        // The link's communityKey names resort-b, while SINGLE's cLocationId is resort-a.
        DeepLinkingActivity link = launch(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://resortnavigator.page.link/?action=hunt&actionKey=h1&communityKey=resort-b")));
        // The intent DeepLinkingActivity started, carrying the link on to the splash.
        Intent toSplash = shadowOf(link).getNextStartedActivity();

        launchSplash(toSplash);
        idle(3);
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        // The linked resort wins over the configured one, both in the parcel and in the
        // preferences.
        assertEquals("resort-b", ((CampgroundLocation) next.getParcelableExtra("currentLocationParcel")).getID());
        assertEquals("resort-b", prefs().getString("currentLocationID", null));

        launch(GridMenuActivity.class, next);
        Intent action = nextStarted();
        // The hunts screen's class name comes from a string resource; the link's actionKey arrives
        // as itemKey.
        assertEquals(app.getString(R.string.activity_hunts), action.getComponent().getClassName());
        assertEquals("h1", action.getStringExtra("itemKey"));
    }

    @Test
    public void signedInUserWithAFlagSeesItsItems() {
        // Signed in before the load; loadApp(SINGLE) lists "none" in the topic groups, so VIP
        // Lounge and Newsroom stay hidden.
        String uid = signInWithEmail("ann@example.org", "Ann");
        loadApp(SINGLE);
        // await makes sure the flag is written before the resort is selected and the grid opens.
        await(FirebaseDatabase.getInstance().getReference("user-authorization/users/" + uid + "/resort-a/isAdmin")
                .setValue(true));
        selectResort("resort-a");

        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(2);
        // Opening the grid copies the database flag into the preferences.
        assertTrue(prefs().getBoolean("isAdmin", false));
        // Sign In drops out because its auth list is isLoggedOut, and Staff Tools shows through
        // isAdmin.
        assertEquals(Set.of("Activities", "My Account", "Staff Tools"), gridNames(menu));
    }

    @Test
    public void launchStartsAnAnonymousSessionThatClearsFlags() {
        loadApp(SINGLE);
        // A stale flag stored before the launch.
        prefs().edit().putBoolean("isAdmin", true).commit();

        launchSplash(new Intent(Intent.ACTION_MAIN));
        idle(3);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertTrue(auth.getCurrentUser().isAnonymous());
        String user = "resort-navigator/users/" + auth.getUid();
        assertNotNull(valueAt(user + "/lastLogin"));
        assertNotNull(valueAt(user + "/campground-locations/resort-a/lastLogin"));
        // "general" has default true in messages-config, so the anonymous user is subscribed to
        // it.
        assertEquals(true, valueAt(user + "/campground-locations/resort-a/subscriptions/subscribedTopics/general"));
        // With true as the fallback, this passes only if the key was stored as false.
        assertFalse(prefs().getBoolean("isAdmin", true));
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void skippedSplashLeavesWithoutShowingTheAdvert() throws Exception {
        loadApp(SINGLE_WITH_ADS.formatted(OFFER));
        cacheImage("https://example.org/ad1.png");
        // The link sets skipSplashScreen, and the advert image is cached as in the advert tests.
        DeepLinkingActivity link = launch(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://resortnavigator.page.link/?action=hunt&actionKey=h1&skipSplashScreen=true")));

        // The splash receives the intent the link activity started.
        SplashActivity splash = launchSplash(shadowOf(link).getNextStartedActivity());
        idle(2);
        Intent next = nextStarted();
        // The grid gets the link's action in splashScreenAction, and the advert never appears
        // although its image is cached.
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hunt", next.getStringExtra("splashScreenAction"));
        assertFalse(advertShown(splash));
    }

    @Test
    public void linksReleaseTheirStepOrJumpStraightToTheAction() {
        loadApp(SINGLE);

        // A dynamic link (the path form) runs its action on the resort's grid, started once.
        launchSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://resortnavigator.page.link/open/hunt/h2")));
        idle(3);
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hunt", next.getStringExtra("splashScreenAction"));
        assertEquals("h2", next.getStringExtra("splashScreenActionKey"));
        // Only one screen is started for this link.
        assertNull(nextStarted());

        // Once the app was set up, a startTop link opens the action in a new task, and the splash
        // keeps the link's step so the grid is never started.
        DeepLinkingActivity link = launch(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://resortnavigator.page.link/?action=hunt&actionKey=h3&startTop=true")));
        // The first launch in this test did the setup, so this startTop link finds the app already
        // set up.
        launchSplash(shadowOf(link).getNextStartedActivity());
        idle(3);
        next = nextStarted();
        // The hunts screen itself is started instead of the grid.
        assertEquals(app.getString(R.string.activity_hunts), next.getComponent().getClassName());
        assertEquals("h3", next.getStringExtra("itemKey"));
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        assertEquals(newTask, next.getFlags() & newTask);
        assertNull(nextStarted());
    }

    @Test
    public void onlyCurrentAdsWithAWeightMayShow() throws Exception {
        long now = System.currentTimeMillis();
        // One day in milliseconds: 24 x 60 x 60 x 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // Four ads: current (started a day ago, endDate 0, weight 5), expired (ended a day ago),
        // future (starts in a day) and unweighted (percentage 0); expired and future weigh 90 yet
        // may not show.
        String ads = """
                {"current": {"drawable": "https://example.org/current.png", "percentage": 5, "endDate": 0,
                             "startDate": %d, "url": "https://example.org/current"},
                 "expired": {"drawable": "https://example.org/expired.png", "percentage": 90, "endDate": %d,
                             "url": "https://example.org/expired"},
                 "future": {"drawable": "https://example.org/future.png", "percentage": 90, "startDate": %d,
                            "url": "https://example.org/future"},
                 "unweighted": {"drawable": "https://example.org/unweighted.png", "percentage": 0,
                                "url": "https://example.org/unweighted"}}
                """.formatted(now - day, now - day, now + day);
        loadApp(SINGLE_WITH_ADS.formatted(ads));
        // All four images are cached, so only the ad rules decide which one appears.
        for (String name : new String[] {"current", "expired", "future", "unweighted"}) {
            cacheImage("https://example.org/" + name + ".png");
        }

        SplashActivity splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> advertShown(splash));
        splash.findViewById(R.id.splash_screen_drawee).performClick();
        // Only "current" qualifies, despite its weight of 5 against 90, so its url is the one
        // handed to the grid.
        assertEquals("https://example.org/current", nextStarted().getStringExtra("openURL"));
    }

    /** After another user signs in, a change to the topics no longer adds the previous user's groups. */
    @Test
    public void gridForgetsThePreviousUsersTopicGroups() {
        // nanoTime makes the address differ from any other account created in the process.
        String vi = "vi-" + System.nanoTime() + "@example.org";
        // This account's uid is put under the vip and news topics before it signs in.
        loadApp(SINGLE, AuthAccounts.create(vi, "secret1", "Vi").uid);
        selectResort("resort-a");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(vi, "secret1"));
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(2);
        // Listed under the vip topic, the first user sees VIP Lounge.
        assertTrue(gridNames(menu).contains("VIP Lounge"));

        // A second user, listed nowhere, signs in while the same grid stays open.
        signInWithEmail("wes-" + System.nanoTime() + "@example.org", "Wes");
        idle(2);
        // Changing the resort's topics makes the grid read them again for the new user.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/resort-a/messages-config/topics/general/default")
                .setValue(false));
        idle();
        // Any other preference change filters the grid again.
        prefs().edit().putBoolean("seenIntro", true).commit();
        idle();
        // Neither VIP Lounge nor Newsroom remains, and Sign In stays out because the user is
        // signed in.
        assertEquals(Set.of("Activities", "My Account"), gridNames(menu));
    }

    @Test
    public void gridShowsItemsByTheUsersAuthLists() {
        // The account exists and is listed in the topic groups before anyone signs in to it.
        String uid = AuthAccounts.create("bo@example.org", "secret1", "Bo").uid;
        loadApp(SINGLE, uid);
        // The anonymous session counts as signed out for the auth lists.
        signInAnonymously();
        selectResort("resort-a");

        // A guest sees the open items and the ones for signed-out users.
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(2);
        // A guest gets the open item and the isLoggedOut one.
        assertEquals(Set.of("Activities", "Sign In"), gridNames(menu));

        // Signed in without flags: signed-in items and the topic groups of the resort and the
        // system-wide config the user is listed under; no signed-out items, no flagged ones.
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("bo@example.org", "secret1"));
        menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(2);
        // VIP Lounge comes from the resort topic and Newsroom from the system-data topic, both of
        // which list this uid.
        assertEquals(Set.of("Activities", "My Account", "VIP Lounge", "Newsroom"), gridNames(menu));

        // The resort-wide system flag grants every item that is not for signed-out users.
        prefs().edit().putBoolean("isResortSystem", true).commit();
        // The open menu filters again on the preference change, without a relaunch.
        idle();
        // Staff Tools is added, while Sign In stays out.
        assertEquals(Set.of("Activities", "My Account", "VIP Lounge", "Newsroom", "Staff Tools"), gridNames(menu));
    }
}
