/*
 * Shows the detail screen for one hunt and tracks the signed-in user's progress in it. getModel
 * takes the Hunt from the intent. onResume attaches a live database listener (getCompletedItems)
 * that fills submissionMap and calls createButtons on every change, and onPause detaches it. The
 * buttons start or continue the hunt, restart it by clearing or submitting progress, and open the
 * history screen; golf hunts first collect player names and copy them onto every golf step.
 * submissionMap is written back whole under the user's node and handed to StepList or
 * ScorecardActivity as parallel key and value lists, and the screen closes when StepList returns
 * RESULT_OK.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class HuntDetailActivity extends ItemDetailActivity {

    /**
     * Request code for StepList; onActivityResult closes this screen only when this request comes
     * back with RESULT_OK.
     */
    private static final int REQUEST_APP_OPEN_COMPLETED = 5019;

    Hunt hunt;
    /**
     * Progress keyed by database child key when filled by the listener, or by step key when filled
     * by the name dialog or setAllNames. Being a TreeMap keeps the keys sorted, so keySet and
     * values iterate in the same order when they are copied into intent lists.
     */
    TreeMap<String, HuntSubmission> submissionMap = new TreeMap<>();
    String huntCurrentKey;
    String uid;
    String locationId;
    /**
     * Becomes true once the history query finds data and is never reset here, which stops
     * getHuntHistory from querying again.
     */
    boolean hasHistory;
    /**
     * The live progress listener of getCompletedItems and the node it listens to; it is removed in
     * onPause, and onResume adds it again.
     */
    DatabaseReference progressRef;
    ValueEventListener progressListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Every database path used in this class includes locationId, so it is read first.
        locationId = ResortNavigatorUtils.getLocationID(this);

        super.onCreate(savedInstanceState);
        // After recreation the hunt is restored from the key onSaveInstanceState wrote, which is
        // the same key the intent uses.
        if(savedInstanceState != null) {
            hunt = savedInstanceState.getParcelable("itemDetailParcelable");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // uid is read on every resume, so a sign-in or sign-out since the last pause is seen
        // before the listener is attached; with no uid, no progress is loaded or written.
        uid = FirebaseAuth.getInstance().getUid();

        getCompletedItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check makes a pause with no attached listener (no hunt or no uid) do nothing,
        // and clearing the field stops a later pause from removing it again.
        if(progressListener != null) {
            progressRef.removeEventListener(progressListener);
            progressListener = null;
        }
    }

    @Override
    protected Boolean getModel() {

        // When the intent carries a hunt it replaces the current one, and loading its progress
        // starts at once.
        if (getIntent().getExtras() != null && getIntent().hasExtra("itemDetailParcelable")) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");

            getCompletedItems();
        }
        if(hunt != null) {

            // The login check and disclaimer only run once a hunt is present; the return value
            // tells the caller whether one was found.
            if(hunt.isRequiresLogin()) {
                checkForLogin();
            }
            // Null and empty disclaimers both skip the dialog.
            if(hunt.getDisclaimer() != null) {
                if (!hunt.getDisclaimer().equals("")) {
                    displayDisclaimer();
                }
            }

        }

        return this.hunt != null;
    }

    private void displayDisclaimer() {
        AlertDialog.Builder disclaimerDialog = new AlertDialog.Builder(this)
                .setTitle(this.hunt.getTitle())
                .setMessage(this.hunt.getDisclaimer());
        // A required disclaimer offers Agree or Cancel, and Cancel closes the whole activity; an
        // optional one only has OK.
        if(hunt.isDisclaimerRequired()) {
            disclaimerDialog.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
        }
        else {
            disclaimerDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        disclaimerDialog.create().show();
    }

    @Override
    protected void setHeader() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(this.hunt.getTitle());
        }

        SimpleDraweeView infoImageView = findViewById(R.id.ic_search);

        ViewGroup.LayoutParams layoutParams = infoImageView.getLayoutParams();

        // The header image is made as tall as the screen is wide, for example 1080 pixels on a
        // display 1080 pixels wide.
        layoutParams.height = getResources().getDisplayMetrics().widthPixels;
        infoImageView.setLayoutParams(layoutParams);

        ResortNavigatorUtils.setLocalOrRemoteDrawable(infoImageView, mContext, "", this.hunt.getDrawable());

    }

    @Override
    protected void setDescription() {

        // Builds HTML for htmlToTextView. For example, prize T-shirt and duration 30 give
        // "<p><strong>Prize: </strong> T-shirt</p><p><strong>Time Limit: </strong> 30 minutes</p>"
        // followed by the description. A null or empty prize, or a duration of 0 or less, drops
        // that paragraph.
        StringBuilder finalDescription = new StringBuilder();

        if(hunt.getPrize() != null && !hunt.getPrize().equals("")) {
            finalDescription.append("<p><strong>Prize: </strong> ").append(hunt.getPrize()).append("</p>");
        }
        if (hunt.getDuration() > 0) {
            finalDescription.append("<p><strong>Time Limit: </strong> ").append(hunt.getDuration()).append(" minutes</p>");
        }

        finalDescription.append(hunt.getDescription());
        su.htmlToTextView((TextView) findViewById(R.id.description),finalDescription.toString());


    }

    @Override
    protected void createButtons() {
        LinearLayout buttonLayout = findViewById(R.id.button_bar);
        // Runs again on every progress update and history result, so the bar is emptied first.
        // Each create method then looks its button up by id and only builds a new one if none is
        // found.
        buttonLayout.removeAllViews();
        createStartButton(buttonLayout); // create start game button
        createRestartButton(buttonLayout); // create restart button if there has been progress made in the game
        createHuntHistoryButton(buttonLayout); // create history button if there are past submissions
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // StepList finishing with RESULT_OK for this request also closes the detail screen.
        if(requestCode == REQUEST_APP_OPEN_COMPLETED && resultCode == RESULT_OK) {
            finish();
        }

    }

    protected void createStartButton(LinearLayout buttonLayout) {
        String startButtonText;

        // The label is the hunt's own start text, or the default when that is null or empty. Any
        // saved progress replaces either one with the continue text.
        if(TextUtils.isEmpty(hunt.getStartHuntText())) {
            startButtonText = getString(R.string.start_hunt);
        }
        else {
            startButtonText = hunt.getStartHuntText();
        }

        if(!submissionMap.isEmpty()) {
            startButtonText = getString(R.string.continue_hunt);
        }

        TextView startButton = findViewById(R.id.start_hunt_button);
        if(startButton == null) {
            startButton = su.createButton(startButtonText, getString(R.string.search_svg), buttonLayout, this);
            startButton.setId(R.id.start_hunt_button);
        }
        else {
            startButton.setText(startButtonText);
        }
        // Golf hunts need player names. With no progress the name dialog collects them; otherwise
        // setAllNames reuses the stored names. Other hunt types open directly.
        startButton.setOnClickListener(v -> {
                    if("golf".equals(this.hunt.getType())) {
                        if(this.submissionMap.isEmpty()) {
                            openNameListModal();
                        }
                        else {
                            setAllNames();
                        }
                    }
                    else {
                        openHunt();
                    }
                });
    }

    private void openHunt() {
        FirebaseUtils.logViewItemEvent("huntopen_click",hunt.getTitle(), mContext);

        Intent mIntent = new Intent(mContext, StepList.class);
        // The map travels as two parallel lists. Both come from the same map, so index i of the
        // keys matches index i of the values.
        mIntent.putStringArrayListExtra("submissionKeys", new ArrayList<>(this.submissionMap.keySet()));
        mIntent.putParcelableArrayListExtra("submissionValues", new ArrayList<>(this.submissionMap.values()));
        mIntent.putExtra("huntCurrentKey",huntCurrentKey);
        mIntent.putExtra("itemDetailParcelable", hunt);
        // Started for a result so onActivityResult can close this screen when the hunt comes back
        // with RESULT_OK.
        mContext.startActivityForResult(mIntent,REQUEST_APP_OPEN_COMPLETED);
    }

    private void setAllNames() {
        List<String> namesList = new ArrayList<>();
        List<String> keysToFill = new ArrayList<>();

        // First pass over the golf steps in order. The first step that has names sets namesList,
        // earlier steps without names are queued in keysToFill, and later steps get namesList if
        // they have no names or different ones.
        for(Step step : hunt.getSteps()) {
            if(step.getType().equals("golf")) {

                HuntSubmission submission;

                if(submissionMap.containsKey(step.getKey())) {
                    submission = submissionMap.get(step.getKey());
                }
                else {
                    submission = new HuntSubmission();
                }
                if(namesList.isEmpty()) {
                    if(submission.getNames() == null) {
                        keysToFill.add(step.getKey());
                    }
                    else {
                        namesList = submission.getNames();
                    }
                }
                else {
                    // Steps after the first named one are brought in line with namesList. A
                    // submission that has no names is also put into the map, so a step with no
                    // entry gains one.
                    if(submission.getNames() == null) {
                        submission.setNames(namesList);
                        submissionMap.put(step.getKey(), submission);
                    }
                    else if(!submission.getNames().equals(namesList)) {
                        submission.setNames(namesList);
                    }
                }

            }
        }

        // Queued steps are filled only now, because namesList is not known until a later step
        // supplies it. Example: steps A (no names), B ([Ann, Bo]) and C ([Cy]) give namesList
        // [Ann, Bo]; C was overwritten above and A is filled here. If no golf step has names,
        // every golf step gets the empty list.
        for(String step : keysToFill) {

            HuntSubmission submission;

            if(submissionMap.containsKey(step)) {
                submission = submissionMap.get(step);
            }
            else {
                submission = new HuntSubmission();
            }

            submission.setNames(namesList);
            submissionMap.put(step, submission);

        }

        // The names are stored before StepList opens; openHunt itself passes the in-memory map.
        writeSubmissionMap();
        openHunt();

    }

    private void writeSubmissionMap() {
        // Writes the whole map over the user's node for this hunt. An empty map removes the stored
        // progress. Without a signed-in user nothing is stored.
        if(TextUtils.isEmpty(uid)) {
            return;
        }
        FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(this.locationId)
                .child("hunts").child(this.hunt.getKey()).child(uid)
                .setValue(this.submissionMap);
    }

    private void openNameListModal() {

        AlertDialog.Builder modal = new AlertDialog.Builder(this);
        modal.setTitle("Enter Names");

        // A horizontal row that holds a vertical list of name fields. The list has zero width and
        // weight 1, so it takes all the space left by the fixed-size plus button.
        LinearLayout modalLayout = new LinearLayout(this);
        modalLayout.setOrientation(LinearLayout.HORIZONTAL);

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        modalLayout.setPadding(padding,padding,padding,padding);
        modal.setView(modalLayout);

        LinearLayout nameList = new LinearLayout(this);
        nameList.setOrientation(LinearLayout.VERTICAL);

        // Add enter first name field
        modalLayout.addView(nameList, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,1));

        EditText firstNameField = new EditText(this);
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        firstNameField.setHint("Enter Name");
        nameList.addView(firstNameField);

        Button addPlayerButton = new Button(this);
        addPlayerButton.setBackgroundColor(su.getColorAccent());
        addPlayerButton.setText("+");

        int plusSize = getResources().getDimensionPixelSize(R.dimen.plus_sign_size);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                plusSize,
                plusSize);
        // The plus button sits at the bottom of the row, next to the lowest field as more fields
        // stack up.
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(0,0,0,getResources().getDimensionPixelSize(R.dimen.list_image_layout_margin));
        modalLayout.addView(addPlayerButton, lp);

        // Each tap appends another empty name field and moves focus to it.
        addPlayerButton.setOnClickListener(v -> {
            EditText newFirstNameField = new EditText(HuntDetailActivity.this);
            newFirstNameField.setInputType(InputType.TYPE_CLASS_TEXT);
            nameList.addView(newFirstNameField);
            newFirstNameField.requestFocus();
        });

        // The confirm label follows the start-text rule of createStartButton, without the continue
        // case.
        modal.setPositiveButton(TextUtils.isEmpty(this.hunt.getStartHuntText()) ? getString(R.string.start_hunt) : this.hunt.getStartHuntText(), (dialogInterface, i) -> {
            List<String> names = new ArrayList<>();

            // Only EditText children are read. A digits-only entry such as 7 becomes Player 7; any
            // other text is kept as typed.
            for(int x = 0; x < nameList.getChildCount(); x++) {

                if(nameList.getChildAt(x) instanceof EditText) {

                    String name = ((EditText) nameList.getChildAt(x)).getText().toString();
                    if(TextUtils.isDigitsOnly(name)) {
                        name = "Player " + name;
                    }
                    if(!TextUtils.isEmpty(name)) {
                        names.add(name);
                    }
                }
            }
            if(names.isEmpty()) {
                dialogInterface.dismiss();
            }

            // Every golf step gets a new submission with the same names, replacing any entry
            // already held for its key; non-golf steps get no entry.
            for(Step step : hunt.getSteps()) {
                if(step.getType().equals("golf")) {

                    HuntSubmission submission = new HuntSubmission();

                    submission.setNames(names);
                    submissionMap.put(step.getKey(), submission);

                }
            }

            writeSubmissionMap();
            openHunt();

        });

        modal.setNegativeButton("Cancel", (dialog, i) -> dialog.dismiss());


        AlertDialog alertDialog = modal.create();
        // The dialog's window is reached after create(), so its background is set before show().
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(su.getColorBackground()));
        alertDialog.show();

    }

    protected void createRestartButton(LinearLayout buttonLayout) {
        // Restart only appears when there is progress to discard.
        if(!submissionMap.isEmpty()) {

            TextView restartHuntButton = findViewById(R.id.restart_hunt_button);
            if(restartHuntButton == null) {
                restartHuntButton = su.createButton(getString(R.string.restart_hunt), getString(R.string.restart_alt_svg), buttonLayout, this);
                restartHuntButton.setId(R.id.restart_hunt_button);
            }

            // An effectively final copy for the lambdas, which remove the button once progress is
            // cleared or submitted.
            TextView finalRestartHuntButton = restartHuntButton;
            restartHuntButton.setOnClickListener(v -> {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("Restart")
                        .setMessage("Would you like to save and submit before restarting?")
                        .setNeutralButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("Clear and Restart", (dialog, which) -> {
                            // The listener callback reads the field each time it runs, so after
                            // this it fills the new map rather than the old one.
                            submissionMap = new TreeMap<>();
                            writeSubmissionMap();

                            ((ViewGroup) finalRestartHuntButton.getParent()).removeView(finalRestartHuntButton);

                            dialog.dismiss();
                        });
                // Submitting is only offered when StepList.isHuntCompleted, given these arguments,
                // returns something other than -1.
                if (StepList.isHuntCompleted(true, hunt, submissionMap) != -1) {
                    alertDialog
                            .setPositiveButton("Submit and Restart", (dialog, which) -> {
                                // The hunt is submitted through StepList.submitHunt with the
                                // current map, and only then is the map reset.
                                StepList.submitHunt(true, false, false, mContext, locationId, hunt,
                                        FirebaseAuth.getInstance().getUid(), submissionMap);

                                submissionMap = new TreeMap<>();

                                ((ViewGroup) finalRestartHuntButton.getParent()).removeView(finalRestartHuntButton);

                                dialog.dismiss();

                            });

                }
                alertDialog.create().show();
            });
        }
    }

    protected void createHuntHistoryButton(LinearLayout buttonLayout) {
        // getHuntHistory is asynchronous. On the first pass hasHistory is still false, so no
        // button appears; when the query finds data it sets the flag and calls createButtons
        // again, and that pass adds the button.
        getHuntHistory();
        if(hasHistory) {

            TextView historyHuntButton = findViewById(R.id.history_hunt_button);
            if(historyHuntButton == null) {
                historyHuntButton = su.createButton(getString(R.string.history), getString(R.string.history_svg), buttonLayout, this);
                historyHuntButton.setId(R.id.history_hunt_button);

            }

            historyHuntButton.setOnClickListener(v -> {
                Log.i("createHuntHistoryButton","onClick: sdfsfsfsfsfsdf");

                // The history screen gets the hunt under the usual key so it can load that hunt's
                // submissions.
                Intent mIntent = new Intent(mContext, HuntHistoryActivity.class);
                mIntent.putExtra("itemDetailParcelable", hunt);
                startActivity(mIntent);
            });
        }
    }

    /**
     * Resets the map and attaches a live listener, so each database change refills it and rebuilds
     * the buttons. onResume calls it and onPause removes the listener again.
     */
    private void getCompletedItems() {
        // The map starts empty on each call. With no hunt or no uid it stays empty and no listener
        // is attached, so nothing here calls createButtons.
        submissionMap = new TreeMap<>();
        if(hunt != null) {
            if(!TextUtils.isEmpty(uid)) {
                progressRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(this.locationId)
                        .child("hunts").child(hunt.getKey()).child(uid);
                // addValueEventListener returns the listener it was given, which is kept so
                // onPause can remove it.
                progressListener = progressRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // Only children whose key starts with a hyphen are read, and ones
                                // that convert to null are skipped. put replaces any value already
                                // held for a key.
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    String key = child.getKey();
                                    if (key != null) {
                                        if (key.startsWith("-")) {
                                            HuntSubmission huntSubmission = child.getValue(HuntSubmission.class);

                                            if (huntSubmission != null) {
                                                submissionMap.put(key, huntSubmission);
                                            }
                                        }
                                    }
                                }

                                // The buttons are rebuilt after every change, so start, continue
                                // and restart match the current progress.
                                createButtons();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
            }
        }
    }

    private void getHuntHistory() {
        // Once history has been found, later calls skip the query; without a uid nothing is read.
        if(!hasHistory) {
            if(!TextUtils.isEmpty(uid)) {
                FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(this.locationId)
                        .child("hunt-submissions").child(hunt.getKey()).child(uid)
                        .get().addOnSuccessListener(dataSnapshot -> {

                    // A missing or empty node leaves hasHistory false, so no history button is
                    // added.
                    if (dataSnapshot.exists()) {
                        hasHistory = true;
                        createButtons();
                    }
                });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the intent's key so onCreate can read it back.
        outState.putParcelable("itemDetailParcelable", hunt);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The scorecard receives the same extras that openHunt gives StepList.
        if (id == R.id.scorecard_button) {
            Intent mIntent = new Intent(HuntDetailActivity.this, ScorecardActivity.class);
            mIntent.putStringArrayListExtra("submissionKeys", new ArrayList<>(this.submissionMap.keySet()));
            mIntent.putParcelableArrayListExtra("submissionValues", new ArrayList<>(this.submissionMap.values()));
            mIntent.putExtra("huntCurrentKey",huntCurrentKey);
            mIntent.putExtra("itemDetailParcelable", hunt);

            startActivity(mIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With no hunt yet the menu stays empty. The scorecard item only appears for golf hunts
        // that have progress.
        if(hunt == null) {
            return true;
        }
        if("golf".equals(hunt.getType())) {
            if(!submissionMap.isEmpty()) {
                getMenuInflater().inflate(R.menu.menu_scorecard, menu);
            }
        }
        return true;
    }
}
