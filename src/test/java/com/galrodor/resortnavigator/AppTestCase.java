package com.galrodor.resortnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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
        Fresco.shutDown();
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

    /** Signs in anonymously through the sign-in stand-in, as the splash does, and gives the uid. */
    protected static String signInAnonymously() {
        await(FirebaseAuth.getInstance().signInAnonymously());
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
}
