/*
 * Shows one step of a hunt and lets the user complete it in the way the step's type asks: a typed
 * answer, a multiple-choice pick, a QR scan, a photo, or golf scores for each player. The
 * overridden hooks getModel, setHeader, setDescription and createButtons load the step, the hunt
 * and any earlier submission from the intent, then build the page. Each createX method adds a
 * button only when the step matches its type or field. Each completion path stores its result
 * under user-written/location/hunts/hunt/uid/step and then calls completeStepSuccessfully. Scan
 * and photo results come back through onActivityResult with request codes 5011 and 5012.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.TakePictureActivity;
import com.galrodor.resortnavigator.model.Action;
import com.galrodor.resortnavigator.model.Choice;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.LocationSimple;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Step detail page and UI to complete the step for a hunt.
 */
public class StepDetailActivity extends ItemDetailActivity {

    /**
     * The step being shown, taken from the hunt's step list at stepIndex in getModel.
     */
    Step step;
    Hunt hunt;
    /**
     * Read and required in onCreate, but not used anywhere else in this class.
     */
    String huntCurrentKey;
    /**
     * Firebase user id, used as the per-user key in every submission path.
     */
    String uid;
    /**
     * The user's earlier submission for this step, if the caller passed one. It pre-fills inputs,
     * and the golf dialog reuses and updates it.
     */
    HuntSubmission huntSubmission;
    /**
     * Resolved in getModel and used as the first key under user-written for database and storage
     * paths.
     */
    String locationId;
    int stepIndex;
    /**
     * True for users whose stored preferences allow scanning or admin rights. It makes the page
     * show the step's QR code so they can display it to others.
     */
    boolean userCanScore = false;
    /**
     * When true, createButtons adds nothing, so the step is view-only.
     */
    boolean isHistory;

    @Override protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_clue;
        uid = FirebaseAuth.getInstance().getUid();
        // Both flags come from the private "resort_navigator" preferences, and either one grants
        // scoring. Missing keys default to false.
        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        userCanScore = prefs.getBoolean("canScan", false)
                || prefs.getBoolean("isAdmin", false);

        // The extras are read before super.onCreate too, as the base class builds the page (and
        // createButtons reads isHistory) from that call.
        if (!getIntent().hasExtra("huntCurrentKey"))
            throw new NullPointerException("huntCurrentKey not supplied.");
        else {
            isHistory = getIntent().getExtras().getBoolean("isHistory", false);
            Log.i(StepDetailActivity.class.getName(), "onCreate: isHistory: " + isHistory);
            huntCurrentKey = getIntent().getExtras().getString("huntCurrentKey");
        }
        // Called last, so uid, userCanScore, isHistory and huntCurrentKey are set before the base
        // class builds anything.
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the hunt, step index and prior submission from the extras, then picks the step by
     * index. It returns whether a step was found.
     */
    @Override protected Boolean getModel() {
        locationId = ResortNavigatorUtils.getLocationID(mContext);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hunt = extras.getParcelable("itemDetailParcelable");
            stepIndex = extras.getInt("stepIndex");
            huntSubmission = extras.getParcelable("huntSubmission");
            step = hunt.getSteps().get(stepIndex);
        }

        // A golf step with neither an image nor a clue has nothing to show, so the score dialog
        // opens at once instead of waiting for the Record Scores button.
        if ("golf".equals(step.getType()) &&
                TextUtils.isEmpty(step.getDrawable()) &&
                TextUtils.isEmpty(step.getClue())) {
            openScoreModal();
        }

