/*
 * Builds a form for a new calendar event and, on submit, writes the event to the database.
 * onCreate reads the target calendar from the intent and then calls buildForm, which creates
 * mFormBuilder and lays out the fields. submitForm checks the required fields and parses the date
 * and the two times with the same patterns the pickers format with. It turns them into instants in
 * the campground's time zone, pushes an AMCEvent to the calendar's events node, and closes the
 * screen.
 */
package com.galrodor.resortnavigator.amcevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerTime;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Lets a user add their own event to a calendar whose config allows it (the FAB of
 * AMCEventsListingActivity, extra dbContext). The event is written with the AMCEvent fields under
 * amc-events/calendars/<dbContext>/events of the current location, where the listing picks it up.
 */
public class NewEventFormActivity extends AppCompatActivity {

    /**
     * submitForm reads each field back with getFormElement(tag), so every tag here must be
     * distinct and match the element it was set on.
     */
    private static final int TAG_TITLE = 1;
    private static final int TAG_DESCRIPTION = 2;
    private static final int TAG_LOCATION = 3;
    private static final int TAG_DATE = 4;
    private static final int TAG_START_TIME = 5;
    private static final int TAG_END_TIME = 6;
    // Kept clear of the data fields, as in NotificationFormActivity.
    private static final int TAG_SUBMIT = 20;

    /**
     * The calendar to add to; the listing's own default when no extra is sent.
     */
    private String dbContext = "rec-schedule";
    /**
     * Assigned only in buildForm, so onCreate must run buildForm before any submit can reach
     * submitForm.
     */
    private FormBuilder mFormBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.new_event_screen_title);
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        if (getIntent().hasExtra("dbContext")) {
            dbContext = getIntent().getStringExtra("dbContext");
        }
        buildForm();
    }

    private void buildForm() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // This builder callback is the only caller of submitForm in this class.
        mFormBuilder = new FormBuilder(this, recyclerView, element -> submitForm());

        FormElementTextSingleLine titleForm = FormElementTextSingleLine.createInstance()
                .setTag(TAG_TITLE)
                .setTitle(getString(R.string.form_notification_title))
                .setHint(getString(R.string.form_notification_title_hint))
                .setRequired(true);

        FormElementTextMultiLine descriptionForm = FormElementTextMultiLine.createInstance()
                .setTag(TAG_DESCRIPTION)
                .setTitle(getString(R.string.form_notification_description))
                .setHint(getString(R.string.form_notification_description_hint));

        // Free text, which the listing and the detail screen show when no resort location is set.
        FormElementTextSingleLine locationForm = FormElementTextSingleLine.createInstance()
                .setTag(TAG_LOCATION)
                .setTitle(getString(R.string.event_location))
                .setHint(getString(R.string.new_event_location_hint));

        // The date and time patterns are used again in submitForm to read the values back.
        FormElementPickerDate dateForm = FormElementPickerDate.createInstance()
                .setTag(TAG_DATE)
                .setTitle(getString(R.string.new_event_date))
                .setHint(getString(R.string.new_event_date_hint))
                .setDateFormat(getString(R.string.form_date_format))
                .setRequired(true);

        FormElementPickerTime startTimeForm = FormElementPickerTime.createInstance()
                .setTag(TAG_START_TIME)
                .setTitle(getString(R.string.new_event_start_time))
                .setHint(getString(R.string.new_event_time_hint))
                .setTimeFormat(getString(R.string.new_event_time_format))
                .setRequired(true);

        FormElementPickerTime endTimeForm = FormElementPickerTime.createInstance()
                .setTag(TAG_END_TIME)
                .setTitle(getString(R.string.new_event_end_time))
                .setHint(getString(R.string.new_event_time_hint))
                .setTimeFormat(getString(R.string.new_event_time_format))
                .setRequired(true);

        FormElementSubmit submit = FormElementSubmit.createInstance()
                .setTag(TAG_SUBMIT)
                .setTitle(getString(R.string.form_notification_submit));

        // The list order is the on-screen order, so the submit element goes last.
        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(titleForm);
        formItems.add(descriptionForm);
        formItems.add(locationForm);
        formItems.add(dateForm);
        formItems.add(startTimeForm);
        formItems.add(endTimeForm);
        formItems.add(submit);
        mFormBuilder.addFormElements(formItems);
    }

    /**
     * Reads the date and times in the campground's time zone and pushes the new event; an end time
     * at or before the start time means the event ends on the next day.
     */
    private void submitForm() {
        // Title, date, start time and end time are marked required, so a description or location
        // left blank still passes and is stored empty.
        if (!mFormBuilder.isValidForm()) {
            Toast.makeText(this, getString(R.string.form_notification_required_toast), Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // The zone id comes from the stored campgroundTimeZone preference and falls back to
        // America/Chicago when none is stored. Joda's forID throws on an id it does not recognise.
        DateTimeZone timeZone = DateTimeZone.forID(sharedPref.getString("campgroundTimeZone", "America/Chicago"));

        // These are the same format strings the pickers were given, so each picker value parses
        // back into the date or time the user chose.
        LocalDate date = DateTimeFormat.forPattern(getString(R.string.form_date_format))
                .parseLocalDate(mFormBuilder.getFormElement(TAG_DATE).getValue());
        LocalTime startTime = DateTimeFormat.forPattern(getString(R.string.new_event_time_format))
                .parseLocalTime(mFormBuilder.getFormElement(TAG_START_TIME).getValue());
        LocalTime endTime = DateTimeFormat.forPattern(getString(R.string.new_event_time_format))
                .parseLocalTime(mFormBuilder.getFormElement(TAG_END_TIME).getValue());

        // Example: date 10 Jul, start 20:00, end 01:00 gives an end before the start, so the end
        // moves to 01:00 on 11 Jul and the duration is 5 hours. Equal start and end times give a
        // 24-hour event.
        long startDate = date.toLocalDateTime(startTime).toDateTime(timeZone).getMillis();
        long endDate = date.toLocalDateTime(endTime).toDateTime(timeZone).getMillis();
        if (endDate <= startDate) {
            endDate = date.plusDays(1).toLocalDateTime(endTime).toDateTime(timeZone).getMillis();
        }

        // push() creates a new unique child key on the client before anything is written, and the
        // next lines reuse that key as the event's id.
        DatabaseReference eventRef = FirebaseUtils.getDatabaseLocationRef(this)
                .child("amc-events")
                .child("calendars")
                .child(dbContext)
                .child("events")
                .push();

        AMCEvent event = new AMCEvent();
        event.setId(eventRef.getKey());
        event.setTitle(mFormBuilder.getFormElement(TAG_TITLE).getValue());
        event.setDescription(mFormBuilder.getFormElement(TAG_DESCRIPTION).getValue());
        event.setLocation(mFormBuilder.getFormElement(TAG_LOCATION).getValue());
        event.setStartDate(startDate);
        // The listing and reminders take the end as start plus duration; endDate is what the
        // listing and the boot receiver filter on.
        event.setEndDateDuration(endDate - startDate);
        event.setEndDate(endDate);
        event.setCreateDate(System.currentTimeMillis());
        // Null when no user is signed in, and the event is then stored without a creator.
        event.setCreatedBy(FirebaseAuth.getInstance().getUid());
        // The write is not awaited: the toast and finish run straight away, whatever the write's
        // outcome.
        eventRef.setValue(event);

        Toast.makeText(this, R.string.new_event_created, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like back and leaves the form without saving.
        onBackPressed();
        return true;
    }
}
