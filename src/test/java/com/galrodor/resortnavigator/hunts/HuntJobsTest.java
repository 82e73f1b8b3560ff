/*
 * Robolectric tests that drive the app's scavenger hunt screens against a seeded database. The
 * database holds one resort with an ordered four-step hunt, a two-hole golf hunt and an unlisted
 * hunt. Before each test the data is loaded, a user is signed in and the resort is selected. A
 * test then launches a screen, taps views by the text they show, and checks the intents that were
 * started and the records written under the user's progress and submission paths. Helpers find
 * views by a depth-first walk, lay out lists so their rows exist before a tap, and press buttons
 * on either kind of AlertDialog.
 */
package com.galrodor.resortnavigator.hunts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.TakePictureActivity;
import com.galrodor.resortnavigator.events.EventDetailActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * I1 to I10: scavenger hunts from the grid menu item or the "hunt" action, through the detail,
 * step list and step screens, to history and staff grading.
 */
public class HuntJobsTest extends AppTestCase {

    /** One resort with a hunts grid item, an ordered hunt of four step types, and a golf hunt. */
    static final String HUNTS = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a"}},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF", "active": true, "listed": true}},
              "location-data": {"resort-a": {
                "main-menu": {
                  "item-1": {"id": "hunts", "uniqueId": "hunts", "name": "Hunts", "type": "hunts", "grid": true},
                  "item-2": {"id": "hunts", "uniqueId": "hunts-admin", "name": "Grade Hunts", "type": "hunts", "grid": true}},
                "hunts": {
                  "h1": {"key": "h1", "title": "Lake Hunt", "description": "Find the lake's secrets.", "listed": true,
                    "ordered": true, "startHuntText": "Go",
                    "steps": [
                      {"key": "-s1", "type": "answer", "title": "Old tree", "clue": "The oldest tree", "answer": "Old Oak"},
                      {"key": "-s2", "type": "multiple_choice_single", "title": "Boat", "clue": "Boat colour",
                       "choices": [{"text": "Red", "value": "r"}, {"text": "Blue", "value": "b"}], "answers": ["b"]},
                      {"key": "-s3", "type": "qrscan", "title": "Sign", "clue": "Scan the sign", "qrval": "LAKE 1"},
                      {"key": "-s4", "type": "photo", "title": "Selfie", "clue": "A photo at the dock"}]},
                  "g1": {"key": "g1", "title": "Mini Golf", "type": "golf", "listed": true, "startHuntText": "Tee Off",
                    "steps": [
                      {"key": "-g1", "type": "golf", "title": "Hole 1", "par": 3},
                      {"key": "-g2", "type": "golf", "title": "Hole 2", "par": 4}]},
                  "h9": {"key": "h9", "title": "Staff Test Hunt", "listed": false,
                    "steps": [{"key": "-t1", "type": "answer", "title": "Code", "clue": "The code"}]}},
                "events": {"1767225600000": {"title": "Lake Day", "audience": "all", "endDateDuration": 3600000,
                  "detailButtons": [{"title": "Hunt Steps", "action": "hunt-steps", "actionKey": "h1"}]}}}}}}
            """;

    /**
     * Id of the user signed in by setUpHunts. It is the last segment of the progress and
     * submissions paths, so the checks read only this user's records. It keeps its value even
     * after a test signs out.
     */
    String uid;

    @Before
    public void setUpHunts() {
        // Runs before each test, in this order, so each test body starts with the HUNTS data
        // loaded, a signed-in user whose id is in uid, and resort-a selected.
        loadDatabase(HUNTS);
        uid = signInAnonymously();
        selectResort("resort-a");
        // The scan tones play through MediaPlayer, which here needs to know its media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The hunt as the app reads it from the database. */
    static Hunt hunt(String key) {
        // The read is awaited so the Hunt is built from the loaded data before any intent carries
        // it to a screen.
        DataSnapshot snapshot = await(FirebaseUtils.getDatabaseRef(RuntimeEnvironment.getApplication())
                .child("location-data/resort-a/hunts/" + key).get());
        // Maps the JSON node onto Hunt. For a key with no data, the snapshot has no value and this
        // returns null.
        return snapshot.getValue(Hunt.class);
    }

    /** The intent HuntDetailActivity and the step list receive for a hunt. */
    static Intent huntIntent(Class<? extends Activity> screen, String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The screens read the hunt from this Parcelable extra; the tests read it back through
        // getParcelableExtra.
        intent.putExtra("itemDetailParcelable", hunt(key));
        intent.putExtra("itemType", "hunt");
        return intent;
    }

    /** Taps the first view under root that shows the given text, or the row holding it. */
    static void click(View root, String text) {
        // find walks depth-first and returns the first match, so when two views show the same
        // text, the one earlier in tree order is tapped.
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs to the nearest ancestor with a click listener, for example from a title TextView
        // to the row view that holds the listener. At the top of the tree the parent is no longer
        // a View, so the loop stops there and that view is clicked even if it has no listener.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        // The match is exact and case-sensitive on the whole text. Buttons and EditTexts are
        // TextViews, so they match by their label or content. A view is checked before its
        // children.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing in the tree shows the text. click asserts against this, and other
        // tests use it with assertNull to prove a view is absent.
        return null;
    }

    static void click(Activity activity, String text) {
        // The decor view covers only this activity's window. A dialog has its own window, so tests
        // search a dialog's decor view separately.
        click(activity.getWindow().getDecorView(), text);
    }

    /** The EditTexts of a view tree, in layout order. */
    static List<EditText> editTexts(View view, List<EditText> found) {
        // Pre-order, so index 0 is the field that comes first in the layout. The tests rely on
        // this to fill names and scores by position.
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        // Adds to and returns the caller's list, so each caller passes a new empty list.
        return found;
    }

    /** Presses a button of the latest dialog, whether an AppCompat or a framework AlertDialog. */
    static void pressDialogButton(int which) {
        Dialog dialog = latestDialog();
        // Any dialog that is not the AppCompat AlertDialog is cast to the framework AlertDialog,
        // so another dialog type fails with ClassCastException. which is a DialogInterface.BUTTON_
        // constant.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The screen a row of a list opens: taps the row's view with the given text. */
    static void clickRow(RecyclerView list, String text) {
        // A RecyclerView creates and binds rows only during layout. It gets a 1080 px exact width
        // and at most 4000 px of height, so only rows that fit in that box can be found and
        // tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        click(list, text);
    }

    static <A extends Activity> A launchStarted(Class<A> screen, Intent started) {
        assertNotNull("nothing was started", started);
        // Checks that the started intent targets the expected screen, then launches that screen
        // with the same intent so its extras come along.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return launch(screen, started);
    }

    String progress(String huntKey) {
        // Absolute path of this user's progress in one hunt, with one child per step key. For
        // example, h1 gives resort-navigator/user-written/resort-a/hunts/h1/ followed by uid.
        return "resort-navigator/user-written/resort-a/hunts/" + huntKey + "/" + uid;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        // Unchecked cast for nested JSON objects that are read back as maps. A null value stays
        // null, and a non-map value fails only where it is used as a map.
        return (Map<String, Object>) value;
    }

    /** Writes a submission for one step, as a step screen does. */
    void writeProgress(String huntKey, String stepKey, HuntSubmission submission) {
        // Writes the submission as the value of one step's node under the user's progress in the
        // hunt. It is awaited and followed by idle so that screens listening on that path can
        // react before the test goes on.
        await(FirebaseUtils.getDatabaseRef(app).child("user-written/resort-a/hunts").child(huntKey)
                .child(uid).child(stepKey).setValue(submission));
        idle();
    }

    static HuntSubmission done(String answer) {
        // Only completed and answer are set on the submission.
        HuntSubmission submission = new HuntSubmission();
        submission.setCompleted(true);
        submission.setAnswer(answer);
        return submission;
    }

    @Test
    public void i1GridItemListsTheListedHuntsAndTheHuntActionOpensOneByKey() {
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(3);
        // The grid has two items named Hunts and Grade Hunts that share the id hunts and differ by
        // uniqueId. This taps the plain one.
        clickRow(menu.findViewById(R.id.gridview), "Hunts");
        ScavengerHuntActivity list = launchStarted(ScavengerHuntActivity.class, nextStarted());
        idle(2);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Two rows, because h9 has listed false and only h1 and g1 are shown.
        assertEquals(2, rows.getAdapter().getItemCount());
        clickRow(rows, "Mini Golf");
        // The list opens the detail with a plain startActivity, so the intent is read from
        // getNextStartedActivity.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(HuntDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("g1", ((Hunt) detail.getParcelableExtra("itemDetailParcelable")).getKey());

        // The hunt action opens a hunt by key, so the unlisted h9 can still be reached. The opened
        // hunt arrives through an intent started for result.
        Intent action = ResortNavigatorUtils.getActionIntent("hunt", "h9", app);
        ScavengerHuntActivity byKey = launchStarted(ScavengerHuntActivity.class, action);
        idle(2);
        Intent opened = shadowOf(byKey).getNextStartedActivityForResult().intent;
        assertEquals("Staff Test Hunt", ((Hunt) opened.getParcelableExtra("itemDetailParcelable")).getTitle());
    }

    /** Opens step index of a hunt as its step list does, and gives the step screen's intent. */
    Intent stepIntent(String huntKey, int index, HuntSubmission submission) {
        // Launches the step list for the hunt and calls its static openActivity with the step
        // index and the given submission, which may be null. The step screen's intent is then read
        // from what the list started for result.
        StepList list = launch(StepList.class, huntIntent(StepList.class, huntKey));
        StepList.openActivity(index, list.hunt, list, submission, null, false);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    /**
     * Serves as the key of the event in HUNTS and as the key of the stored run in the history and
     * grading tests.
     */
    static final String SUBMITTED_ON = "1767225600000";

    String submissions(String huntKey) {
        // Absolute path of this user's finished runs of one hunt. Each child is a run keyed by its
        // run key, and each run holds one submission per step key.
        return "resort-navigator/user-written/resort-a/hunt-submissions/" + huntKey + "/" + uid;
    }

    @Test
    public void i2GolfStartAsksForNamesWritesThemToEveryHoleAndThenContinues() {
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "g1"));
        // Tee Off is g1's startHuntText, and for a golf hunt it opens a dialog asking for player
        // names.
        click(detail, "Tee Off");
        View names = latestDialog().getWindow().getDecorView();
        // The + control adds a second name field, so editTexts then finds two fields.
        click(names, "+");
        List<EditText> fields = editTexts(names, new ArrayList<>());
        fields.get(0).setText("Ann");
        // The second field is given 2, and the stored list expects Player 2 in that place.
        fields.get(1).setText("2");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Map<String, Object> progress = map(valueAt(progress("g1")));
        // The same names list is written under each of g1's two hole keys.
        assertEquals(Arrays.asList("Ann", "Player 2"), map(progress.get("-g1")).get("names"));
        assertEquals(Arrays.asList("Ann", "Player 2"), map(progress.get("-g2")).get("names"));
        Intent steps = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(StepList.class.getName(), steps.getComponent().getClassName());
        // The stored progress turns the start button into "continue".
        assertNotNull(find(detail.getWindow().getDecorView(), "Continue Hunt"));
    }

    @Test
    public void i3SubmitAndRestartStoresTheRunAndClearsTheProgress() {
        // With one completed step stored, the detail offers Restart Hunt. The positive button
        // confirms the restart.
        writeProgress("h1", "-s1", done("Old Oak"));
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "h1"));
        click(detail, "Restart Hunt");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Map<String, Object> runs = map(valueAt(submissions("h1")));
        // Exactly one run is stored under the submissions path, and its -s1 node keeps the answer
        // that was in progress.
        assertEquals(1, runs.size());
        Map<String, Object> run = map(runs.values().iterator().next());
        assertEquals("Old Oak", map(run.get("-s1")).get("answer"));
        assertNull(valueAt(progress("h1")));
        // Once the progress is cleared, the restart button is no longer shown.
        assertNull(find(detail.getWindow().getDecorView(), "Restart Hunt"));
    }

    @Test
    public void i4StartOpensTheStepListWhoseRowOpensTheStep() {
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "h1"));
        // Go is h1's startHuntText, so this starts the hunt and opens the step list.
        click(detail, "Go");
        StepList list = launchStarted(StepList.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        clickRow(list.findViewById(R.id.recycler_view), "Old tree");
        Intent step = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(StepDetailActivity.class.getName(), step.getComponent().getClassName());
        // Old tree is the first step of h1, so the step screen gets index 0.
        assertEquals(0, step.getIntExtra("stepIndex", -1));
        assertTrue(step.hasExtra("huntCurrentKey"));
    }

    @Test
    public void i4HuntStepsDetailButtonOpensTheStepListOnce() {
        Intent intent = new Intent(app, EventDetailActivity.class);
        // EVENT_URL is a path relative to the location data, here the Lake Day event, whose detail
        // button carries the hunt-steps action for h1.
        intent.putExtra("EVENT_URL", "events/" + SUBMITTED_ON);
        EventDetailActivity event = launch(EventDetailActivity.class, intent);
        idle(2);
        click(event, "Hunt Steps");
        idle(2);
        Intent steps = nextStarted();
        assertEquals(StepList.class.getName(), steps.getComponent().getClassName());
        assertEquals("h1", ((Hunt) steps.getParcelableExtra("itemDetailParcelable")).getKey());

        // Answering a step writes the progress; that must not stack another step list.
        writeProgress("h1", "-s1", done("Old Oak"));
        idle(2);
        // nextStarted gives null, so no second step list was started.
        assertNull(nextStarted());
    }

    @Test
    public void i5TextAnswerIsStoredScoredAndReturnedAsCompleted() {
        // Index 0 is h1's text step, whose answer is Old Oak.
        StepDetailActivity step = launchStarted(StepDetailActivity.class, stepIntent("h1", 0, null));
        ((EditText) step.findViewById(R.id.answer)).setText(" old OAK");
        click(step, "Answer");

        Map<String, Object> submission = map(valueAt(progress("h1") + "/-s1"));
        assertEquals(true, submission.get("completed"));
        // The answer is stored exactly as typed, yet it scores 1, so the comparison in this case
        // ignores the case and the leading space.
        assertEquals(" old OAK", submission.get("answer"));
        assertEquals(1L, ((Number) submission.get("scored")).longValue());
        // The step screen returns RESULT_OK with a completed extra and finishes, which sends
        // control back to the step list.
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        assertTrue(shadowOf(step).getResultIntent().getBooleanExtra("completed", false));
        assertTrue(step.isFinishing());
    }

    @Test
    public void i6ScannedQrCodeCompletesTheStep() {
        // Index 2 is h1's qrscan step, whose qrval is LAKE 1.
        StepDetailActivity step = launchStarted(StepDetailActivity.class, stepIntent("h1", 2, null));
        click(step, "Scan Code");
        IntentForResult scan = shadowOf(step).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is answered directly with a result whose text has a newline instead of the
        // space and a trailing space.
        shadowOf(step).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qrJsonResult", "LAKE\n1 "));
        idle();

        Map<String, Object> submission = map(valueAt(progress("h1") + "/-s3"));
        assertEquals(true, submission.get("completed"));
        // That scanned text still scores 1 against LAKE 1.
        assertEquals(1L, ((Number) submission.get("scored")).longValue());
        assertTrue(step.isFinishing());
    }

    @Test
    public void i7TakenPhotoCompletesTheStep() {
        // Index 3 is h1's photo step.
        StepDetailActivity step = launchStarted(StepDetailActivity.class, stepIntent("h1", 3, null));
        click(step, "Take Photo");
        IntentForResult camera = shadowOf(step).getNextStartedActivityForResult();
        assertEquals(TakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The database path points at the step's drawable field under this user's progress, while
        // the storage path stops at the hunt's folder.
        assertEquals("user-written/resort-a/hunts/h1/" + uid + "/-s4/drawable", camera.intent.getStringExtra("firebaseDbPath"));
        assertEquals("user-written/resort-a/hunts/h1/", camera.intent.getStringExtra("firebaseStoragePath"));
        // A RESULT_OK with an empty intent is enough to mark the photo step completed.
        shadowOf(step).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals(true, valueAt(progress("h1") + "/-s4/completed"));
        assertTrue(step.isFinishing());
    }

    @Test
    public void i8RecordedGolfScoresShowOnTheScorecard() {
        HuntSubmission players = new HuntSubmission();
        // Gives both holes the two player names, as the golf start dialog does in i2.
        players.setNames(Arrays.asList("Ann", "Bob"));
        writeProgress("g1", "-g1", players);
        writeProgress("g1", "-g2", players);

        // A hole with no image and no clue opens the score dialog at once.
        StepDetailActivity step = launchStarted(StepDetailActivity.class, stepIntent("g1", 0, players));
        List<EditText> scores = editTexts(latestDialog().getWindow().getDecorView(), new ArrayList<>());
        // Scores go in by field order, so Ann gets 3 and Bob gets 5.
        scores.get(0).setText("3");
        scores.get(1).setText("5");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> hole = map(valueAt(progress("g1") + "/-g1"));
        assertEquals(true, hole.get("completed"));
        // The stored scores map is keyed by player name.
        assertEquals(5L, ((Number) map(hole.get("scores")).get("Bob")).longValue());

        // A new detail screen over the same data is used to reach the scorecard from its toolbar.
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "g1"));
        idle();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.scorecard_button));
        shadowOf(detail).clickMenuItem(R.id.scorecard_button);
        ScorecardActivity card = launchStarted(ScorecardActivity.class, shadowOf(detail).getNextStartedActivity());
        View grid = card.findViewById(R.id.scrollView);
        assertNotNull(find(grid, "Total"));
        assertNotNull(find(grid, "7"));   // par 3 + 4
        assertNotNull(find(grid, "5"));   // Bob's one score
    }

    @Test
    public void i9HistoryListsPastRunsAndOpensOneReadOnly() {
        // Writes a finished run straight into the submissions path under SUBMITTED_ON, with one
        // completed step.
        await(FirebaseUtils.getDatabaseRef(app).child("user-written/resort-a/hunt-submissions/h1").child(uid)
                .child(SUBMITTED_ON).child("-s1").setValue(done("Old Oak")));
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "h1"));
        click(detail, "History");
        HuntHistoryActivity history = launchStarted(HuntHistoryActivity.class, shadowOf(detail).getNextStartedActivity());
        idle(2);
        // The history row's label is derived from the run key.
        clickRow(history.findViewById(R.id.recycler_view), "Submitted on 01/01/2026");
        Intent run = shadowOf(history).getNextStartedActivity();
        assertEquals(StepList.class.getName(), run.getComponent().getClassName());
        assertTrue(run.getBooleanExtra("isHistory", false));
        // The step list gets a history flag and the step keys of the past run, here only -s1.
        assertEquals(Arrays.asList("-s1"), run.getStringArrayListExtra("submissionKeys"));

        StepList list = launch(StepList.class, run);
        // The step list of a past run offers no Submit button.
        assertNull(find(list.getWindow().getDecorView(), "Submit"));

        // A step of a past run shows no buttons, so nothing is written into the current run.
        clickRow(list.findViewById(R.id.recycler_view), "Old tree");
        StepDetailActivity step = launchStarted(StepDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals(0, ((ViewGroup) step.findViewById(R.id.button_bar)).getChildCount());
        // Opening the old step left the current progress empty.
        assertNull(valueAt(progress("h1")));
    }

    @Test
    public void i10StaffGradeASubmittedStep() {
        // Sets the admin flag in the preferences before the menu is launched.
        prefs().edit().putBoolean("isAdmin", true).commit();
        await(FirebaseUtils.getDatabaseRef(app).child("user-written/resort-a/hunt-submissions/h1").child(uid)
                .child(SUBMITTED_ON).child("-s1").setValue(done("Old Pine")));
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        idle(3);
        clickRow(menu.findViewById(R.id.gridview), "Grade Hunts");
        ScavengerHuntActivity list = launchStarted(ScavengerHuntActivity.class, nextStarted());
        idle(2);
        RecyclerView hunts = list.findViewById(R.id.recycler_view);
        // The grading list shows all three hunts, including h9, which has listed false.
        assertEquals(3, hunts.getAdapter().getItemCount());
        clickRow(hunts, "Lake Hunt");
        HuntGradingActivity grading = launchStarted(HuntGradingActivity.class, shadowOf(list).getNextStartedActivity());
        idle(2);
        RecyclerView rows = grading.findViewById(R.id.recycler_view);
        assertNotNull(find(rows, "1 to grade"));
        // Tapping the run expands it in the same list, so the correct answer then shows among the
        // rows.
        clickRow(rows, "Submitted on 01/01/2026");
        idle();
        assertNotNull(find(rows, "Correct Answer: Old Oak"));
        clickRow(rows, "Old tree");
        // Tapping the step opens a grading dialog, and its positive button marks the stored
        // submission with a score of 1.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1L, ((Number) valueAt(submissions("h1") + "/" + SUBMITTED_ON + "/-s1/scored")).longValue());
    }

    /**
     * A golf hunt with no start text of its own, opened with nobody signed in: the name dialog's
     * button carries the default label and starts the hunt without storing progress.
     */
    @Test
    public void golfHuntWithoutStartTextStartsWithNobodySignedIn() {
        // Removes the start text before huntIntent reads the hunt, so the Hunt passed to the
        // screen has none. Signing out leaves uid at its old value.
        await(FirebaseUtils.getDatabaseRef(app).child("location-data/resort-a/hunts/g1/startHuntText").removeValue());
        FirebaseAuth.getInstance().signOut();
        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "g1"));
        click(detail, "Start Hunt");
        androidx.appcompat.app.AlertDialog names = (androidx.appcompat.app.AlertDialog) latestDialog();
        assertEquals("Start Hunt", names.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, names.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        editTexts(names.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Ann");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent steps = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(StepList.class.getName(), steps.getComponent().getClassName());
        // One submission key for each of g1's two holes.
        assertEquals(2, steps.getStringArrayListExtra("submissionKeys").size());
    }

    /** A scorecard of a golf hunt with no hole played yet shows the empty card, with a par total of 0. */
    @Test
    public void scorecardWithNoHolePlayedShowsAnEmptyCard() {
        // Opens the scorecard directly with g1's intent before any hole has a score.
        ScorecardActivity card = launch(ScorecardActivity.class, huntIntent(ScorecardActivity.class, "g1"));
        View grid = card.findViewById(R.id.scrollView);
        assertNotNull(find(grid, "Total"));
        // find matches exact text, so this needs a view that shows just 0.
        assertNotNull(find(grid, "0"));
    }

    /**
     * The hunt screens let go of their database listeners: the detail's progress listener while
     * it is paused and when it closes, the hunt list's and the history's when they close.
     */
    @Test
    public void huntScreensReleaseTheirListenersWhenPausedOrClosed() {
        // setup takes the screen through create, start and resume.
        ActivityController<HuntDetailActivity> detail = Robolectric.buildActivity(HuntDetailActivity.class,
                huntIntent(HuntDetailActivity.class, "h1")).setup();
        idle();
        // Two pause and resume cycles. The count of exactly 1 shows that each resume does not
        // leave an extra listener on the progress path.
        detail.pause().resume().pause().resume();
        idle();
        assertEquals(1, listenersOn("hunts/h1/" + uid));
        detail.pause().stop().destroy();
        assertEquals(0, listenersOn("hunts/h1/" + uid));

        // The hunt list is opened straight with the itemKey extra rather than through the menu.
        Intent listIntent = new Intent(app, ScavengerHuntActivity.class).putExtra("itemKey", "hunts");
        ActivityController<ScavengerHuntActivity> list = Robolectric.buildActivity(ScavengerHuntActivity.class, listIntent).setup();
        idle();
        // Only the presence of listeners is checked, not their number.
        assertTrue(listenersOn("resort-a/hunts") > 0);
        list.pause().stop().destroy();
        assertEquals(0, listenersOn("resort-a/hunts"));

        ActivityController<HuntHistoryActivity> history = Robolectric.buildActivity(HuntHistoryActivity.class,
                huntIntent(HuntHistoryActivity.class, "h1")).setup();
        idle();
        // The history screen listens under the submissions path until it is destroyed.
        assertTrue(listenersOn("hunt-submissions") > 0);
        history.pause().stop().destroy();
        assertEquals(0, listenersOn("hunt-submissions"));
    }
}