        return step != null;
    }

    @Override protected void setHeader() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(step.getTitle());

        SimpleDraweeView imageMain = (SimpleDraweeView) findViewById(R.id.ic_search);
        ViewGroup.LayoutParams layoutParams = imageMain.getLayoutParams();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Sets the height to the screen width, so the header image is square across the full
        // width.
        layoutParams.height = displaymetrics.widthPixels;
        imageMain.setLayoutParams(layoutParams);

        String drawable = step.getDrawable();
        // Steps without their own image fall back to the hunt's image.
        if (drawable == null || drawable.equals(""))
            drawable = hunt.getDrawable();

        ResortNavigatorUtils.setLocalOrRemoteDrawable(imageMain, mContext, "", drawable);
    }

    @Override protected void setDescription() {
        su.htmlToTextView(findViewById(R.id.description), step.getClue());

        // Only users allowed to score see the QR code image. It is added under the description and
        // centred horizontally inside the content layout.
        if (userCanScore && step.getType().equals("qrscan")) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            SimpleDraweeView view = new SimpleDraweeView(this);
            params.addRule(RelativeLayout.BELOW, findViewById(R.id.description).getId());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            view.setScaleType(ImageView.ScaleType.CENTER);
            ResortNavigatorUtils.getQRCode(step.getQrval(), view, mContext);
            ((RelativeLayout)findViewById(R.id.content)).addView(view, params);
        }
    }

    /**
     * History entries return early, leaving the button bar empty so a past step can't be submitted
     * again.
     */
    @Override protected void createButtons() {
        if (isHistory)
            return;

        LinearLayout layout = findViewById(R.id.button_bar);
        createPhotoButton(layout);
        createScanButton(layout);
        createMultipleChoiceButtons(layout);
        createAnswerButton(layout);
        createHintButton(layout);
        createRecordScoreButton(layout);
        createMapButton(step, layout);
    }

    /**
     * Builds a dialog with one numeric field per player name in the submission. Confirming stores
     * all the scores, marks the submission completed and closes the step.
     */
    public void openScoreModal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout scoreDialogLayout = new LinearLayout(this);
        scoreDialogLayout.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        scoreDialogLayout.setPadding(margin, margin, margin, margin);

        LinearLayout layoutHorizontalWeight = new LinearLayout(this);
        layoutHorizontalWeight.setOrientation(LinearLayout.HORIZONTAL);
        layoutHorizontalWeight.setGravity(Gravity.CENTER_VERTICAL);

        TextView stepName = new TextView(this);
        stepName.setText(step.getTitle());
        stepName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        stepName.setTextColor(Color.WHITE);
        stepName.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParamsWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutHorizontalWeight.addView(stepName, layoutParamsWeight);

        // The title row is added to the dialog only when the step has a positive par, so steps
        // without a par show no title row.
        if (step.getPar() > 0) {
            TextView parScore = new TextView(this);
            parScore.setText("Par: " + step.getPar());
            parScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            parScore.setTextColor(Color.WHITE);
            parScore.setTypeface(null, Typeface.BOLD);
            int numberWidth = getResources().getDimensionPixelSize(R.dimen.input_small_number_width);
            layoutParamsWeight = new LinearLayout.LayoutParams(numberWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutHorizontalWeight.addView(parScore, layoutParamsWeight);

            scoreDialogLayout.addView(layoutHorizontalWeight);
        }

        View divider = new View(this);
        divider.setBackgroundColor(Color.GRAY);
        int divHeight = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams divparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, divHeight);
        divparam.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        scoreDialogLayout.addView(divider, divparam);

        // Fields are added in the same order as huntSubmission.getNames(), so index i in this list
        // matches name i in the confirm handler.
        List<EditText> scoreTextFieldList = new ArrayList<>();
        for (String name : huntSubmission.getNames()) {
            layoutHorizontalWeight = new LinearLayout(this);
            layoutHorizontalWeight.setOrientation(LinearLayout.HORIZONTAL);
            layoutHorizontalWeight.setGravity(Gravity.CENTER_VERTICAL);
            TextView player = new TextView(this);
            player.setText(name);
            player.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            player.setTextColor(Color.WHITE);
            layoutParamsWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutHorizontalWeight.addView(player, layoutParamsWeight);

            EditText scoretext = new EditText(this);
            scoretext.setInputType(InputType.TYPE_CLASS_NUMBER);
            scoretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            scoretext.setTextColor(Color.WHITE);
            scoretext.setHint("Enter Score");
            // Pre-fills the field with any score already stored for this player, so reopening the
            // dialog shows earlier entries.
            if (huntSubmission.getScores().containsKey(name))
                scoretext.setText(Integer.toString(huntSubmission.getScores().get(name)));
            // Together with the number-only input type, this limits each score to at most two
            // digits (0–99), so parseInt gets digits only.
            scoretext.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });
            int numberWidth = getResources().getDimensionPixelSize(R.dimen.input_small_number_width);
            layoutParamsWeight = new LinearLayout.LayoutParams(numberWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutHorizontalWeight.addView(scoretext, layoutParamsWeight);
            scoreTextFieldList.add(scoretext);
            scoreDialogLayout.addView(layoutHorizontalWeight);
        }

        builder.setView(scoreDialogLayout);

        builder.setPositiveButton("Add Scores", (DialogInterface dialog, int which) -> {
            HashMap<String, Integer> scores = new HashMap<>();
            // Builds a fresh map, so a player whose field is left empty has no score in the saved
            // submission.
            for (int i = 0; i < huntSubmission.getNames().size(); i++) {
                EditText score = scoreTextFieldList.get(i);
                String num = score.getText().toString();
                if (num.isEmpty())
                    scores.remove(huntSubmission.getNames().get(i));
                else
                    scores.put(huntSubmission.getNames().get(i), Integer.parseInt(num));
            }
            // The updated submission overwrites the step's stored node through addSubmission.
            // Scores count as completing the step even if every field is blank.
            huntSubmission.setScores(scores);
            huntSubmission.setCompleted(true);
            addSubmission(huntSubmission);
            completeStepSuccessfully(step.getTitle() + " scores submitted.");
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(su.getColorBackground()));
        alert.show();
    }

    protected void createRecordScoreButton(LinearLayout layout) {
        // Only golf steps get this button, and it reopens the same dialog each time.
        if (step.getType().equals("golf")) {
            su.createButton("Record Scores", getString(R.string.edit_note_svg), layout, this)
                    .setOnClickListener(view -> openScoreModal());
        }
    }

    /**
     * Runs only for steps with choices. Only the multiple_choice_single type gets a spinner, in a
     * container whose generated id lets the click handler find it again.
     */
    protected void createMultipleChoiceButtons(LinearLayout layout) {
        Log.d("StepDetailActivity", step.toString());
        if (step.getChoices() != null) {
            layout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout container = new FrameLayout(this);
            container.setId(View.generateViewId());
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 16 dp to pixels with rounding. For example, at density 2.0 this gives 16 ×
            // 2 + 0.5 = 32.5, which truncates to 32.
            int dpAsPixels = (int) (16 * scale + 0.5f);
            container.setPadding(dpAsPixels, 0, 0, dpAsPixels);
            if (step.getType().equals("multiple_choice_single")) {
                List<String> spinnerArray =  new ArrayList<>();
                for (int i = 0; i < step.getChoices().size(); i++)
                    spinnerArray.add(step.getChoices().get(i).getText());
                Spinner spinner = new Spinner(this);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                spinner.setAdapter(adapter);

                if (huntSubmission != null) {
                    String answer = huntSubmission.getAnswerChoices();
                    if (answer != null) {
                        // A stored answer is pre-selected only when it is a single value without a
                        // comma. The first choice whose value equals it is selected.
                        if (!answer.contains(",")) {
                            for (int i = 0; i < step.getChoices().size(); i++) {
                                if (step.getChoices().get(i).getValue().equals(answer)) {
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }

                container.addView(spinner);
            }
            layout.addView(container);
            su.createButton(getString(R.string.answer_clue), getString(R.string.comments_alt_svg), layout, this)
                    .setOnClickListener(view -> {
                        String answerValue = "";
                        String answerText = "";

                        if (step.getType().equals("multiple_choice_single")) {
                            try {
                                // Reads the spinner's selected text, then maps it back to its
                                // value through the first choice whose text matches.
                                answerText = ((Spinner) ((FrameLayout) layout.findViewById(container.getId())).getChildAt(0)).getSelectedItem().toString();
                                for (Choice choice : step.getChoices()) {
                                    if (choice.getText().equals(answerText)) {
                                        answerValue = choice.getValue() + "";
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d("StepDetailActivity", "answer=" + answerValue);

                        HuntSubmission submission = new HuntSubmission();
                        // The submission counts as completed only if some choice text was read, so
                        // other types leave it incomplete.
                        submission.setCompleted(!answerText.isEmpty());
                        submission.setAnswer(answerText);
                        submission.setAnswerChoices(answerValue);
                        // Scoring runs only when the step defines a real correct answer. A
                        // single-choice pick scores 1 if its value appears in the answers.
                        if (step.getType().equals("multiple_choice_single") && !noCorrectAnswer()) {
                            submission.setScored(step.getAnswers().contains(answerValue) ? 1 : 0);
                        } else if (!noCorrectAnswer()) {
                            // Each comma-separated value adds one if it is among the answers and
                            // subtracts one otherwise. Full credit needs the net to equal the
                            // answer count. For example, with answers [a,b], "a,b" nets 2 and
                            // scores 1, while "a,c" nets 0 and scores 0.
                            int right = 0;
                            for (String ans : answerValue.split(",")) {
                                if (step.getAnswers().contains(ans))
                                    right++;
                                else
                                    right--;
                            }
                            submission.setScored(right == step.getAnswers().size() ? 1 : 0);
                        }

                        addSubmission(submission);
                        completeStepSuccessfully("Answer submitted.");
                    });
        }
    }

    /**
     * A null list, an empty list or a list holding only an empty string all mean the step has no
     * answer to check against.
     */
    protected boolean noCorrectAnswer() {
        return step.getAnswers() == null ||
                step.getAnswers().size() == 0 ||
                (step.getAnswers().size() == 1 && step.getAnswers().get(0).equals(""));
    }

    protected void createPhotoButton(LinearLayout layout) {
        if (step.getType().equals("photo")) {
            // The label changes to photo options once the submission already holds a photo.
            String photo = getString(huntSubmission == null || huntSubmission.getDrawable() == null
                    ? R.string.take_photo : R.string.photo_options);
            su.createButton(photo, getString(R.string.camera_svg), layout, this)
                    .setOnClickListener(view -> {
                        Intent intent = new Intent(mContext, TakePictureActivity.class);
                        intent.putExtra("shareText",
                                step.getShareComment() + " " + step.getHashTag());
                        intent.putExtra("title", step.getTitle());
                        // TakePictureActivity receives the database path for this step's drawable,
                        // the storage folder for the hunt, and a file name built from uid, current
                        // time and step key. This keeps each shot's name distinct.
                        intent.putExtra("firebaseDbPath", String.format("user-written/%s/hunts/%s/%s/%s/drawable",
                                locationId, hunt.getKey(), FirebaseAuth.getInstance().getUid(), step.getKey()));
                        intent.putExtra("firebaseStoragePath",
                                String.format("user-written/%s/hunts/%s/", locationId, hunt.getKey()));
                        intent.putExtra("phonePath", "scavengerhunts");
                        if (huntSubmission != null)
                            intent.putExtra("drawable", huntSubmission.getDrawable());
                        intent.putExtra("fileName", FirebaseAuth.getInstance().getUid() + "-" +
                                System.currentTimeMillis() + "-" + step.getKey() + ".jpg");
                        // The result comes back in onActivityResult as request 5011 for a scan or
                        // 5012 for a photo.
                        startActivityForResult(intent, 5012);
                    });
        }
    }

    protected void createScanButton(LinearLayout layout) {
        if (step.getType().equals("qrscan")) {
            su.createButton(getString(R.string.scan_code), getString(R.string.barcode_read_svg), layout, this)
                    .setOnClickListener(view -> {
                        Intent intent = new Intent(mContext, QRCodeScannerActivity.class);
                        intent.putExtra("qrSnackbarText", getString(R.string.scavenger_scan, step.getTitle()));
                        startActivityForResult(intent, 5011);
                    });
        }
    }

    protected void createAnswerButton(LinearLayout layout) {
        if (step.getType().equals("answer")) {
            // The answer field is visible only for answer steps and is pre-filled from any earlier
            // submission. Focusing it collapses the app bar so the field stays in view.
            EditText answer = findViewById(R.id.answer);
            answer.setVisibility(View.VISIBLE);
            if (huntSubmission != null)
                answer.setText(huntSubmission.getAnswer());
            AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
            answer.setOnFocusChangeListener((View v, boolean hasFocus) -> appBarLayout.setExpanded(!hasFocus));

            su.createButton(getString(R.string.answer_clue), getString(R.string.comments_alt_svg), layout, this)
                    .setOnClickListener(view -> {

                        String answerText = answer.getText().toString();
                        HuntSubmission sub = new HuntSubmission();
                        // Any typed answer, even an empty one, completes the step; scoring is
                        // separate.
                        sub.setCompleted(true);
                        sub.setAnswer(answerText);

                        // The single stored answer is compared ignoring case and all whitespace,
                        // so "Old Mill" matches "oldmill".
                        if (step.getAnswer() != null &&
                                answerText.toLowerCase().replaceAll("\\s", "").equals(step.getAnswer().toLowerCase().replaceAll("\\s", "")))
                            sub.setScored(1);

                        // Each entry in the answers list is compared ignoring case only.
                        // Whitespace must match, so "oldmill" does not match "Old Mill" here.
                        if (step.getAnswers() != null) {
                            for (String ok: step.getAnswers()) {
                                if (ok.toLowerCase().equals(answerText.toLowerCase())) {
                                    sub.setScored(1);
                                    break;
                                }
                            }
                        }

                        addSubmission(sub);
                        completeStepSuccessfully("Answer submitted.");
                    });
        }
    }

    /**
     * setValue replaces everything at user-written/location/hunts/hunt/uid/step with this
     * submission, including any drawable stored there by the photo flow.
     */
    private void addSubmission(HuntSubmission submission) {
        FirebaseUtils.getDatabaseRef(mContext).child("user-written")
                .child(locationId).child("hunts").child(hunt.getKey())
                .child(uid).child(step.getKey()).setValue(submission);
    }

    protected void createHintButton(LinearLayout layout) {
        // The hint button appears only for a non-empty hint and shows the hint as a long toast.
        if (step.getHint() != null && !step.getHint().equals("")) {
                su.createButton(getString(R.string.step_hint), getString(R.string.lightbulb_on_svg), layout, this)
                        .setOnClickListener(view -> Toast.makeText(mContext,
                                step.getHint(), Toast.LENGTH_LONG).show());
        }
    }

    private void createMapButton(final Step step, LinearLayout layout) {
        if (step == null) {
            return;
        }
        // A gps step needs a location with an address, a city, or both coordinates. Otherwise no
        // map button is added.
        if ("gps".equals(step.getLocationType())) {
            final LocationSimple location = step.getLocation();
            if (location == null) {
                return;
            }
            if (TextUtils.isEmpty(location.getAddress()) && TextUtils.isEmpty(location.getCity()) &&
                    (TextUtils.isEmpty(location.getLatitude()) || TextUtils.isEmpty(location.getLongitude())))
                return;

            su.createButton(getString(R.string.map), getString(R.string.map_svg), layout, this)
                .setOnClickListener(view -> {
                    FirebaseUtils.logViewItemEvent("map_click", location.getTitle(), mContext);
                    String geo = null;
                    try {
                        StringBuilder builder = new StringBuilder();
                        // Coordinates take priority over the address whenever both are non-empty.
                        if (!TextUtils.isEmpty(location.getLatitude()) && !TextUtils.isEmpty(location.getLongitude())) {
                            builder.append(location.getLatitude());
                            builder.append(", ");
                            builder.append(location.getLongitude());
                        } else {
                            if (!TextUtils.isEmpty(location.getAddress())) {
                                builder.append(location.getAddress());
                                builder.append(" ");
                            }
                            if (!TextUtils.isEmpty(location.getCity())) {
                                builder.append(location.getCity());
                                builder.append(", ");
                            }
                            if (location.getState() != null) {
                                builder.append(location.getState());
                                builder.append(" ");
                            }
                            if (location.getZip() != null) {
                                builder.append(location.getZip());
                            }
                        }
                        // The query is URL-encoded. For example, latitude "39.6" and longitude
                        // "-106.3" give "39.6, -106.3", which is sent as "39.6%2C+-106.3".
                        geo = String.format(Locale.ENGLISH,
                                "https://www.google.com/maps/search/?api=1&query=%s",
                                URLEncoder.encode(builder.toString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                    mContext.startActivity(intent);
                });
        } else if ("map".equals(step.getLocationType())) {
            // A map step opens whatever action its map button defines, through the shared
            // action-intent helper.
            su.createButton(getString(R.string.map), getString(R.string.map_svg), layout, this)
                .setOnClickListener(view -> {
                    FirebaseUtils.logViewItemEvent("map_click", step.getTitle(), mContext);
                    Action action = step.getMapButton();
                    Intent intent = ResortNavigatorUtils.getActionIntent(action.getAction(),
                            action.getActionKey(), mContext, 0L, action.getActionParams());
                    mContext.startActivity(intent);
                });
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Canceled results are ignored for both requests. A scan with any other result code is
        // checked; a photo counts only on RESULT_OK.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 5011) {
                // The scanned text and the step's QR value are compared with all whitespace
                // removed. A match scores 1; a mismatch plays the fail tone and lets the user scan
                // again.
                if (intent.getStringExtra("qrJsonResult") != null &&
                        intent.getStringExtra("qrJsonResult").replaceAll("\\s","")
                        .equals(step.getQrval().replaceAll("\\s",""))) {
                    QRCodeScannerActivity.scanSuccessfulTone(mContext);
                    HuntSubmission sub = new HuntSubmission();
                    sub.setCompleted(true);
                    sub.setScored(1);
                    addSubmission(sub);
                    completeStepSuccessfully("You scanned the correct QR Code!");
                } else {
                    QRCodeScannerActivity.scanFailedTone(mContext);
                    Toast.makeText(mContext, "Try another QR Code!", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 5012) {
                if (resultCode == RESULT_OK) {
                    // Only the completed flag is written here. The rest of the node, such as the
                    // photo's drawable, is left as TakePictureActivity stored it.
                    FirebaseUtils.getDatabaseRef(this).child("user-written")
                            .child(locationId).child("hunts").child(hunt.getKey())
                            .child(uid).child(step.getKey()).child("completed").setValue(true);
                    completeStepSuccessfully("Photo uploaded.");
                }
            }
        }
    }

    /**
     * Shows the message and returns the completed step to the caller.
     */
    private void completeStepSuccessfully(String msg) {
        // Extra text is added unless this is the last step. For example, with 3 steps, index 2 is
        // last and keeps the message as is.
        if (stepIndex < hunt.getSteps().size() - 1)
            msg += "Taking you to the next step!";
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.putExtra("completed", true);
        intent.putExtra("stepIndex", stepIndex);
        // The caller receives completed=true and the step index in a RESULT_OK intent, and this
        // page then closes.
        setResult(RESULT_OK, intent);
        finish();
    }
}
