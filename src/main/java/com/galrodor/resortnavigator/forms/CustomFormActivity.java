/*
 * Shows a form whose layout is a JSON schema stored in the Realtime Database, lets a signed-in
 * user fill it in, and writes the answers back to the database. onCreate resolves the form key
 * from the intent, listens to the schema, optionally shows a disclaimer, then buildForm reads the
 * user's staging copy and buildFormWithSnapshot turns each schema entry into a form element
 * prefilled from staging or saved preferences. While the user edits, changes are written to the
 * staging node after a one-second pause. submitForm collects the values, waits for any signature
 * uploads through the asyncs counter, writes the entry, queues an email and completeForm finishes
 * the activity.
 */
package com.galrodor.resortnavigator.forms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.UploadFileService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementImage;
import me.riddhimanadib.formmaster.model.FormElementPaymentStripe;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementPickerTime;
import me.riddhimanadib.formmaster.model.FormElementSignature;
import me.riddhimanadib.formmaster.model.FormElementStarRating;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementSwitch;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextMultiLine;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextPhone;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormLabel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Form screen that only runs behind the login check of its parent class; all database paths are
 * built from the current location, the uid and customFormKey.
 */
public class CustomFormActivity extends LoginRequiredActivity {

    private Context mContext;
    private FormBuilder mFormBuilder = null;
    /**
     * Parsed formSchema array; element tags are 1-based positions into this array, so tag 3 maps
     * back to formData.get(2).
     */
    private JsonArray formData;
    private String customFormKey;
    private AMCEvent amcEvent;
    private String additionalEmail;
    /**
     * formEntryKey is the child key the submitted entry is written under; for RSVP forms it is
     * replaced with the key of the user's earlier entry for the same event.
     */
    String uid, location, formEntryKey;
    /**
     * True only when opened with a "formId" extra; it enables the toolbar title and makes the up
     * arrow act like back.
     */
    Boolean comingFromButton = false;
    /**
     * stagingFormDB holds the in-progress answers per user and form, and is created in buildForm
     * before any element change can write to it.
     */
    DatabaseReference formDB, stagingFormDB, userWrittenDBRef, userFormsRef;
    private DataSnapshot formSnapshot;
    DateTimeFormatter formatter;
    boolean isSystem;
    /**
     * Count of pending writers before the entry may be saved: it starts at 1 for submitForm
     * itself, each signature upload adds 1, and each call to updateFireBase removes 1, so the
     * write happens only when the last one finishes.
     */
    private int asyncs = 1;
    private Query customFormQuery;
    private Query rsvpQuery;
    private DatabaseReference entryRef;
    private ValueEventListener customFormListener;
    private ValueEventListener rsvpListener;
    private ValueEventListener entryListener;
    /**
     * Debounce timer for staging writes; it is replaced rather than reused because a cancelled
     * Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();
    /**
     * Elements changed since the last staging write; the timer thread takes them out as it writes.
     */
    private final Set<BaseFormElement> changedElements = ConcurrentHashMap.newKeySet();
    final long DELAY = 1000; // in ms
    private ImageView refreshImage;
    /**
     * Set from the "rsvp-attending" answer or the "Attending *" element and copied to the event's
     * favorite flag in completeForm.
     */
    private boolean isAttending =false;
    /**
     * Submission time, shared by the entry's createDate, the preference stamp and the event record
     * written in completeForm.
     */
    private long submitCurrentMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the parent onCreate runs, so the toolbar and recycler view
        // exist by the time they are looked up below.
        setContentView(R.layout.form);
        super.onCreate(savedInstanceState);
        setupMenuItem();

        // The same pattern is used to display dates and to parse them back into milliseconds, so
        // stored values round-trip through it.
        formatter = DateTimeFormat.forPattern(getString(R.string.form_date_format));

