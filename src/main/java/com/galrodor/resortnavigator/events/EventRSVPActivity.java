package com.galrodor.resortnavigator.events;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

/**
 * RSVP form of a legacy event (EventDetailActivity's RSVP button, which replaces its favourite
 * button). The answer is kept per user under user-written/<location>/rsvp/<events-type>/<startDate>
 * and is prefilled when the user answers again; answering Yes favourites the event the same way the
 * favourite button does (agenda item and reminder), answering No removes it.
 */
public class EventRSVPActivity extends AppCompatActivity {

    private static final int TAG_NAME = 1;
    private static final int TAG_ATTENDING = 2;
    private static final int TAG_GUESTS = 3;
    private static final int TAG_COMMENTS = 4;
    // Kept clear of the data fields, as in NotificationFormActivity.
    private static final int TAG_SUBMIT = 20;

    private Event event;
    private String locationName;
    /**
     * "events-local" for local events and "events-resort" for every other type, as the favourite
     * paths of EventDetailActivity use.
     */
    private String locType;
    private String uid;
    private DatabaseReference rsvpRef;
    private FormBuilder mFormBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        event = getIntent().getParcelableExtra("event");
        Location inCampgroundLocation = getIntent().getParcelableExtra("campgroundLocation");
        // The resort location's title is preferred, then the event's own location text, as on the
        // detail screen.
        if (inCampgroundLocation != null && !TextUtils.isEmpty(inCampgroundLocation.getTitle())) {
            locationName = inCampgroundLocation.getTitle();
        } else {
            locationName = event.getLocation() != null ? event.getLocation() : "";
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.rsvp) + ": " + event.getTitle());
        }

        locType = event.getType() != null && event.getType().equals("local") ? "events-local" : "events-resort";
        uid = FirebaseAuth.getInstance().getUid();
        // One answer per user and event, so answering again overwrites the earlier one.
        rsvpRef = FirebaseUtils.getUserWrittenRef(this)
                .child("rsvp")
                .child(locType)
                .child(event.getStartDate().toString())
                .child(uid);

        rsvpRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                buildForm(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                StyleUtils.debugText("databaseError", error.getMessage());
            }
        });
    }

    /**
     * Builds the form, prefilled from the user's earlier answer when there is one; the name
     * otherwise starts as the account's display name.
     */
    private void buildForm(DataSnapshot previousAnswer) {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mFormBuilder = new FormBuilder(this, recyclerView, element -> submitForm());

        String name = previousAnswer.child("name").getValue(String.class);
        if (name == null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            name = user != null ? user.getDisplayName() : null;
        }

        FormElementTextSingleLine nameForm = FormElementTextSingleLine.createInstance()
                .setTag(TAG_NAME)
                .setTitle(getString(R.string.name))
                .setHint(getString(R.string.rsvp_name_hint))
                .setValue(name)
                .setRequired(true);

        FormElementPickerSingle attendingForm = FormElementPickerSingle.createInstance()
                .setTag(TAG_ATTENDING)
                .setTitle(getString(R.string.rsvp_attending))
                .setHint(getString(R.string.rsvp_attending_hint))
                .setPickerTitle(getString(R.string.rsvp_attending))
                .setOptions(Arrays.asList(getString(R.string.rsvp_yes), getString(R.string.rsvp_no)))
                .setValue(previousAnswer.child("attending").getValue(String.class))
                .setRequired(true);

        FormElementTextNumber guestsForm = FormElementTextNumber.createInstance()
                .setTag(TAG_GUESTS)
                .setTitle(getString(R.string.rsvp_guests))
                .setHint(getString(R.string.rsvp_guests_hint))
                .setValue(previousAnswer.child("guests").getValue(String.class))
                .setRequired(true);

        // The event's RSVP comments text, when set, is the prompt of the comments field.
        FormElementTextMultiLine commentsForm = FormElementTextMultiLine.createInstance()
                .setTag(TAG_COMMENTS)
                .setTitle(getString(R.string.additional_comments))
                .setHint(!TextUtils.isEmpty(event.getRsvpComments()) ? event.getRsvpComments() : getString(R.string.rsvp_comments_hint))
                .setValue(previousAnswer.child("comments").getValue(String.class));

        FormElementSubmit submit = FormElementSubmit.createInstance()
                .setTag(TAG_SUBMIT)
                .setTitle(getString(R.string.form_notification_submit));

        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(nameForm);
        formItems.add(attendingForm);
        formItems.add(guestsForm);
        formItems.add(commentsForm);
        formItems.add(submit);
        mFormBuilder.addFormElements(formItems);
    }

    /**
     * Saves the answer, then sets the event's favourite state from it through
     * FirebaseUtils.updateFavorites, which also writes the agenda item and the reminder.
     */
    private void submitForm() {
        if (!mFormBuilder.isValidForm()) {
            Toast.makeText(this, getString(R.string.form_notification_required_toast), Toast.LENGTH_LONG).show();
            return;
        }
        String attending = mFormBuilder.getFormElement(TAG_ATTENDING).getValue();

        Map<String, Object> answer = new HashMap<>();
        answer.put("name", mFormBuilder.getFormElement(TAG_NAME).getValue());
        answer.put("attending", attending);
        answer.put("guests", mFormBuilder.getFormElement(TAG_GUESTS).getValue());
        answer.put("comments", mFormBuilder.getFormElement(TAG_COMMENTS).getValue());
        answer.put("eventTitle", event.getTitle());
        answer.put("eventStartDate", event.getStartDate());
        answer.put("createDate", System.currentTimeMillis());
        rsvpRef.setValue(answer);

        // Same favourite record as EventDetailActivity's favourite button.
        DatabaseReference favoriteRef = FirebaseUtils.getUserWrittenRef(this)
                .child("favorites")
                .child(locType)
                .child(event.getStartDate().toString())
                .child(uid);
        event.setFavorite(getString(R.string.rsvp_yes).equals(attending));
        FirebaseUtils.updateFavorites(favoriteRef, event, this, "@" + locationName, String.valueOf(event.getStartDate()));

        Toast.makeText(this, R.string.rsvp_thank_you, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
