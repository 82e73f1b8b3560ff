/*
 * Shows the signed-in user's past submissions for the hunt passed in the intent. getHuntHistory
 * points a FirebaseUI adapter at that user's hunt-submissions node for this location and hunt. Its
 * parser turns each child into a one-entry map from the child's key to that submission's step
 * entries. HuntHistoryAdapter shows each one as a row and calls back navigateToStepList, which
 * opens ScorecardActivity or StepList with the history flag set.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class HuntHistoryActivity extends AppCompatActivity {

    Hunt hunt;
    StyleUtils su;
    String locationId;
    /**
     * The history list's adapter; it listens from getHuntHistory until onDestroy.
     */
    HuntHistoryAdapter historyAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_item);

        // getHuntHistory builds its database path from locationId, so it must be set first.
        locationId = ResortNavigatorUtils.getLocationID(this);

        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        getSupportActionBar().setTitle(getString(R.string.history));

        if (getIntent().getExtras() != null) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
        }
        // Runs after the hunt is read from the extras, because the query path uses the hunt's key.
        getHuntHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void getHuntHistory() {
        Context context = getApplicationContext();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DatabaseReference databaseReference = FirebaseUtils.getDatabaseRef(this)
                .child("user-written").child(this.locationId)
                .child("hunt-submissions").child(hunt.getKey())
                .child(FirebaseAuth.getInstance().getUid());

        FirebaseRecyclerOptions<Map<String, Map<String, HuntSubmission>>> options =
                new FirebaseRecyclerOptions.Builder<Map<String, Map<String, HuntSubmission>>>()
                        .setQuery(databaseReference, dataSnapshot -> {
                            Map<String, Map<String, HuntSubmission>> historyMap = new LinkedHashMap<>();
                            Map<String, HuntSubmission> submissionMap = new LinkedHashMap<>();
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                try {
                                    submissionMap.put(child.getKey(), child.getValue(HuntSubmission.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            historyMap.put(dataSnapshot.getKey(), submissionMap);

                            return historyMap;

                        })
                        .build();
        // Listening starts here and stops in onDestroy.
        historyAdapter = new HuntHistoryAdapter(options, this);
        historyAdapter.startListening();
        recyclerView.setAdapter(historyAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        historyAdapter.stopListening();
    }

    /**
     * submittedOn is the submission's key and becomes huntCurrentKey. The map goes out as parallel
     * key and value lists copied from the same LinkedHashMap, so their indices match.
     */
    void navigateToStepList(String submittedOn, Map<String, HuntSubmission> submissionMap) {

        Intent mIntent;
        // the scorecard is only shown when every step is a golf step
        boolean allGolf = true;
        // A hunt with no steps leaves allGolf true and opens the scorecard.
        for(Step step : hunt.getSteps()) {
            if(!step.getType().equals("golf")) {
                allGolf = false;
                break;
            }
        }

        if(allGolf) {
            mIntent = new Intent(this, ScorecardActivity.class);
        }
        else {
            mIntent = new Intent(this, StepList.class);
        }
        mIntent.putStringArrayListExtra("submissionKeys", new ArrayList<>(submissionMap.keySet()));
        mIntent.putParcelableArrayListExtra("submissionValues", new ArrayList<>(submissionMap.values()));
        mIntent.putExtra("itemDetailParcelable", hunt);
        mIntent.putExtra("isHistory",true);
        mIntent.putExtra("huntCurrentKey",submittedOn);
        startActivity(mIntent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The parent is reopened with CLEAR_TOP and given the hunt again under its usual key.
            // If there is no parent intent, the default handling runs.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.putExtra("itemDetailParcelable", this.hunt);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
