/*
 * Loads every submitted run of one hunt once and lists them, each with its count of ungraded
 * steps. Choosing a run swaps the RecyclerView's adapter to a StepAdapter for that run. Grading a
 * step writes the score to the database and into the in-memory submission, so counts and rows
 * update without a reload. Back swaps the run list in again. The screen keeps its state in runs,
 * currentRun and submissionsRef, which the adapters and the grading dialog share.
 */
package com.galrodor.resortnavigator.hunts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Staff screen for grading a hunt: lists every submitted run of the hunt, and a tap shows that
 * run's steps in StepAdapter's grading mode (answer next to the correct answer). Tapping a
 * completed step marks it correct or incorrect, which writes its "scored" value into the run.
 */
public class HuntGradingActivity extends AppCompatActivity {

    /**
     * Must arrive in the "itemDetailParcelable" extra; onCreate uses it for the title and the
     * database path without a null check.
     */
    Hunt hunt;
    StyleUtils su;
    RecyclerView recyclerView;
    /**
     * user-written/<location>/hunt-submissions/<hunt>: uid, then submit millis, then step key.
     */
    DatabaseReference submissionsRef;
    /**
     * loadRuns fills this list and RunAdapter reads it by position.
     */
    final List<Run> runs = new ArrayList<>();
    /**
     * A single instance is kept so that back can reattach it after a run has been shown.
     */
    RunAdapter runAdapter = new RunAdapter();
    /**
     * The run being graded, or null while the list of runs shows.
     */
    Run currentRun;

    /**
     * One submitted run: who sent it, when (its key), and its step submissions.
     */
    static class Run {
        /**
         * uid and submittedOn are the two database keys that locate this run; gradeStep builds the
         * scored path from them.
         */
        String uid;
        String submittedOn;
        /**
         * Keyed by step key; countUngraded and gradeStep look submissions up by each step's key.
         */
        TreeMap<String, HuntSubmission> submissions = new TreeMap<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        if (getIntent().getExtras() != null) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(hunt.getTitle());
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(runAdapter);

        // For example, location "L1" and hunt "h7" give user-written/L1/hunt-submissions/h7.
        submissionsRef = FirebaseUtils.getDatabaseRef(this).child("user-written")
                .child(ResortNavigatorUtils.getLocationID(this))
                .child("hunt-submissions").child(hunt.getKey());
        loadRuns();
    }

