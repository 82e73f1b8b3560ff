/*
 * Exercises the hunt screens in a simulated app against a test database loaded with the shared
 * hunt data, with an anonymous user signed in at one resort. Each test writes or clears this
 * user's per-step progress, opens the step list, a step screen, the hunt detail or the scorecard,
 * drives them through clicks, dialogs and activity results, then checks stored submissions, row
 * heights or shown text. Helpers reuse the step-opening, clicking, dialog and map utilities of
 * HuntJobsTest.
 */
package com.galrodor.resortnavigator.hunts;

import static com.galrodor.resortnavigator.hunts.HuntJobsTest.click;
import static com.galrodor.resortnavigator.hunts.HuntJobsTest.editTexts;
import static com.galrodor.resortnavigator.hunts.HuntJobsTest.huntIntent;
import static com.galrodor.resortnavigator.hunts.HuntJobsTest.map;
import static com.galrodor.resortnavigator.hunts.HuntJobsTest.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules the hunt jobs rest on: answer matching, choice scoring, ordered hunts, when a run
 * counts as complete, and golf totals.
 */
public class HuntRulesTest extends AppTestCase {

    /**
     * Id of the anonymous user, set before each test and used in every progress path.
     */
    String uid;

    /**
     * Order matters: the data is loaded before sign-in, and the resort is selected last so the
     * screens open on resort-a.
     */
    @Before
    public void setUpHunts() {
        loadDatabase(HuntJobsTest.HUNTS);
        uid = signInAnonymously();
        selectResort("resort-a");
    }

    /**
     * Full path as read by valueAt to this user's progress in one hunt, whose children are keyed
     * by step key such as "-s1".
     */
    String progress(String huntKey) {
        return "resort-navigator/user-written/resort-a/hunts/" + huntKey + "/" + uid;
    }

    /**
     * Writes under the same progress node that progress() reads; idle() lets database listeners
     * deliver the change to open screens before the test goes on.
     */
    void writeProgress(String huntKey, String stepKey, HuntSubmission submission) {
        await(FirebaseUtils.getDatabaseRef(app).child("user-written/resort-a/hunts").child(huntKey)
                .child(uid).child(stepKey).setValue(submission));
        idle();
    }

