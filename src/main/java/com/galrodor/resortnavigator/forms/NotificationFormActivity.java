/*
 * Lets a user compose a message and stores it under "messages" in the location-scoped database.
 * onCreate starts two one-time reads, for locations and for topics, which fill the picker option
 * lists and the title-to-key maps. Each read lowers the pending counter, and whichever finishes
 * last calls buildForm, so the pickers always get fully loaded options. On submit, the form is
 * validated, picked dates become epoch millis, and picked titles are mapped back to database keys.
 * A Message is then pushed and the screen is closed.
 */
package com.galrodor.resortnavigator.forms;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NotificationFormActivity extends AppCompatActivity {
    FirebaseAuth mAuth;
    // number of database lookups still pending before the form can be built
    private int totalAsyncs = 2;
    /**
     * Maps each location's displayed title to its database key, so submitForm can turn the picked
     * title back into the key saved as resortLocationId; if two locations share a title, the later
     * key overwrites the earlier one.
     */
    private Map<String, String> locationsMap = new HashMap<>();
    /**
     * Holds titles for both user groups and categories, plus the fixed "All" and "Current Guests"
     * entries, in one map; a group and a category with the same title share one entry, and the
     * last put wins.
     */
    private Map<String, String> topicsMap = new HashMap<>();
    /**
     * Option lists keep database order and are handed to the pickers in buildForm, so they must be
     * filled before it runs.
     */
    private List<String> locations = new ArrayList<>();
    private List<String> userGroups = new ArrayList<>();
    private List<String> types = new ArrayList<>();

    private String TAG = "NotificationFormActivity";
    /**
     * Stays null until both reads have completed; submitForm is only reached through the submit
     * element that buildForm creates.
     */
    private FormBuilder mFormBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // set activity name from menu item name
        if (getIntent().getExtras() != null && getIntent().hasExtra("menuName")) {
            getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
        }

        StyleUtils stU = new StyleUtils(this);
        stU.setToolbarAndBackground(toolbar);

        mAuth = FirebaseAuth.getInstance();
        // The same location-scoped reference serves both reads; submitForm fetches it again for
        // the write.
        DatabaseReference databaseLocationRef = FirebaseUtils.getDatabaseLocationRef(this);


        // A single-value listener fires once and then detaches, so each list is filled exactly
        // once.
        databaseLocationRef.child("locations").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot ds : dataSnapshot.getChildren()){
                    locations.add((String) ds.child("title").getValue());
                    locationsMap.put((String) ds.child("title").getValue(),ds.getKey());
                }
                // Firebase delivers these callbacks on the main thread, so the two decrements
                // cannot interleave, and buildForm runs once, after the second one.
                totalAsyncs -= 1;
                if(totalAsyncs == 0){
                    buildForm();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        databaseLocationRef.child("messages-config/topics").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The fixed groups are added before the database groups, so they appear first in
                // the group picker.
                userGroups.add("All");
                topicsMap.put("All","all");
                userGroups.add("Current Guests");
                topicsMap.put("Current Guests","currentGuest");


                for(DataSnapshot ds : dataSnapshot.getChildren()){
                    Log.d(TAG, ds.toString());
                    // Children without a "type" are skipped; "user-group" entries feed the group
                    // picker, "category" entries feed the type picker, and any other type value is
                    // ignored.
                    if(ds.hasChild("type")) {
                        if ("user-group".equals(ds.child("type").getValue())) {
                            userGroups.add((String) ds.child("title").getValue());
                            topicsMap.put((String) ds.child("title").getValue(), ds.getKey());
                        } else if ("category".equals(ds.child("type").getValue())) {
                            types.add((String) ds.child("title").getValue());
                            topicsMap.put((String) ds.child("title").getValue(), ds.getKey());
                        }
                    }
                }

                totalAsyncs -= 1;
                if(totalAsyncs == 0){
                    buildForm();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    private void buildForm(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Binds the form elements to the RecyclerView; tapping the submit element calls
        // submitForm.
        mFormBuilder = new FormBuilder(this, recyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit element) {
                submitForm();
            }
        });


        // Tags 1 to 7 are the keys that submitForm uses to read values back, so changing a tag
        // here means changing the matching getFormElement call.
        FormElementTextSingleLine titleForm = FormElementTextSingleLine.createInstance()
                .setTag(1)
                .setTitle(getString(R.string.form_notification_title))
                .setHint(getString(R.string.form_notification_title_hint))
                .setRequired(true);

        FormElementTextMultiLine descriptionForm = FormElementTextMultiLine.createInstance()
                .setTag(2)
                .setTitle(getString(R.string.form_notification_description))
                .setHint(getString(R.string.form_notification_description_hint))
                .setRequired(true);

        FormElementPickerSingle typeForm = FormElementPickerSingle.createInstance()
                .setTag(3)
                .setTitle(getString(R.string.form_notification_type))
                .setHint(getString(R.string.form_notification_type_hint))
                .setPickerTitle(getString(R.string.form_notification_type_hint))
                .setRequired(true)
                .setOptions(types);


        FormElementPickerSingle groupForm = FormElementPickerSingle.createInstance()
                .setTag(4)
                .setTitle(getString(R.string.form_notification_user_group))
                .setHint(getString(R.string.form_notification_user_group_hint))
                .setPickerTitle(getString(R.string.form_notification_user_group_hint))
                .setRequired(true)
                .setOptions(userGroups);

        // Location is not required, so it may be left empty; locationsMap.get then finds no
        // matching title and resortLocationId becomes null.
        FormElementPickerSingle locationForm = FormElementPickerSingle.createInstance()
                .setTag(5)
                .setTitle(getString(R.string.form_notification_location))
                .setHint(getString(R.string.form_notification_location_hint))
                .setPickerTitle(getString(R.string.form_notification_location_hint))
                .setOptions(locations);


        // Both dates are optional, and they use the same form_date_format pattern that submitForm
        // later parses with.
        FormElementPickerDate startTimeForm = FormElementPickerDate.createInstance()
                .setTag(6)
                .setTitle(getString(R.string.form_notification_start_date))
                .setHint(getString(R.string.form_notification_start_date_hint))
                .setDateFormat(getString(R.string.form_date_format));

        FormElementPickerDate endTimeForm = FormElementPickerDate.createInstance()
                .setTag(7)
                .setTitle(getString(R.string.form_notification_end_date))
                .setHint(getString(R.string.form_notification_end_date_hint))
                .setDateFormat(getString(R.string.form_date_format));

        // Tag 20 keeps the submit element apart from the data tags 1 to 7.
        FormElementSubmit submit = FormElementSubmit.createInstance()
                .setTag(20)
                .setTitle(getString(R.string.form_notification_submit));


        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(titleForm);
        formItems.add(descriptionForm);
        formItems.add(typeForm);
        formItems.add(groupForm);
        formItems.add(locationForm);
        formItems.add(startTimeForm);
        formItems.add(endTimeForm);
        formItems.add(submit);

        mFormBuilder.addFormElements(formItems);
    }


    public void submitForm() {
        // Fails when any of the required elements (title, description, type, group) has no value;
        // nothing is written in that case.
        if (!mFormBuilder.isValidForm()) {
            Toast.makeText(this, getString(R.string.form_notification_required_toast), Toast.LENGTH_LONG).show();
        } else {
            long currentMillis = System.currentTimeMillis();
            // build active/start and end times
            DateTimeFormatter formatter = DateTimeFormat.forPattern(getString(R.string.form_date_format));
            // An empty or missing date leaves the time at 0, and the message then gets the
            // current time as delivery time.
            String activeTimeString = mFormBuilder.getFormElement(6).getValue();
            long activeTimeLong = 0;
            if (!(activeTimeString == null || activeTimeString.equals(""))) {
                DateTime activeTime = formatter.parseDateTime(activeTimeString);
                activeTimeLong = activeTime.getMillis();
            }

            String endTimeString = mFormBuilder.getFormElement(7).getValue();
            long endTimeLong = 0;
            if (!(endTimeString == null || endTimeString.equals(""))) {
                DateTime endTime = formatter.parseDateTime(endTimeString);
                endTimeLong = endTime.getMillis();
            }

            Message message = new Message();
            message.setTitle(mFormBuilder.getFormElement(1).getValue());
            message.setDescription(mFormBuilder.getFormElement(2).getValue());
            // The picked title is turned back into its database key; for example, picking "All"
            // stores "all" as the user group.
            message.setCategory(topicsMap.get(mFormBuilder.getFormElement(3).getValue()));
            message.setUserGroup(topicsMap.get(mFormBuilder.getFormElement(4).getValue()));
            message.setResortLocationId(locationsMap.get(mFormBuilder.getFormElement(5).getValue()));
            message.setDeliveryTime(activeTimeLong > 0 ? activeTimeLong : currentMillis);
            // Unlike the start time, a missing end date is stored as 0 rather than being replaced.
            message.setEndTime(endTimeLong);
            message.setSendNotification(true);
            message.setNeedsSentViaCF(true);
            message.setCreator(mAuth.getUid());


            DatabaseReference databaseLocationRef = FirebaseUtils.getDatabaseLocationRef(this);

            // push() creates a new unique child key, so every submission adds a new message; the
            // write's completion is not observed, and the success toast follows immediately.
            databaseLocationRef.child("messages").push().setValue(message);
            Toast.makeText(this, getString(R.string.form_notification_success_toast), Toast.LENGTH_SHORT).show();
            // return
            this.onBackPressed();

        }
    }



}
