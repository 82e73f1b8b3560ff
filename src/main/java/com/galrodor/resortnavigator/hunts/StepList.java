package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the steps of a hunt with the user's progress. A tap opens the step, a completed step moves
 * on to the next one, and the submit button stores the run in the user's hunt history. With
 * "isHistory" it shows a past run read-only.
 */
public class StepList extends AppCompatActivity {

    /**
     * Request code for StepDetailActivity; its result carries "completed" and "stepIndex".
     */
    private static final int REQUEST_STEP = 5020;

    Hunt hunt;
    /**
     * Step key to submission. The adapter keeps this instance, so it is refilled in place.
     */
    final TreeMap<String, HuntSubmission> submissionMap = new TreeMap<>();
    String huntCurrentKey;
    boolean isHistory;
    String uid;
    String locationId;
    StyleUtils su;
    StepAdapter adapter;
    /**
     * The user's progress node, listened to while the screen exists; null for history runs.
     */
    DatabaseReference progressRef;
    ValueEventListener progressListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);
        findViewById(R.id.root).setBackgroundColor(su.getColorBackground());

        uid = FirebaseAuth.getInstance().getUid();
        locationId = ResortNavigatorUtils.getLocationID(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hunt = extras.getParcelable("itemDetailParcelable");
            huntCurrentKey = extras.getString("huntCurrentKey");
            isHistory = extras.getBoolean("isHistory", false);

            // Keys and values come as two lists in the same order.
            ArrayList<String> keys = extras.getStringArrayList("submissionKeys");
            ArrayList<HuntSubmission> values = extras.getParcelableArrayList("submissionValues");
            if (keys != null && values != null) {
                for (int i = 0; i < keys.size(); i++) {
                    submissionMap.put(keys.get(i), values.get(i));
                }
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(hunt.getTitle());
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StepAdapter(this, hunt, submissionMap, su.getColorPrimary(), false, huntCurrentKey, isHistory);
        recyclerView.setAdapter(adapter);

        if (!isHistory) {
            if (!hunt.isSubmitHidden()) {
                createSubmitButton();
            }
            listenForProgress();
        }
    }

    /**
     * Adds the submit button. With a required step still open the rows of those steps turn red;
     * otherwise the user is asked to confirm.
     */
    private void createSubmitButton() {
        LinearLayout buttonBar = findViewById(R.id.button_bar);
        su.createButton(getString(R.string.hunt_submit), getString(R.string.clipboard_check_svg), buttonBar, this)
                .setOnClickListener(v -> {
                    int completed = isHuntCompleted(true, hunt, submissionMap);
                    if (completed == -1) {
                        adapter.submitted = true;
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, R.string.hunt_required_steps, Toast.LENGTH_LONG).show();
                    } else {
                        confirmSubmit(completed);
                    }
                });
    }

    private void confirmSubmit(int completed) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.hunt_submit_title, hunt.getTitle()))
                .setMessage(getString(R.string.hunt_submit_message, completed, hunt.getSteps().size()))
                .setPositiveButton(R.string.hunt_submit, (dialog, which) ->
                        submitHunt(true, true, true, this, locationId, hunt, uid, submissionMap))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Step detail screens write their submissions straight to the user's progress node, so the
     * list follows that node and redraws on each change.
     */
    private void listenForProgress() {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        progressRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(locationId)
                .child("hunts").child(hunt.getKey()).child(uid);
        progressListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                submissionMap.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    HuntSubmission submission = child.getValue(HuntSubmission.class);
                    if (child.getKey() != null && submission != null) {
                        submissionMap.put(child.getKey(), submission);
                    }
                }
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        progressRef.addValueEventListener(progressListener);
    }

    @Override
    protected void onDestroy() {
        if (progressRef != null) {
            progressRef.removeEventListener(progressListener);
        }
        super.onDestroy();
    }

    /**
     * A completed step opens the step after it. After the last step, a hunt with every step done
     * offers to submit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_STEP && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("completed", false)) {
            int stepIndex = data.getIntExtra("stepIndex", 0);

            // The listener may not have seen the write yet; mark the step here so the checks below
            // count it.
            String stepKey = hunt.getSteps().get(stepIndex).getKey();
            HuntSubmission submission = submissionMap.get(stepKey);
            if (submission == null) {
                submission = new HuntSubmission();
                submissionMap.put(stepKey, submission);
            }
            submission.setCompleted(true);
            adapter.notifyDataSetChanged();

            if (stepIndex < hunt.getSteps().size() - 1) {
                Step nextStep = hunt.getSteps().get(stepIndex + 1);
                openActivity(stepIndex + 1, hunt, this, submissionMap.get(nextStep.getKey()), huntCurrentKey, isHistory);
            } else if (!hunt.isSubmitHidden()) {
                int completed = isHuntCompleted(false, hunt, submissionMap);
                if (completed != -1) {
                    confirmSubmit(completed);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Golf hunts with progress get the scorecard, as on the hunt's detail screen.
        if ("golf".equals(hunt.getType()) && !submissionMap.isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_scorecard, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.scorecard_button) {
            Intent mIntent = new Intent(this, ScorecardActivity.class);
            mIntent.putStringArrayListExtra("submissionKeys", new ArrayList<>(submissionMap.keySet()));
            mIntent.putParcelableArrayListExtra("submissionValues", new ArrayList<>(submissionMap.values()));
            mIntent.putExtra("huntCurrentKey", huntCurrentKey);
            mIntent.putExtra("itemDetailParcelable", hunt);
            startActivity(mIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the number of completed steps, or -1 when the run cannot be submitted: nothing is
     * completed, a required step is open, or (without allowPartial) any step is open.
     */
    public static int isHuntCompleted(boolean allowPartial, Hunt hunt, TreeMap<String, HuntSubmission> submissionMap) {
        int completed = 0;
        for (Step step : hunt.getSteps()) {
            HuntSubmission submission = submissionMap.get(step.getKey());
            if (submission != null && submission.getCompleted()) {
                completed++;
            } else if (step.isRequired() || !allowPartial) {
                return -1;
            }
        }
        return completed == 0 ? -1 : completed;
    }

    /**
     * Stores the run under user-written/<location>/hunt-submissions/<hunt>/<uid>/<submit millis>,
     * which is what the hunt history lists, and queues an e-mail when the hunt asks for one.
     *
     * @param clearProgress   removes the user's in-progress run, so the hunt starts over
     * @param finishActivity  closes context with RESULT_OK (the hunt's detail screen closes too)
     * @param showMessage     shows the hunt's submission toast, or a default thank-you
     */
    public static void submitHunt(boolean clearProgress, boolean finishActivity, boolean showMessage, Activity context,
                                  String locationId, Hunt hunt, String uid, TreeMap<String, HuntSubmission> submissionMap) {
        DatabaseReference userWrittenRef = FirebaseUtils.getDatabaseRef(context).child("user-written").child(locationId);
        String submittedOn = String.valueOf(System.currentTimeMillis());

        userWrittenRef.child("hunt-submissions").child(hunt.getKey()).child(uid).child(submittedOn)
                .setValue(submissionMap);

        // The e-mail itself is sent server side; the entry names the run to send.
        if (hunt.isEmailNotificationEnabled()) {
            Map<String, Object> emailEntry = new HashMap<>();
            emailEntry.put("huntKey", hunt.getKey());
            emailEntry.put("huntTitle", hunt.getTitle());
            emailEntry.put("uid", uid);
            emailEntry.put("submittedOn", submittedOn);
            userWrittenRef.child("email-queue").push().setValue(emailEntry);
        }

        if (clearProgress) {
            userWrittenRef.child("hunts").child(hunt.getKey()).child(uid).removeValue();
        }

        if (showMessage) {
            String message = context.getString(R.string.hunt_submitted);
            if (hunt.getSubmissionNotificationConfig() != null
                    && !TextUtils.isEmpty(hunt.getSubmissionNotificationConfig().getSubmissionToast())) {
                message = hunt.getSubmissionNotificationConfig().getSubmissionToast();
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        if (finishActivity) {
            context.setResult(Activity.RESULT_OK);
            context.finish();
        }
    }

    /**
     * Opens the step at position. huntCurrentKey is always passed, even when null, because the
     * step screen requires the extra.
     */
    public static void openActivity(int position, Hunt hunt, Activity context, HuntSubmission huntSubmission,
                                    String huntCurrentKey, boolean isHistory) {
        // A row being re-laid out has no position yet.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Intent intent = new Intent(context, StepDetailActivity.class);
        intent.putExtra("itemDetailParcelable", hunt);
        intent.putExtra("itemType", "hunt");
        intent.putExtra("stepIndex", position);
        intent.putExtra("huntSubmission", huntSubmission);
        intent.putExtra("huntCurrentKey", huntCurrentKey);
        intent.putExtra("isHistory", isHistory);
        context.startActivityForResult(intent, REQUEST_STEP);
    }
}
