package com.galrodor.resortnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's tests: each test starts signed out, with the database replacement loaded from
 * the JSON it names, and runs the app's own code on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signOut();
        loadDatabase("{}");
    }

    @After
    public void tearDownApp() {
        System.clearProperty("resortnavigator.services");
        Fresco.shutDown();
        FirebaseApp.clearInstancesForTest();
    }

    /** Loads the database replacement from the given JSON text (the whole tree from its root). */
    protected void loadDatabase(String json) {
        try {
            File file = File.createTempFile("database", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            System.setProperty("resortnavigator.database", file.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FirebaseDatabase.reset();
    }

    /** Writes the outside services' data (JSON) to a file that their stand-ins read, and gives the file. */
    protected static File loadServices(String json) {
        try {
            File file = File.createTempFile("services", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            System.setProperty("resortnavigator.services", file.getPath());
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the sample database that the README's start command uses. */
    protected void loadSampleDatabase() throws IOException {
        loadDatabase(new String(Files.readAllBytes(new File("stubs/sample/database.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Runs the main looper until nothing is due within the given seconds. */
    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void idle() {
        idle(1);
    }

    /** Waits on the main looper for a task of the app's or a stand-in's, and gives its result. */
    protected static <T> T await(Task<T> task) {
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            idle();
        }
        return task.getResult();
    }

    /** Reads the value at a path under the database root, e.g. "resort-navigator/users/u1". */
    protected static Object valueAt(String path) {
        DataSnapshot snapshot = await(FirebaseDatabase.getInstance().getReference(path).get());
        return snapshot.getValue();
    }

    /** How many live database listeners the replacement holds on paths containing pathPart. */
    protected static int listenersOn(String pathPart) {
        try {
            Field repoField = FirebaseDatabase.class.getDeclaredField("repo");
            repoField.setAccessible(true);
            Object repo = repoField.get(FirebaseDatabase.getInstance());
            Field registrations = repo.getClass().getDeclaredField("registrations");
            registrations.setAccessible(true);
            Field path = Query.class.getDeclaredField("path");
            path.setAccessible(true);
            int count = 0;
            for (Object registration : (List<?>) registrations.get(repo)) {
                Field query = registration.getClass().getDeclaredField("query");
                query.setAccessible(true);
                count += ((String) path.get(query.get(registration))).contains(pathPart) ? 1 : 0;
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in anonymously through the sign-in stand-in, as the splash does, and gives the uid. */
    protected static String signInAnonymously() {
        await(FirebaseAuth.getInstance().signInAnonymously());
        return FirebaseAuth.getInstance().getUid();
    }

    /** Makes an e-mail account with that display name in the sign-in stand-in, signs it in and gives its uid. */
    protected static String signInWithEmail(String email, String name) {
        AuthAccounts.create(email, "secret1", name);
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        return FirebaseAuth.getInstance().getUid();
    }

    /** The app's preferences file. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("resort_navigator", 0);
    }

    /** Makes the given resort of the loaded database the current one, as picking it in the app does. */
    protected void selectResort(String id) {
        CampgroundLocation location = await(FirebaseUtils.getDatabaseRef(app).child("campground-locations")
                .child(id).get()).getValue(CampgroundLocation.class);
        location.setID(id);
        FirebaseUtils.loadSelectedCampgroundParams(location, app);
        FirebaseUtils.updateLocationRef(app);
    }

    /** Loads the app data defaults of a one-resort app of that type whose resort is resort-a, and selects it. */
    protected void loadSingleResortApp(String appType) {
        new Gson().fromJson("{\"appType\": \"" + appType + "\", \"cLocationId\": \"resort-a\", \"requestLocation\": false}",
                AppData.class).loadDefaults(app);
        selectResort("resort-a");
    }

    /** Starts a screen with the given intent and runs the looper. */
    protected static <A extends Activity> A launch(Class<A> screen, Intent intent) {
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The next screen that the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the app with the given database as the launcher does, and opens the grid menu the splash starts. */
    protected GridMenuActivity openMenuFromLauncher(String database) {
        loadDatabase(database);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(5);
        GridMenuActivity menu = launch(GridMenuActivity.class, nextStarted());
        idle(5);
        return menu;
    }

    /** An intent for the grid menu of the given database context (null: the resort's main menu). */
    protected static Intent gridIntent(String gridDbContext) {
        Intent intent = new Intent();
        if (gridDbContext != null) {
            intent.putExtra("gridDbContext", gridDbContext);
        }
        return intent;
    }

    /** Starts the grid menu with the given intent and lets it load its items. */
    protected static GridMenuActivity openGrid(Intent intent) {
        GridMenuActivity menu = launch(GridMenuActivity.class, intent);
        idle(2);
        return menu;
    }

    /** Opens the screen's drawer at once (no animation) and runs the looper. */
    protected static void openDrawer(BaseActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
    }

    /** The rows of the screen's drawer (its adapter without the header). */
    protected static ListAdapter drawerRows(BaseActivity activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the row of the menu's drawer whose entry has the given title. */
    protected static void tapDrawerRow(GridMenuActivity menu, String title) {
        ListView drawer = menu.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map.Entry && title.equals(((Map<?, ?>) ((Map.Entry<?, ?>) item).getValue()).get("title"))) {
                adapter.getView(i, null, drawer).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The text of the TextView with that id under the given view. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id on the given screen. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog shown last, or null. */
    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The intent that tapping the notification starts. */
    protected static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