    /** The step screen for a step, opened from the hunt's step list. */
    StepDetailActivity openStep(String huntKey, int index, HuntSubmission submission) {
        // The list starts the step screen for a result, so the started intent is taken from the
        // list's shadow and launched directly.
        StepList list = launch(StepList.class, huntIntent(StepList.class, huntKey));
        StepList.openActivity(index, list.hunt, list, submission, null, false);
        return launch(StepDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
    }

    /** Answers the first step of the lake hunt and gives its stored score. */
    long answer(String text) {
        // Step 0 of hunt h1 is stored under the key "-s1", read back after the click.
        StepDetailActivity step = openStep("h1", 0, null);
        ((EditText) step.findViewById(R.id.answer)).setText(text);
        click(step, "Answer");
        Map<String, Object> submission = map(valueAt(progress("h1") + "/-s1"));
        assertEquals(true, submission.get("completed"));
        return ((Number) submission.get("scored")).longValue();
    }

    @Test
    public void textAnswersMatchWithoutCaseAndSpacesAndAWrongOneStaysUnscored() {
        // "OLDO a k" scores 1 because matching ignores case and spaces, while a different answer
        // is still stored as completed but scored -1.
        assertEquals(1, answer("OLDO a k"));
        assertEquals(-1, answer("Old Elm"));
    }

    @Test
    public void theChosenChoiceIsScoredAgainstTheAnswers() {
        // Each pick holds the spinner position, the expected stored choice and the expected score:
        // position 1 stores "b" scoring 1, position 0 stores "r" scoring 0.
        for (String[] pick : new String[][]{{"1", "b", "1"}, {"0", "r", "0"}}) {
            StepDetailActivity step = openStep("h1", 1, null);
            Spinner spinner = findSpinner(step.findViewById(R.id.button_bar));
            spinner.setSelection(Integer.parseInt(pick[0]));
            click(step, "Answer");
            Map<String, Object> submission = map(valueAt(progress("h1") + "/-s2"));
            assertEquals(pick[1], submission.get("answerChoices"));
            assertEquals(Long.parseLong(pick[2]), ((Number) submission.get("scored")).longValue());
            assertEquals(true, submission.get("completed"));
        }
    }

    /**
     * Depth-first search that returns the first spinner under the view, or null when there is
     * none.
     */
    static Spinner findSpinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A gps step whose coordinates are stored empty searches the map for its address. */
    @Test
    public void aGpsStepWithEmptyCoordinatesSearchesItsAddress() {
        // Sets step 0 of h9 to a gps step whose latitude and longitude are empty strings, so the
        // map opens a search by address and city instead of coordinates.
        await(FirebaseUtils.getDatabaseRef(app).child("location-data/resort-a/hunts/h9/steps/0/locationType").setValue("gps"));
        await(FirebaseUtils.getDatabaseRef(app).child("location-data/resort-a/hunts/h9/steps/0/location").setValue(
                Map.of("address", "12 Lake Rd", "city", "Pine", "latitude", "", "longitude", "")));
        StepDetailActivity step = openStep("h9", 0, null);
        click(step, "Map");
        assertEquals("https://www.google.com/maps/search/?api=1&query=12+Lake+Rd+Pine%2C+",
                shadowOf(step).getNextStartedActivity().getDataString());
    }

    /** A row that showed an answer shows none once its step has no answer any more. */
    @Test
    public void aRowDropsTheAnswerItNoLongerHas() {
        // Step 0 done first, so its row starts out showing the answer.
        writeProgress("h1", "-s1", HuntJobsTest.done("Old Oak"));
        StepList list = launch(StepList.class, huntIntent(StepList.class, "h1"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Robolectric runs no layout by itself, so a layout pass is forced before view holders can
        // be found.
        rowHeights(rows);
        View answer = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listing_right_text);
        assertEquals(View.VISIBLE, answer.getVisibility());

        // Removing the user's whole progress node empties every step; after idle and a new layout,
        // the rebound row must hide the answer field.
        await(FirebaseUtils.getDatabaseRef(app).child("user-written/resort-a/hunts/h1").child(uid).removeValue());
        idle();
        rowHeights(rows);
        answer = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listing_right_text);
        assertEquals(View.GONE, answer.getVisibility());
    }

    /** Heights of the step rows after a layout pass. */
    static List<Integer> rowHeights(RecyclerView rows) {
        // Fixed 1080 wide and at most 4000 tall gives every row room, so a row with height 0 is
        // hidden rather than cut off.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        List<Integer> heights = new ArrayList<>();
        // Assumes every adapter position has a laid-out holder; otherwise the lookup returns null.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            heights.add(rows.findViewHolderForAdapterPosition(i).itemView.getHeight());
        }
        return heights;
    }

