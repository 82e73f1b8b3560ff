/*
 * Builds a golf scorecard grid in code from a Hunt and the submissions passed with it. Columns run
 * left to right inside the layout's scroll view: a label column (Hole, Par, then one row per
 * player), one column per golf step that has a submission, then a Total column. The submission map
 * is rebuilt from two parallel intent lists, keys and values, paired by index. buildScorecard
 * needs hunt and submissionMap set first; it fills holes and names, setupHoles then adds up par
 * and per-player scores in totals, and totalScore reads those sums, so setupHoles has to run
 * before totalScore.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScorecardActivity extends AppCompatActivity {

    private Hunt hunt;
    /**
     * Golf steps that have a submission, in the hunt's step order; each becomes one column.
     */
    private List<Step> holes = new ArrayList<>();
    /**
     * Submissions keyed by step key, filled from the intent's parallel lists.
     */
    TreeMap<String, HuntSubmission> submissionMap = new TreeMap<>();
    private List<String> names = new ArrayList<>();
    /**
     * Running sums keyed by player name, with the par sum kept under the key "ParTotal".
     */
    Map<String, Integer> totals =  new HashMap<>();
    StyleUtils su;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        su = ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_scrollview, false);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Scorecard");
        }
        // Intent extras take precedence over the saved bundle.
        if(getIntent().getExtras() != null && getIntent().hasExtra("itemDetailParcelable")) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
        } else if(savedInstanceState != null) {
            hunt = savedInstanceState.getParcelable("itemDetailParcelable");
        }

        if(getIntent().getExtras() != null &&
                getIntent().hasExtra("submissionKeys") &&
                getIntent().hasExtra("submissionValues")) {

            ArrayList<String> keys = getIntent().getExtras().getStringArrayList("submissionKeys");
            ArrayList<HuntSubmission> values = getIntent().getExtras().getParcelableArrayList("submissionValues");
            if(keys != null && values != null) {
                // Pairs entries by index and loops over keys.size(), so values must have at least
                // as many entries as keys.
                for (int i = 0; i < keys.size(); i++) {
                    submissionMap.put(keys.get(i), values.get(i));
                }
            }
        }

        buildScorecard();
    }

    private void buildScorecard() {

        // Walks the steps in hunt order, so the column order follows the step order.
        for(Step step : hunt.getSteps()) {
            if(step.getType().equals("golf") && submissionMap.containsKey(step.getKey())) {
                // The player names come from the last matching submission; if no golf step
                // matches, names stays empty and only the hole and par rows show.
                names = submissionMap.get(step.getKey()).getNames();
                holes.add(step);
            }
        }

        LinearLayout scorecard = new LinearLayout(this);
        scorecard.setOrientation(LinearLayout.HORIZONTAL);
        scorecard.setBackgroundColor(Color.WHITE);

        // Call order sets the column order, and setupHoles must fill totals before totalScore
        // reads them.
        setupPlayerLabels(scorecard);

        setupHoles(scorecard);

        totalScore(scorecard);

        HorizontalScrollView horizontalScrollViewContainer = findViewById(R.id.scrollView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        horizontalScrollViewContainer.addView(scorecard, params);
    }


    /**
     * Each cell is a TextView with a filled shape background and a 1-pixel gray stroke, sized
     * MATCH_PARENT so it stretches across its column.
     */
    private void addLabelTextView(String text, LinearLayout parent, int color) {

        TextView labelTextView = new TextView(this);
        MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable();
        backgroundDrawable.setFillColor(ColorStateList.valueOf(color));
        backgroundDrawable.setStroke(1f, Color.GRAY);

        ViewCompat.setBackground(labelTextView, backgroundDrawable);

        labelTextView.setText(text);
        // White cells get black text; every other fill gets white text.
        labelTextView.setTextColor(color == Color.WHITE? Color.BLACK : Color.WHITE);
        labelTextView.setMaxLines(1);
        labelTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        int padding = getResources().getDimensionPixelSize(R.dimen.scorecard_padding);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setPadding(padding, padding, padding, padding);

        parent.addView(labelTextView);

    }

    /**
     * Rows line up across columns because every column adds Hole, Par, then one cell per name in
     * the same order as names.
     */
    private void setupPlayerLabels(LinearLayout parent) {

        LinearLayout playerLabelLayout = new LinearLayout(this);
        playerLabelLayout.setOrientation(LinearLayout.VERTICAL);

        addLabelTextView("Hole", playerLabelLayout, su.getColorBackground());
        addLabelTextView("Par", playerLabelLayout, su.getColorAccent());

        for(int i = 0; i < names.size(); i++) {
            addLabelTextView(names.get(i), playerLabelLayout, su.getColorPrimary());
        }
        parent.addView(playerLabelLayout);
    }

    private void setupHoles(LinearLayout scorecard) {
        // Holes are numbered by their place in holes and start at 1, not by step index; for
        // example, golf steps at positions 2 and 5 show as holes 1 and 2.
        int holeNumber = 0;
        for(Step hole : holes) {
            LinearLayout holeLayout = new LinearLayout(this);
            holeLayout.setOrientation(LinearLayout.VERTICAL);

            // Zero width with weight 1 shares the row's free width evenly among the hole columns.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1
            );
            holeLayout.setLayoutParams(params);

            holeNumber++;
            addLabelTextView(Integer.toString(holeNumber), holeLayout, su.getColorBackground());
            addLabelTextView(Integer.toString(hole.getPar()), holeLayout, su.getColorAccent());
            addToTotals("ParTotal", hole.getPar());

            for (int i = 0; i < names.size(); i++) {
                int score = 0;
                String scoreString;
                // holes only holds steps whose keys are in submissionMap, and the null checks also
                // cover a submission with no scores map.
                HuntSubmission submission = submissionMap.get(hole.getKey());
                Object storedScore = null;
                if(submission != null && submission.getScores() != null)
                    storedScore = submission.getScores().get(names.get(i));
                if(storedScore != null) {
                    // Stored scores are read as Integer; for example, Kim scoring 4 on hole 1 and
                    // nothing on hole 2 gives cells "4" and "-" and a total of 4.
                    score = (Integer) storedScore;
                    scoreString = Integer.toString(score);
                    addToTotals(names.get(i), score);
                } else {
                    // A missing score shows "-" and adds nothing to the player's total.
                    scoreString = "-";
                }
                addLabelTextView(scoreString, holeLayout, Color.WHITE);

            }

            scorecard.addView(holeLayout);
        }
    }

    /**
     * Read-modify-write: the first call for a key stores the score itself, and later calls add to
     * it.
     */
    private void addToTotals(String key, int score) {
        int total = 0;
        if(totals.containsKey(key))
            total = totals.get(key);

        totals.put(key, total + score);
    }

    /**
     * Builds the last column from the sums that setupHoles left in totals.
     */
    private void totalScore(LinearLayout scorecard) {
        LinearLayout totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.VERTICAL);

        addLabelTextView("Total", totalLayout, su.getColorBackground());
        // With no holes, "ParTotal" is never set and the par total is 0.
        addLabelTextView(Integer.toString(totals.containsKey("ParTotal") ? totals.get("ParTotal") : 0), totalLayout, su.getColorAccent());

        for(String name : names) {
            // A player shows "-" only when no hole has a score for them; otherwise the sum covers
            // just the holes that were scored.
            String scoreString = "-";
            if (totals.containsKey(name))
                scoreString = Integer.toString(totals.get(name));

            addLabelTextView(scoreString, totalLayout, su.getColorPrimary());
        }
        scorecard.addView(totalLayout);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves the same as the back button.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