    /**
     * Reads every run once. A step that cannot be read as a submission is skipped, as in the hunt
     * history.
     */
    private void loadRuns() {
        // A one-time read, so submissions or grades made elsewhere later do not show until the
        // screen is opened again.
        submissionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared first so that a repeated load does not duplicate runs.
                runs.clear();
                // Two levels: each uid child, then each submit-time child under it, becomes one
                // Run. For example, two users with 2 runs and 1 run give 3 rows.
                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    for (DataSnapshot runSnapshot : userSnapshot.getChildren()) {
                        Run run = new Run();
                        run.uid = userSnapshot.getKey();
                        run.submittedOn = runSnapshot.getKey();
                        for (DataSnapshot stepSnapshot : runSnapshot.getChildren()) {
                            // getValue can throw when a step's data does not fit HuntSubmission;
                            // the catch covers one step at a time, so the rest of the run still
                            // loads.
                            try {
                                HuntSubmission submission = stepSnapshot.getValue(HuntSubmission.class);
                                if (submission != null) {
                                    run.submissions.put(stepSnapshot.getKey(), submission);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A run is added even when none of its steps could be read.
                        runs.add(run);
                    }
                }
                runAdapter.notifyDataSetChanged();
                if (runs.isEmpty()) {
                    Toast.makeText(HuntGradingActivity.this, R.string.hunt_grading_empty, Toast.LENGTH_LONG).show();
                }
            }

            // On a failed read nothing happens: the list stays empty and no toast shows.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Completed steps that have no score yet.
     */
    private int countUngraded(Run run) {
        // Only steps in the hunt's own list are counted; a negative score means ungraded, and
        // gradeStep writes 0 or 1. For example, 5 steps with 3 completed, one of them scored 1,
        // gives 2.
        int ungraded = 0;
        for (Step step : hunt.getSteps()) {
            HuntSubmission submission = run.submissions.get(step.getKey());
            if (submission != null && submission.getCompleted() && submission.getScored() < 0) {
                ungraded++;
            }
        }
        return ungraded;
    }

    private String formatSubmittedOn(String submittedOn) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.form_date_format), Locale.US);
        Calendar calendar = Calendar.getInstance();
        // The run key is the submit time in milliseconds as text, as StepList.submitHunt writes
        // it; a key that is not numeric makes parseLong throw.
        calendar.setTimeInMillis(Long.parseLong(submittedOn));
        return getString(R.string.submitted_on, dateFormat.format(calendar.getTime()));
    }

    /**
     * Shows one run in grading mode. StepAdapter gives grading rows no click listener, so it is
     * added here after each bind.
     */
    private void showRun(Run run) {
        // Set first, because gradeStep and onBackPressed rely on it to know that a run is showing
        // and which run it is.
        currentRun = run;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(formatSubmittedOn(run.submittedOn));
        }
        // Passing run.submissions, the same map that gradeStep updates, lets setScored changes
        // appear when a row is bound again.
        StepAdapter stepAdapter = new StepAdapter(this, hunt, run.submissions, su.getColorPrimary(), true, run.submittedOn, true) {
            @Override
            public void onBindViewHolder(MyHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The position is read at click time, not at bind time, so it stays correct after
                // rows change; it may be NO_POSITION, which gradeStep ignores. Here this refers to
                // the anonymous adapter itself.
                holder.huntBackgroundRelativeLayout.setOnClickListener(v -> gradeStep(this, holder.getBindingAdapterPosition()));
            }
        };
        recyclerView.setAdapter(stepAdapter);
    }

    /**
     * Asks whether a completed step is correct and writes 1 (correct) or 0 (incorrect) as its
     * "scored" value in the run.
     */
    private void gradeStep(StepAdapter stepAdapter, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The row position is used directly as an index into hunt.getSteps().
        Step step = hunt.getSteps().get(position);
        HuntSubmission submission = currentRun.submissions.get(step.getKey());
        // A step with no submission, or one not completed, cannot be graded, so the tap is
        // ignored.
        if (submission == null || !submission.getCompleted()) {
            return;
        }
        // For example, .../h7/u1/<millis>/<stepKey>/scored.
        DatabaseReference scoredRef = submissionsRef.child(currentRun.uid).child(currentRun.submittedOn)
                .child(step.getKey()).child("scored");

        // "-" is shown in place of an empty answer on either side of the comparison.
        String answer = TextUtils.isEmpty(submission.getAnswer()) ? "-" : submission.getAnswer();
        String correctAnswer = TextUtils.isEmpty(step.getAnswer()) ? "-" : step.getAnswer();
        new AlertDialog.Builder(this)
                .setTitle(step.getTitle())
                .setMessage(getString(R.string.hunt_grade_message, answer, correctAnswer))
                .setPositiveButton(R.string.hunt_grade_correct, (dialog, which) -> {
                    // The database and the local submission are updated together, so only this row
                    // needs a redraw. Grading again overwrites the earlier score.
                    scoredRef.setValue(1);
                    submission.setScored(1);
                    stepAdapter.notifyItemChanged(position);
                })
                .setNegativeButton(R.string.hunt_grade_incorrect, (dialog, which) -> {
                    scoredRef.setValue(0);
                    submission.setScored(0);
                    stepAdapter.notifyItemChanged(position);
                })
                .setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * From a run, back returns to the list of runs.
     */
    @Override
    public void onBackPressed() {
        // Returning to the list reattaches the run adapter, and notifyDataSetChanged recomputes
        // each ungraded count from the locally updated submissions.
        if (currentRun != null) {
            currentRun = null;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(null);
            }
            recyclerView.setAdapter(runAdapter);
            runAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sending home through onBackPressed makes the up arrow also step back from a run to
            // the list before leaving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The runs, one row each in the business list layout: submit date, and how many steps still
     * need a grade.
     */
    class RunAdapter extends RecyclerView.Adapter<HuntHistoryAdapter.MyHolder> {

        @NonNull
        @Override
        public HuntHistoryAdapter.MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses HuntHistoryAdapter's holder with the business list layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
            return new HuntHistoryAdapter.MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HuntHistoryAdapter.MyHolder holder, int position) {
            Run run = runs.get(position);
            holder.titleTextView.setText(formatSubmittedOn(run.submittedOn));
            holder.categoryTimeTextView.setText(getString(R.string.hunt_grading_to_grade, countUngraded(run)));
            holder.categoryTimeTextView.setVisibility(View.VISIBLE);
            // The distance and special views of that layout are not used for runs, so they are
            // hidden.
            holder.distanceTextView.setVisibility(View.GONE);
            holder.distanceUnitTextView.setVisibility(View.GONE);
            holder.specialImageView.setVisibility(View.GONE);
            // The lambda captures this row's run, so a tap opens it in grading mode.
            holder.recreationRelativeLayout.setOnClickListener(v -> showRun(run));
        }

        @Override
        public int getItemCount() {
            return runs.size();
        }
    }
}