        setTitle(" ");
        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Refresh icon added to the toolbar; it stays hidden until some element has been prefilled
        // or edited.
        refreshImage = new ImageView(this);
        Drawable refreshIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_autorenew_white_36, null);
        refreshImage.setImageDrawable(refreshIcon);
        Toolbar.LayoutParams imageParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.END;
        refreshImage.setLayoutParams(imageParams);
        myToolbar.addView(refreshImage);
        refreshImage.setVisibility(View.GONE);
        // Discards the draft: the form is rebuilt with reset true so nothing is prefilled, and the
        // staging node is cleared so it stays empty.
        refreshImage.setOnClickListener(view -> {
            buildForm(true);
            stagingFormDB.removeValue();
            refreshImage.setVisibility(View.GONE);
        });

        setSupportActionBar(myToolbar);

        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mContext = CustomFormActivity.this;

        // If both extras are present, the "formId" check below runs second and its key wins.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")){
            customFormKey = ((GridMenuItem)getIntent().getExtras().getParcelable("gridMenuItem")).getUniqueId();
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra("formId")){
            customFormKey = getIntent().getExtras().getString("formId");

            if (getIntent().hasExtra("event")){
                amcEvent = getIntent().getParcelableExtra("event");
            }

            comingFromButton = true;
            isSystem = getIntent().getExtras().getBoolean("isSystem",false);
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra("additionalEmail")){
            additionalEmail = getIntent().getExtras().getString("additionalEmail");
        }

        // Per-user record of forms submitted for this key; RSVP forms query it by eventId to find
        // an earlier entry.
        userFormsRef = FirebaseUtils.getUserLocationRef(mContext).child("custom-forms").child(customFormKey);

        Query customFormRef = FirebaseUtils.getDatabaseLocationRef(this).child("custom-forms").child(customFormKey);

        Query customFormRefSystem = FirebaseUtils.getDatabaseRef(CustomFormActivity.this).child("location-data/system-data").child("custom-forms").child(customFormKey);

        // System forms are read from the shared system-data branch instead of the current
        // location's branch.
        customFormRef = isSystem ? customFormRefSystem : customFormRef;

        // A persistent listener, removed in onDestroy: each change to the schema runs this whole
        // block again, generating a new entry key and rebuilding the form.
        customFormQuery = customFormRef;
        customFormListener = customFormRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot formSnapshot) {

                CustomFormActivity.this.formSnapshot = formSnapshot;

                // The location and write references are resolved here, not in onCreate, and every
                // later method depends on userWrittenDBRef and formDB set at this point.
                location = FirebaseUtils.getCampgroundLocationId(mContext);
                userWrittenDBRef = FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(location);
                formDB = userWrittenDBRef.child("custom-forms").child(customFormKey);

                // push().getKey() only generates a unique key locally; nothing is written until
                // submission.
                formEntryKey = formDB.push().getKey();

                String formType = formSnapshot.child("type").getValue(String.class);
                // For RSVP forms the user's previous answer for this event is loaded so that
                // resubmitting overwrites it rather than adding a new entry.
                if ("rsvp".equals(formType)){

                    if (rsvpQuery != null)
                        rsvpQuery.removeEventListener(rsvpListener);
                    rsvpQuery = userFormsRef.orderByChild("eventId").equalTo(amcEvent.getId());
                    rsvpListener = rsvpQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // If several entries match the event, the last child's key is the one
                            // kept.
                            for (DataSnapshot child : snapshot.getChildren()) {
                                formEntryKey = child.getKey();
                            }
                            if (entryRef != null)
                                entryRef.removeEventListener(entryListener);
                            entryRef = formDB.child(formEntryKey);
                            entryListener = entryRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // Builds the form from the stored entry itself, so the prefill
                                    // reads the submitted values rather than the staging draft.
                                    buildFormWithSnapshot(false,snapshot);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                }


                // The schema arrives as generic lists and maps and is converted by Gson into a
                // JsonArray; with no formSchema nothing is built.
                Object dynJson = formSnapshot.child("formSchema").getValue(Object.class);

                if (dynJson != null) {
                    formData = new Gson().toJsonTree(dynJson).getAsJsonArray();
                    if (formSnapshot.child("requiresLogin").exists() && formSnapshot.child("requiresLogin").getValue(Boolean.class)) {
                        checkForLogin();
                    }
                    if (comingFromButton && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(formSnapshot.child("title").getValue(String.class));
                    }
                    // A non-empty disclaimer delays building until the dialog is answered; an
                    // empty string counts as no disclaimer.
                    if (formSnapshot.hasChild("disclaimer") && !"".equals(formSnapshot.child("disclaimer").getValue(String.class))) {
                        displayDisclaimer();
                    } else {
                        buildForm(false);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        customFormQuery.removeEventListener(customFormListener);
        if (rsvpQuery != null)
            rsvpQuery.removeEventListener(rsvpListener);
        if (entryRef != null)
            entryRef.removeEventListener(entryListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The uid is read on every resume; buildForm and the submission use it to address the
        // staging node and createdBy.
        uid = FirebaseAuth.getInstance().getUid();
    }

    /**
     * With disclaimerRequired true the user must agree or the activity closes; otherwise a single
     * OK just continues to the form.
     */
    private void displayDisclaimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog)
                .setTitle(formSnapshot.child("title").getValue(String.class))
                .setMessage(formSnapshot.child("disclaimer").getValue(String.class));

        if (formSnapshot.hasChild("disclaimerRequired") && formSnapshot.child("disclaimerRequired").getValue(Boolean.class)) {
            builder.setPositiveButton("Agree", (d, w) -> {
                d.dismiss();
                buildForm(false);
            });
            builder.setNegativeButton("Cancel", (d, w) -> {
                d.dismiss();
                finish();
            });
        } else {
            builder.setNeutralButton("OK", (d, w) -> {
                d.dismiss();
                buildForm(false);
            });
        }

        // Skips showing the dialog when the schema arrives after the activity has started
        // finishing, where a window could not be shown.
        if (!isFinishing())
            builder.create()
                    .show();
    }

    /**
     * Rebuilds the whole form each time: a fresh FormBuilder replaces the previous one, and
     * mFormBuilder is what submitForm and onActivityResult later read.
     */
    private void buildFormWithSnapshot(boolean reset, DataSnapshot formSnapshot) {
        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mFormBuilder = new FormBuilder(this, mRecyclerView, submit -> submitForm());
        List<BaseFormElement> formItems = new ArrayList<>();
        BaseFormElement item;
        // Tag counter, advanced once per schema entry that has a label, so it matches the entry's
        // position in formData.
        int index = 1;

        for (JsonElement formElement : formData) {
            JsonObject formObject = formElement.getAsJsonObject();
            if (formObject.get("label") != null) {
                // Schema entries whose type is not listed below are shown as a header with their
                // label text; those and "label" entries get no tag and hold no value.
                item = FormHeader.createInstance(formObject.get("label").getAsString());
                boolean addItemInFooter = false;
                switch (formObject.get("type").getAsString()) {
                    case "select":
                        item = FormElementPickerSingle.createInstance();
                        JsonArray values = formObject.get("values").getAsJsonArray();
                        List<String> options = new ArrayList<>();
                        for (JsonElement option : values) {
                            options.add(option.getAsJsonObject().get("label").getAsString());
                        }
                        ((FormElementPickerSingle) item).setOptions(options);
                        addItemInFooter = true;
                        break;
                    case "paymentStripe":
                        item = FormElementPaymentStripe.createInstance();
                        addItemInFooter = true;
                        break;
                    case "date":
                        item = FormElementPickerDate.createInstance().setDateFormat(getString(R.string.form_date_format));
                        addItemInFooter = true;
                        break;
                    case "text":
                        // A text entry without a subtype, or with an unknown one, becomes a
                        // single-line field.
                        String subType = "Text Field";
                        if (formObject.get("subtype") != null) {
                            subType = formObject.get("subtype").getAsString();
                        }
                        switch (subType) {
                            case "Number":
                                item = FormElementTextNumber.createInstance();
                                break;
                            case "Email":
                                item = FormElementTextEmail.createInstance();
                                break;
                            case "Phone Number":
                                item = FormElementTextPhone.createInstance();
                                break;
                            default:
                                item = FormElementTextSingleLine.createInstance();
                                break;
                        }
                        addItemInFooter = true;
                        break;
                    case "textarea":
                        item = FormElementTextMultiLine.createInstance();
                        addItemInFooter = true;
                        break;
                    case "checkbox-group":
                        item = FormElementSwitch.createInstance();

                        String positive = formObject.get("positiveText")!=null?formObject.get("positiveText").getAsString():"";
                        String negative = formObject.get("negativeText")!=null?formObject.get("negativeText").getAsString():"";

                        // Custom switch texts are applied only when both texts are given.
                        if (!TextUtils.isEmpty(positive) && !TextUtils.isEmpty(negative))
                           ((FormElementSwitch) item).setSwitchTexts(positive,
                                    negative);

                        addItemInFooter = true;
                        break;
                    case "timePicker":
                        item = FormElementPickerTime.createInstance().setTimeFormat(getString(R.string.default_time_format));
                        item.setHint("Select Time");
                        addItemInFooter = true;
                        break;
                    case "signature":
                        item = FormElementSignature.createInstance().setSwitchTexts("Type", "Sign");
                        addItemInFooter = true;
                        break;
                    case "image":
                        // Images go under the location, form key and entry key, named after the
                        // schema "name", for example "photo" becomes photo.jpg.
                        item = FormElementImage.createInstance(String.format("user-written/%s/forms/%s/%s/", location, customFormKey, formEntryKey), formObject.get("name").getAsString() + ".jpg");
                        addItemInFooter = true;
                        break;
                    case "starRating":
                        item = FormElementStarRating.createInstance();
                        addItemInFooter = true;
                        break;
                    case "label":
                        item = FormLabel.createInstance(formObject.get("label").getAsString());
                        formItems.add(item);
                        break;
                    default:
                        formItems.add(item);
                        break;
                }

                // Only value-bearing elements are tagged, titled and considered for prefilling.
                if (addItemInFooter) {
                    updateItemData(item, formItems, formObject, index);
                    String name = formObject.get("name").getAsString();
                    SharedPreferences preferences = getSharedPreferences("resort_navigator", MODE_PRIVATE);
                    // On reset nothing is prefilled, so the schema defaults from updateItemData
                    // are the only values.
                    if (!reset) {
                        // The staging value is used only when its stored type matches the schema
                        // type, so a value saved under an older schema type is ignored.
                        if (formSnapshot.hasChild(name) && formObject.get("type").getAsString().equals(formSnapshot.child(name).child("type").getValue(String.class))) {
                            String valueFromSnapshot = getValueFromSnapshot(formObject,formSnapshot, name);
                            if ("rsvp-attending".equals(name)){
                                isAttending = "Yes".equals(valueFromSnapshot);
                            }
                            if (valueFromSnapshot!=null) {
                                // Checkboxes are stored as the words "Checked" or "Not Checked"
                                // and must be turned back into the switch state.
                                if (formObject.get("type").getAsString().equals("checkbox-group") && valueFromSnapshot.equals("Checked")) {
                                    ((FormElementSwitch) item).setIsTrue(true);
                                } else {
                                    item.setValue(valueFromSnapshot);
                                }
                            }
                            refreshImage.setVisibility(View.VISIBLE);
                        } else if (preferences.contains(customFormKey+name)){
                            //load from preferences
                            String valueFromSavedPrefs = preferences.getString(customFormKey+name,"");

                            if (formObject.get("type").getAsString().equals("checkbox-group") && valueFromSavedPrefs.equals("Checked")) {
                                ((FormElementSwitch) item).setIsTrue(true);
                            } else {
                                item.setValue(valueFromSavedPrefs);
                            }
                            refreshImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
                ++index;
            }
        }

        // Submit button has tag 100, apart from the 1-based element tags.
        BaseFormElement submit = FormElementSubmit.createInstance().setTag(100).setTitle(getString(R.string.form_notification_submit));

        formItems.add(submit);
        mFormBuilder.addFormElements(formItems);

        mFormBuilder.setOnFormElementValueChangedListener(baseFormElement -> {
            // Matches the title after updateItemData has appended " *" to required elements, so it
            // only triggers for a required "Attending" element.
            if (baseFormElement.getTitle().equals("Attending *")){
                try {
                    isAttending = baseFormElement.getValue().equals("Yes");
                    for (BaseFormElement b : formItems){
                        if (b.getTitle().equals("Number Attending *")){
                            ((FormElementTextNumber)mFormBuilder.getFormElement(b.getTag())).setValue(isAttending?"":"0");
                            mFormBuilder.updateForm();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Each change cancels the pending staging write, so the elements changed until one
            // second without changes are written together.
            changedElements.add(baseFormElement);
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() // create new TimerTask
            {
                @Override
                public void run()
                {
                    // The timer task runs on a background thread, so the view change is posted to
                    // the UI thread.
                    runOnUiThread(() -> refreshImage.setVisibility(View.VISIBLE));

                    stagingFormDB.child("lastUpdated").setValue(System.currentTimeMillis());
                    for (BaseFormElement changed : changedElements) {
                        changedElements.remove(changed);
                        // The tag is the 1-based schema position, so tag minus one finds the
                        // schema entry for the changed element.
                        JsonObject formObject = formData.get(changed.getTag() - 1).getAsJsonObject();
                        Map<String, Object> formElement = new HashMap<>();

                        formElement.put("type", formObject.get("type").getAsString());
                        formElement.put("value", getValueFromElement(formObject, changed));

                        // Stored as a type and value pair under the element name, which is the
                        // shape getValueFromSnapshot and the type check in the prefill expect.
                        stagingFormDB.child(formObject.get("name").getAsString()).setValue(formElement);
                    }

                }
            }, DELAY);
        });

    }


    /**
     * Reads the staging draft once and builds from it; reset true ignores the draft and
     * preferences.
     */
    private void buildForm(boolean reset){

        // The path depends on uid from onResume and userWrittenDBRef from the schema listener, so
        // this is only called after both are set.
        stagingFormDB = userWrittenDBRef.child("custom-forms-staging").child(uid).child(customFormKey);

        stagingFormDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot formSnapshot) {
                buildFormWithSnapshot(reset, formSnapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Converts a stored value back to the text an element shows; null when nothing was stored.
     */
    private String getValueFromSnapshot(JsonObject formObject, DataSnapshot formSnapshot, String name) {
        DataSnapshot data = formSnapshot.child(name).child("value");

        if (data.getValue() == null) {
            return null;
        }

        switch (formObject.get("type").getAsString()) {
            case "date":
                // Dates are stored as epoch milliseconds and printed with the form date pattern.
                return formatter.print(data.getValue(long.class));
            case "starRating":
                // Ratings are stored as integers, for example 4 becomes "4".
                return Integer.toString(data.getValue(int.class));
            default:
                return data.getValue(String.class);
        }
    }

    /**
     * Converts an element's text into the value that is stored: milliseconds for dates, an integer
     * for ratings, a word for checkboxes, plain text otherwise.
     */
    private Object getValueFromElement(JsonObject formElement, BaseFormElement baseFormElement) {
        int rating;

        switch (formElement.get("type").getAsString()) {
            case "date":
                String dateInForm = baseFormElement.getValue();
                if (!TextUtils.isEmpty(dateInForm)) {
                    // Parses with the same pattern getValueFromSnapshot prints with; an empty
                    // field gives null.
                    DateTime dateTime = formatter.parseDateTime(dateInForm);
                    return dateTime.getMillis();
                }
                return null;
            case "starRating":
                // The rating text may carry a fraction, for example "3.0" parses to 3.0 and
                // truncates to 3; an empty value counts as 0.
                rating = TextUtils.isEmpty(baseFormElement.getValue())?0:(int)Double.parseDouble(baseFormElement.getValue());
                // A zero rating gives null, so no rating is stored.
                return rating>0?rating:null;
            case "checkbox-group":
                FormElementSwitch cb = (FormElementSwitch)baseFormElement;
                return cb.getIsTrue()?"Checked":"Not Checked";
            default:
                return baseFormElement.getValue();
        }
    }

    /**
     * Applies the shared schema properties to a value element and appends it to the list.
     */
    private void updateItemData(BaseFormElement item, List<BaseFormElement> formItems, JsonObject formObject, int index) {
        // The tag is the 1-based schema position that later lookups by tag depend on.
        item.setTag(index);
        item.setTitle(formObject.get("label").getAsString());

        if (formObject.has("required") && formObject.get("required").getAsBoolean()) {
            item.setRequired(true);
            // The asterisk becomes part of the title, which is why title comparisons elsewhere
            // include " *".
            item.setTitle(item.getTitle() + " *");
        }
        if (formObject.has("placeholder") && !formObject.get("placeholder").getAsString().isEmpty()) {
            item.setHint(formObject.get("placeholder").getAsString());
        }
        // A non-empty schema "value" is the default; buildFormWithSnapshot may then override it
        // with a staged or saved value.
        if (formObject.has("value") && !formObject.get("value").getAsString().isEmpty()) {
            item.setValue(formObject.get("value").getAsString());
        }
        formItems.add(item);
    }

    /**
     * Builds the entry as JSON: one object per value-bearing schema entry, keyed by its "name",
     * plus event, creator and date fields.
     */
    public void submitForm() {
        if (mFormBuilder.isValidForm()) {

            JsonObject newItem = new JsonObject();

            if(!TextUtils.isEmpty(additionalEmail)) {
                newItem.addProperty("additionalEmail", additionalEmail);
            }
            // Event details are added only for RSVP forms opened with an "eventContext" extra.
            if(formSnapshot.hasChild("type") && "rsvp".equals(formSnapshot.child("type").getValue(String.class)) && getIntent().hasExtra("eventContext")) {
                newItem.addProperty("eventTitle", amcEvent.getTitle());
                newItem.addProperty("eventStartDate", amcEvent.getStartDate());
                newItem.addProperty("eventId", amcEvent.getId());
                newItem.addProperty("eventContext", getIntent().getStringExtra("eventContext"));
            }

            submitCurrentMillis = System.currentTimeMillis();

            newItem.addProperty("createDate", submitCurrentMillis);
            newItem.addProperty("createdBy", uid);

            SharedPreferences preferences = getSharedPreferences("resort_navigator", MODE_PRIVATE);
            String currentLocationJson = preferences.getString("currentLocationJson",null);
            SharedPreferences.Editor editor = preferences.edit();

            // The submission time is stored under "form" plus the form key before the early return
            // below, so it is recorded even when nothing is written.
            editor.putLong("form"+customFormKey,submitCurrentMillis);
            editor.apply();

            if (currentLocationJson==null || customFormKey==null){
                return;
            }

            // Here the index advances for every schema entry, and header, label and other untagged
            // entries are skipped for the body but still counted.
            int index = 1;

            for (JsonElement formElement : formData) {
                JsonObject formObject = formElement.getAsJsonObject();
                String type = formObject.get("type").getAsString();
                if (!type.equals("header") && !type.equals("label") && mFormBuilder.getFormElement(index) != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("label", formObject.get("label").getAsString());
                    element.addProperty("type", type);
                    String value = mFormBuilder.getFormElement(index).getValue();
                    // Empty values are left out, except checkboxes, which always record "Checked"
                    // or "Not Checked".
                    if (!value.isEmpty() || type.equals("checkbox-group")) {

                        // Entries marked savedValue keep their answer in preferences, where
                        // buildFormWithSnapshot reads it as the next prefill.
                        if (formObject.has("savedValue") && formObject.get("savedValue").getAsBoolean()) {
                            if (type.equals("checkbox-group")){
                                String name = formObject.get("name").getAsString();
                                // The element object already carries "type", which is all
                                // getValueFromElement reads from it.
                                String checked = (String) getValueFromElement(element,mFormBuilder.getFormElement(index));
                                editor.putString(customFormKey+name,checked);
                            } else {
                                editor.putString(customFormKey+formObject.get("name").getAsString(),value);
                            }
                            editor.apply();
                        }

                        switch (type) {
                            case "starRating":
                                Object ratingValue = getValueFromElement(element, mFormBuilder.getFormElement(index));
                                if (ratingValue != null) {
                                    // The cast holds because getValueFromElement returns an
                                    // Integer for ratings whenever it is not null.
                                    Integer rating = (Integer) ratingValue;
                                    element.addProperty("value", rating);
                                }
                                break;
                            case "date":
                                Object date = getValueFromElement(element, mFormBuilder.getFormElement(index));
                                if (date != null) {
                                    // The cast holds because getValueFromElement returns the epoch
                                    // milliseconds as a long for dates whenever it is not null.
                                    long dateInMS = (long) date;
                                    element.addProperty("value", dateInMS);
                                }
                                break;
                            case "checkbox-group":
                                String checked = (String) getValueFromElement(element,mFormBuilder.getFormElement(index));
                                element.addProperty("value", checked);
                                break;
                            default:
                                element.addProperty("value", mFormBuilder.getFormElement(index).getValue());
                                break;
                        }
                    } else if (type.equals("signature")) {
                        FormElementSignature formElementSignature = (FormElementSignature) mFormBuilder.getFormElement(index);
                        if (formElementSignature.getSigned()){
                            Bitmap signatureImage = formElementSignature.getSignatureImage();
                            ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
                            // The drawn signature is compressed to JPEG at quality 70 before
                            // upload.
                            signatureImage.compress(Bitmap.CompressFormat.JPEG, 70, signatureStream);
                            byte[] byteArray = signatureStream.toByteArray();

                            Intent uploadFileService = new Intent(CustomFormActivity.this, UploadFileService.class);
                            uploadFileService.putExtra("imageBytes", byteArray);

                            // The upload goes under forms/signature, then the form key and the
                            // entry key, as signature.jpg.
                            String fileName = "user-written/" + FirebaseUtils.getCampgroundLocationId(CustomFormActivity.this) + "/forms/signature/" + customFormKey + "/" + formEntryKey +"/signature.jpg";
                            // Starting the upload raises asyncs, so the write below waits for it
                            // to finish.
                            uploadSignature(byteArray,fileName,newItem, formDB, formEntryKey);
                        }
                    }
                    // Every non-header, non-label entry is added, even when its value was left
                    // out.
                    newItem.add(formObject.get("name").getAsString(), element);
                }
                ++index;
            }

            // Drops asyncs once for submitForm; without pending uploads this reaches zero and
            // writes at once.
            updateFireBase(newItem, formDB, formEntryKey);
        } else {
            Toast.makeText(this,"Please enter all required fields.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs once per finished writer and only acts on the last one, when asyncs reaches zero.
     */
    private void updateFireBase(final JsonObject newItem, final DatabaseReference formDB, final String uniqueKey) {
        asyncs--;
        if (asyncs == 0) {
            // The JsonObject is converted by Gson into a map because the database's setValue takes
            // maps rather than Gson trees.
            Map<String, Object> entryMap = new Gson().fromJson(newItem, new TypeToken<HashMap<String, Object>>() {
            }.getType());

            formDB.child(uniqueKey).setValue(entryMap);

            String formEmail = formSnapshot.child("email").getValue(String.class);

            // System forms take their recipient from the current location's form settings instead
            // of the schema's "email".
            if (isSystem) {
                DatabaseReference emailChildReference = FirebaseUtils.getDatabaseRef(this).child("campground-locations").child(location).child("custom-forms").child(customFormKey).child("email");
                emailChildReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String email = snapshot.getValue(String.class);

                        // sendEmail queues only a non-empty address, and completes the form either
                        // way.
                        if (!TextUtils.isEmpty(email)){
                            newItem.addProperty("additionalEmail", email);
                        }
                        sendEmail(email, newItem);
                    }

                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
            } else {
                sendEmail(formEmail, newItem);
            }
        }
    }

    /**
     * Queues the entry, tagged with the form key, on the email-queue node for the location or for
     * system-data; the form is completed whether or not an email was queued.
     */
    private void sendEmail(String email, JsonObject newItem) {
        if (!TextUtils.isEmpty(email)) {
            DatabaseReference refToUse = !isSystem? userWrittenDBRef : FirebaseUtils.getDatabaseRef(mContext).child("user-written").child("system-data");
            newItem.addProperty("formKey", customFormKey);

            // The map is made after "formKey" is added, so the queued copy has it while the
            // already written entry does not.
            Map<String, Object> entryMap = new Gson().fromJson(newItem, new TypeToken<HashMap<String, Object>>() {
            }.getType());

            refToUse.child("email-queue").push().setValue(entryMap);
        }
        completeForm();
    }

    /**
     * Returns the entry key, and any cartItemKey passed in, to the caller before closing.
     */
    private void completeForm() {
        // A staging write still pending would bring back the draft removed below.
        timer.cancel();

        Toast.makeText(this,"Thank you for submitting.",Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra("formEntryKey", formEntryKey);
        if (getIntent().getExtras() != null && getIntent().hasExtra("cartItemKey")) {
            result.putExtra("cartItemKey", getIntent().getExtras().getString("cartItemKey"));
        }
        setResult(RESULT_OK, result);

        if (amcEvent != null) {
            // Records the event entry under userFormsRef with its eventId, which is what the RSVP
            // lookup in onCreate queries on a later visit.
            JsonObject userFormDetails = new JsonObject();
            userFormDetails.addProperty("eventId", amcEvent.getId());
            userFormDetails.addProperty("createDate", submitCurrentMillis);
            amcEvent.setFavorite(isAttending);
            Map<String, Object> detailsMap = new Gson().fromJson(userFormDetails, new TypeToken<HashMap<String, Object>>() {
            }.getType());

            userFormsRef.child(formEntryKey).setValue(detailsMap);

            // Updates the favorite record under this event and uid; the notification lead time
            // defaults to 15 when the intent has none.
            FirebaseUtils.updateFavorites(FirebaseUtils.getDatabaseRef(mContext).child("user-written").child("amc-events-favorites").child(amcEvent.getId()).child(uid), amcEvent, mContext, getIntent().getStringExtra("eventLocation"), getIntent().getStringExtra("eventContext"), getIntent().getIntExtra("priorNotificationTime", 15));

        }

        // The draft is cleared after a submission so the next visit starts without staged values.
        userWrittenDBRef.child("custom-forms-staging").child(uid).child(customFormKey).removeValue();

        finish();
    }

    /**
     * Uploads the signature bytes, then asks for the download URL; the entry write is released
     * only when both succeed, through updateFireBase.
     */
    private void uploadSignature(byte[] byteArray, String fileName, JsonObject newItem, DatabaseReference formDB, String formEntryKey) {
        StorageReference storageReference = FirebaseStorage.getInstance().getReference(fileName);
        UploadTask uploadTask = storageReference.putBytes(byteArray);
        asyncs++;
        ProgressDialog progressDialog = StyleUtils.createProgressDialog(CustomFormActivity.this,"Uploading","Uploading Signature. Please Wait...");

        uploadTask.continueWithTask(task -> {
            if (!task.isSuccessful() && task.getException() != null) {
                // A failed upload rethrows its error, so the final task fails and updateFireBase
                // is not called.
                throw task.getException();
            }

            // Continue with the task to get the download URL
            return storageReference.getDownloadUrl();
        }).addOnCompleteListener(task -> {
            // The progress dialog closes on success or failure.
            progressDialog.dismiss();
            if (task.isSuccessful()) {
                updateFireBase(newItem, formDB, formEntryKey);
            } else {
                Toast.makeText(this, "The signature could not be uploaded. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of 0 is RESULT_CANCELED, so cancelled picks are ignored.
        if (resultCode != RESULT_CANCELED) {
            // result from an image form element
            if (requestCode == StringConstants.RC_TAKE_PICTURE) {
                if (resultCode == RESULT_OK) {
                    // The tag identifies which image element asked for the picture; -1 means the
                    // extra was missing and nothing is changed.
                    int tag = data.getIntExtra("tag", -1);
                    if (tag >= 0) {
                        FormElementImage element = (FormElementImage) mFormBuilder.getFormElement(tag);
                        // The value "true" marks the element as filled, so required image elements
                        // pass validation.
                        element.setValue("true");
                        element.setImagePath(data.getStringExtra("imagePath"));
                        mFormBuilder.updateForm();
                    }
                }
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only acts as back when opened with a "formId" extra; otherwise the parent
        // class handles it.
        if (item.getItemId() == android.R.id.home && comingFromButton){
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
       }
    }

}