    @Test
    public void anOrderedHuntShowsTheDoneStepsAndRevealsOnlyTheNextOne() {
        writeProgress("h1", "-s1", HuntJobsTest.done("Old Oak"));
        StepList list = launch(StepList.class, huntIntent(StepList.class, "h1"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        List<Integer> heights = rowHeights(rows);
        // With only step 0 done, rows 0 and 1 (done and next) take space while rows 2 and 3 stay
        // collapsed to 0.
        assertTrue(heights.get(0) > 0 && heights.get(1) > 0);
        assertEquals(Arrays.asList(0, 0), heights.subList(2, 4));

        // The same list is re-measured without relaunch, so the write must reach it through its
        // listener.
        writeProgress("h1", "-s2", HuntJobsTest.done("Blue"));
        heights = rowHeights(rows);
        assertTrue("the next step shows once the one before is done", heights.get(2) > 0);
        assertEquals(0, (int) heights.get(3));
    }

    @Test
    public void aRunCountsCompleteOnlyWithItsRequiredStepsDone() {
        // Marks step 1 as required before the list opens, while only step 0 is done.
        await(FirebaseUtils.getDatabaseRef(app).child("location-data/resort-a/hunts/h1/steps/1/required").setValue(true));
        writeProgress("h1", "-s1", HuntJobsTest.done("Old Oak"));
        StepList list = launch(StepList.class, huntIntent(StepList.class, "h1"));

        // A required step still open: no submit, and the user is told why.
        click(list, "Submit");
        assertEquals(list.getString(R.string.hunt_required_steps), ShadowToast.getTextOfLatestToast());
        assertNull(valueAt("resort-navigator/user-written/resort-a/hunt-submissions/h1"));

        // Finishing the last step offers no submit while earlier steps are open.
        Intent last = new Intent().putExtra("completed", true).putExtra("stepIndex", 3);
        // Opens step 3 and feeds the list a result saying it was completed, as the step screen
        // would return.
        StepList.openActivity(3, list.hunt, list, null, null, false);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, last);
        idle();
        // Steps 1 and 2 are still open, so no dialog follows the last step.
        assertNull(latestDialog());

        // With the required step done, a partial run may be submitted.
        writeProgress("h1", "-s2", HuntJobsTest.done("Blue"));
        click(list, "Submit");
        // Steps 0 and 1 done out of 4 gives "2 of 4"; confirming stores one run, clears the
        // progress node and ends the list with RESULT_OK.
        assertEquals("You have completed 2 of 4 steps. Once submitted, the hunt starts over.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> runs = map(valueAt("resort-navigator/user-written/resort-a/hunt-submissions/h1/" + uid));
        assertEquals(1, runs.size());
        assertNull(valueAt(progress("h1")));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    /** Records one hole's scores through its score dialog; an empty text leaves the field empty. */
    void recordScores(int hole, HuntSubmission players, String... scores) {
        // The players submission is passed to the step screen, which opens a score dialog with one
        // text field per player.
        StepDetailActivity step = openStep("g1", hole, players);
        List<EditText> fields = editTexts(latestDialog().getWindow().getDecorView(), new ArrayList<>());
        // Fields are filled in order; any beyond the given scores keep their text.
        for (int i = 0; i < scores.length; i++) {
            fields.get(i).setText(scores[i]);
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Texts of one scorecard column, top to bottom; every child is assumed to be a TextView.
     */
    static List<String> column(LinearLayout column) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            texts.add(((TextView) column.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void golfTotalsAddParAndEachPlayersRecordedScores() {
        // Both holes get the same two player names before any score is written.
        HuntSubmission players = new HuntSubmission();
        players.setNames(Arrays.asList("Ann", "Bob"));
        writeProgress("g1", "-g1", players);
        writeProgress("g1", "-g2", players);
        recordScores(0, players, "2", "5");
        // Bob's empty field is dropped, so hole 2 has no score of his.
        recordScores(1, players, "4", "");

        HuntDetailActivity detail = launch(HuntDetailActivity.class, huntIntent(HuntDetailActivity.class, "g1"));
        shadowOf(detail).clickMenuItem(R.id.scorecard_button);
        ScorecardActivity card = launch(ScorecardActivity.class, shadowOf(detail).getNextStartedActivity());
        LinearLayout grid = (LinearLayout) ((ViewGroup) card.findViewById(R.id.scrollView)).getChildAt(0);
        // Column 0 holds the row labels, and column 2 is hole 2: par 4, Ann 4, Bob "-" for no
        // score.
        assertEquals(Arrays.asList("Hole", "Par", "Ann", "Bob"), column((LinearLayout) grid.getChildAt(0)));
        assertEquals(Arrays.asList("2", "4", "4", "-"), column((LinearLayout) grid.getChildAt(2)));
        // Totals: par 7, Ann 2 + 4 = 6, and Bob only his hole 1 score of 5.
        assertEquals(Arrays.asList("Total", "7", "6", "5"), column((LinearLayout) grid.getChildAt(3)));
    }
}
