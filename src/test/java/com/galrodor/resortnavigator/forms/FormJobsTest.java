/*
 * Exercises custom forms, the account screen and the staff notification form through their own
 * views under Robolectric, against the DB JSON loaded into Firebase. Screens are reached either
 * through openMenu, which starts from the launcher, or through setUpResort plus an action intent.
 * Interaction goes through helpers that lay the RecyclerView out at a fixed size, find rows by
 * their leading TextView and click or type into the last child. Results are then read back from
 * database paths, toasts, preferences and the activity result. Form drafts are written by a timer,
 * so tests call settleDraft before they read staging or submit.
 */
package com.galrodor.resortnavigator.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.TakePictureActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * F1 and F2 (custom forms), B7 (the account screen) and C6 (the staff notification form), each
 * reached from the grid menu or the drawer, then the rules they rest on.
 */
public class FormJobsTest extends AppTestCase {

    /** One resort with a feedback form naming every element type, and a staff-only notification form. */
    private static final String DB = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a",
                "requestLocation": false, "splash-screen-data": {"displaySeconds": 0}}},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF", "active": true}},
              "location-data": {"resort-a": {
                "main-menu": {
                  "item-1": {"id": "feedback", "uniqueId": "feedback", "name": "Feedback", "type": "form", "grid": true},
                  "item-2": {"id": "notify", "uniqueId": "notify", "name": "Send Notice", "type": "notification-form",
                    "auth": ["canNotify"], "grid": true}},
                "custom-forms": {"feedback": {"title": "Feedback", "email": "desk@example.org", "formSchema": [
                  {"type": "header", "label": "Your stay"},
                  {"type": "label", "label": "Tell us how it went."},
                  {"type": "text", "name": "guest", "label": "Name", "required": true, "savedValue": true},
                  {"type": "text", "subtype": "Number", "name": "site", "label": "Site"},
                  {"type": "text", "subtype": "Email", "name": "mail", "label": "E-mail"},
                  {"type": "text", "subtype": "Phone Number", "name": "phone", "label": "Phone"},
                  {"type": "textarea", "name": "comments", "label": "Comments"},
                  {"type": "select", "name": "area", "label": "Area", "values": [{"label": "Pool"}, {"label": "Beach"}]},
                  {"type": "date", "name": "day", "label": "Day"},
                  {"type": "timePicker", "name": "time", "label": "Time"},
                  {"type": "checkbox-group", "name": "again", "label": "Come again", "positiveText": "Yes", "negativeText": "No"},
                  {"type": "signature", "name": "sign", "label": "Signature"},
                  {"type": "image", "name": "photo", "label": "Photo"},
                  {"type": "starRating", "name": "stars", "label": "Rating"}]}},
                "locations": {"pool": {"title": "Pool"}},
                "messages-config": {"topics": {"events": {"type": "category", "title": "Events"},
                  "staff": {"type": "user-group", "title": "Staff"}}}},
                "system-data": {"custom-forms": {"lost": {"title": "Lost and found",
                  "formSchema": [{"type": "text", "name": "item", "label": "Item", "required": true}]}}}}},
             "user-authorization": {"users": {"STAFF_UID": {"resort-a": {"canNotify": true}}}}}
            """;

    /**
     * Submitted feedback entries are pushed here, one child per submission under a generated key,
     * each holding a map per element name with its label, type and value.
     */
    private static final String FORMS = "resort-navigator/user-written/resort-a/custom-forms/feedback";

    // ---- jobs ----

    /** F1: the Feedback grid item opens the form; every element is filled and the entry, its e-mail and the result follow. */
    @Test
    public void fillAndSubmitACustomForm() throws Exception {
        // null puts the fixture's staff flags on the uid "nobody", so this user lacks canNotify.
        GridMenuActivity menu = openMenu(null);
        tapGridItem(menu, "Feedback");
        Intent opened = nextStarted();
        assertEquals(CustomFormActivity.class.getName(), opened.getComponent().getClassName());
        CustomFormActivity form = launch(CustomFormActivity.class, opened);
        String uid = FirebaseAuth.getInstance().getUid();

        // Header and label elements render their text as the row's title, which is how they are
        // found.
        assertNotNull(row(form, "Your stay"));
        assertNotNull(row(form, "Tell us how it went."));
        // A required element shows its label with " *" appended, so the Name row is looked up as
        // "Name *".
        type(form, "Name *", "Ann");
        type(form, "Site", "42");
        type(form, "E-mail", "ann@example.org");
        type(form, "Phone", "555-0101");
        type(form, "Comments", "Lovely lake");
        field(form, "Area").performClick();
        // Index 1 picks the second option, Beach.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        field(form, "Day").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so argument 6 is the seventh month; the assertion
        // below parses the same day from MM/dd/yyyy text.
        date.updateDate(2027, 6, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        field(form, "Time").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 on the picker is stored as 12-hour text, "2:30 PM".
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((Switch) ((ViewGroup) row(form, "Come again").getChildAt(1)).getChildAt(1)).setChecked(true);
        sign(form);
        ((RatingBar) row(form, "Rating").getChildAt(1)).setRating(4);

        // The photo element asks the picture screen for a photo stored under this entry.
        row(form, "Photo").getChildAt(1).performClick();
        // The picture screen is started for a result, and its folder extra already contains the
        // entry key, so the key exists before submission.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(TakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
        String folder = camera.intent.getStringExtra("firebaseStoragePath");
        // The result echoes the request's tag so the form can route the image path to the element
        // that asked for it.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()
                .putExtra("tag", camera.intent.getIntExtra("tag", -1)).putExtra("imagePath", "/sdcard/photo.jpg"));

        // Lets the draft timer finish its writes before submitting.
        settleDraft();
        submit(form);

        Map<String, Object> entries = map(valueAt(FORMS));
        assertEquals(1, entries.size());
        String key = entries.keySet().iterator().next();
        Map<String, Object> entry = map(entries.get(key));
        // The photo folder and the pushed entry share the same key.
        assertEquals("user-written/resort-a/forms/feedback/" + key + "/", folder);
        assertEquals("Ann", value(entry, "guest"));
        assertEquals("Name", map(entry.get("guest")).get("label"));
        assertEquals("text", map(entry.get("guest")).get("type"));
        assertEquals("42", value(entry, "site"));
        assertEquals("ann@example.org", value(entry, "mail"));
        assertEquals("555-0101", value(entry, "phone"));
        assertEquals("Lovely lake", value(entry, "comments"));
        assertEquals("Beach", value(entry, "area"));
        // The date is stored as epoch millis of the chosen day; parseMillis reads the expected
        // value in the default time zone.
        assertEquals(DateTimeFormat.forPattern("MM/dd/yyyy").parseMillis("07/04/2027"),
                ((Number) value(entry, "day")).longValue());
        assertEquals("2:30 PM", value(entry, "time"));
        assertEquals("Checked", value(entry, "again"));
        // The image element records only the string "true"; the picture itself goes through the
        // picture screen.
        assertEquals("true", value(entry, "photo"));
        assertEquals(4, ((Number) value(entry, "stars")).intValue());
        // Header and label elements have no name in the schema, and nothing is written for them.
        assertFalse(entry.containsKey("Your stay"));
        assertEquals(uid, entry.get("createdBy"));
        assertTrue(signatureFile(key).exists());

        // The e-mail queue gets the same answers, tagged with the form key.
        Map<String, Object> queue = map(valueAt("resort-navigator/user-written/resort-a/email-queue"));
        Map<String, Object> mail = map(queue.values().iterator().next());
        assertEquals("feedback", mail.get("formKey"));
        assertEquals("Ann", value(mail, "guest"));

        assertEquals("Thank you for submitting.", ShadowToast.getTextOfLatestToast());
        // The caller gets the new entry's key back in the result intent.
        assertEquals(key, shadowOf(form).getResultIntent().getStringExtra("formEntryKey"));
        assertTrue(form.isFinishing());
        // Submitting removes this user's staged draft, and a preference named after the form id is
        // then present.
        assertNull(valueAt("resort-navigator/user-written/resort-a/custom-forms-staging/" + uid + "/feedback"));
        assertTrue(prefs().contains("formfeedback"));
    }

    /** F2: a staged draft prefills the form; the refresh icon discards it and empties the form. */
    @Test
    public void discardAFormDraft() throws Exception {
        GridMenuActivity menu = openMenu(null);
        String uid = FirebaseAuth.getInstance().getUid();
        String staging = "resort-navigator/user-written/resort-a/custom-forms-staging/" + uid + "/feedback";
        // The draft is staged before the form opens, in the {type, value} shape that the form's
        // own timer writes.
        await(FirebaseDatabase.getInstance().getReference(staging)
                .child("guest").setValue(Map.of("type", "text", "value", "Bob")));
        tapGridItem(menu, "Feedback");
        CustomFormActivity form = launch(CustomFormActivity.class, nextStarted());

        assertEquals("Bob", field(form, "Name *").getText().toString());
        // The refresh icon shows only while a draft exists.
        ImageView refresh = refreshIcon(form);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        idle();
        assertEquals("", field(form, "Name *").getText().toString());
        assertEquals(View.GONE, refresh.getVisibility());
        assertNull(valueAt(staging));
    }

    /** B7: the drawer's account row shows the user's name and e-mail; delete, once confirmed, removes user and data. */
    @Test
    public void viewAndDeleteTheAccount() throws Exception {
        // A random address keeps each run's account distinct from earlier ones.
        String email = "ann-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, "secret1", "Ann Guest");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        String uid = FirebaseAuth.getInstance().getUid();
        GridMenuActivity menu = openMenu(null);

        tapDrawerRow(menu, "My Account");
        Intent opened = nextStarted();
        assertEquals(AppAccountActivity.class.getName(), opened.getComponent().getClassName());
        AppAccountActivity account = launch(AppAccountActivity.class, opened);
        assertEquals("Ann Guest", field(account, "Name").getText().toString());
        assertEquals(email, field(account, "Email").getText().toString());
        // The e-mail is shown but disabled, so it cannot be edited here.
        assertFalse(field(account, "Email").isEnabled());
        assertNotNull(valueAt("resort-navigator/users/" + uid));

        button(account, "Delete Account").performClick();
        androidx.appcompat.app.AlertDialog confirm = latestAppCompatDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The extra idle passes let the delete's database and account work finish before the
        // checks.
        idle(2);

        assertNull(valueAt("resort-navigator/users/" + uid));
        assertNull(AuthAccounts.find(email));
        // After deletion the session falls back to an anonymous user.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(account.isFinishing());
    }

    /** C6: a staff member with canNotify sees the notice item, composes a notice and sends it. */
    @Test
    public void composeAndSendANotification() throws Exception {
        String email = "staff-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.Account staff = AuthAccounts.create(email, "secret1", "Sam Staff");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        // Passing staff.uid writes canNotify for this user into user-authorization, which is what
        // makes the notice item show.
        GridMenuActivity menu = openMenu(staff.uid);

        tapGridItem(menu, "Send Notice");
        Intent opened = nextStarted();
        assertEquals(NotificationFormActivity.class.getName(), opened.getComponent().getClassName());
        NotificationFormActivity notice = launch(NotificationFormActivity.class, opened);
        type(notice, "Title", "Pool closed");
        type(notice, "Description", "Closed for cleaning until noon.");
        pick(notice, "Type", 0);   // Events
        pick(notice, "User Group", 2);   // All, Current Guests, Staff
        // Index 0 is pool, the fixture's only location.
        pick(notice, "Location", 0);
        field(notice, "Start Date").performClick();
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is the first month. The start date is stored as deliveryTime and the end date as
        // endTime.
        start.updateDate(2027, 0, 10);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        field(notice, "End Date").performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        end.updateDate(2027, 0, 31);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        button(notice, "Submit").performClick();
        idle();

        // Each notice is one child under the resort's messages node; exactly one must exist after
        // a single submit.
        Map<String, Object> messages = map(valueAt("resort-navigator/location-data/resort-a/messages"));
        assertEquals(1, messages.size());
        Map<String, Object> message = map(messages.values().iterator().next());
        assertEquals("Pool closed", message.get("title"));
        assertEquals("Closed for cleaning until noon.", message.get("description"));
        assertEquals("events", message.get("category"));
        assertEquals("staff", message.get("userGroup"));
        assertEquals("pool", message.get("resortLocationId"));
        assertEquals(DateTimeFormat.forPattern("MM/dd/yyyy").parseMillis("01/31/2027"),
                ((Number) message.get("endTime")).longValue());
        assertEquals(DateTimeFormat.forPattern("MM/dd/yyyy").parseMillis("01/10/2027"),
                ((Number) message.get("deliveryTime")).longValue());
        assertEquals(true, message.get("sendNotification"));
        assertEquals(true, message.get("needsSentViaCF"));
        assertEquals(staff.uid, message.get("creator"));
        assertEquals("Notification sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(notice.isFinishing());
    }

    // ---- rules ----

    /** An empty required field blocks both forms' submission with their toast, and nothing is written. */
    @Test
    public void requiredFieldsBlockSubmission() throws Exception {
        // No menu is needed here; the form opens straight from an action intent.
        setUpResort();
        CustomFormActivity form = launch(CustomFormActivity.class,
                ResortNavigatorUtils.getActionIntent("form", "feedback", app));
        // Only Comments is filled, so the required Name stays empty.
        type(form, "Comments", "No name given");
        settleDraft();
        submit(form);
        assertEquals("Please enter all required fields.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(FORMS));
        assertFalse(form.isFinishing());

        // The notice form opens from a bare intent; only Title is filled, leaving its other
        // required fields empty.
        NotificationFormActivity notice = launch(NotificationFormActivity.class, new Intent());
        type(notice, "Title", "Only a title");
        button(notice, "Submit").performClick();
        idle();
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt("resort-navigator/location-data/resort-a/messages"));
        assertFalse(notice.isFinishing());
    }

    /**
     * Edits are staged after a pause, as {type, value} under each changed element's name, and
     * prefill the form when it opens again; a submission clears the draft for good, and a
     * savedValue answer then prefills from the preferences.
     */
    @Test
    public void stagedDraftPrefillsTheFormAndSavedValuesOutliveIt() throws Exception {
        String uid = setUpResort();
        Intent open = ResortNavigatorUtils.getActionIntent("form", "feedback", app);
        CustomFormActivity form = launch(CustomFormActivity.class, open);
        // Several edits within the pause: each of them is staged.
        type(form, "Site", "7");
        ((Switch) ((ViewGroup) row(form, "Come again").getChildAt(1)).getChildAt(1)).setChecked(true);
        ((RatingBar) row(form, "Rating").getChildAt(1)).setRating(3);
        field(form, "Day").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 6, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settleDraft();

        String staging = "resort-navigator/user-written/resort-a/custom-forms-staging/" + uid + "/feedback";
        // Each changed element is staged under its name: text as its string, the switch as
        // "Checked", the rating as a number and the date as millis.
        assertEquals(Map.of("type", "text", "value", "7"), valueAt(staging + "/site"));
        assertEquals(Map.of("type", "checkbox-group", "value", "Checked"), valueAt(staging + "/again"));
        assertEquals(3, ((Number) valueAt(staging + "/stars/value")).intValue());
        assertEquals(DateTimeFormat.forPattern("MM/dd/yyyy").parseMillis("07/04/2027"),
                ((Number) valueAt(staging + "/day/value")).longValue());
        // A lastUpdated stamp sits beside the element entries.
        assertNotNull(valueAt(staging + "/lastUpdated"));
        assertEquals(View.VISIBLE, refreshIcon(form).getVisibility());

        // A second form on the same intent prefills from the staged draft.
        CustomFormActivity again = launch(CustomFormActivity.class, open);
        assertEquals("7", field(again, "Site").getText().toString());
        assertTrue(((Switch) ((ViewGroup) row(again, "Come again").getChildAt(1)).getChildAt(1)).isChecked());
        assertEquals(3f, ((RatingBar) row(again, "Rating").getChildAt(1)).getRating(), 0f);
        assertEquals("07/04/2027", field(again, "Day").getText().toString());
        // Submitted right after the last edit: the pending draft write must not bring the draft back.
        type(again, "Name *", "Cy");
        submit(again);
        // Sleeping after submit gives a late timer write the chance to run; the staging node must
        // still be absent afterwards.
        settleDraft();
        assertNull(valueAt(staging));
        // Name has savedValue set, so its answer is kept in preferences under the form id joined
        // to the element name.
        assertEquals("Cy", prefs().getString("feedbackguest", null));

        // The draft is gone, but the saved name comes back from the preferences.
        CustomFormActivity third = launch(CustomFormActivity.class, open);
        assertEquals("Cy", field(third, "Name *").getText().toString());
        // Site has no savedValue, so with the draft gone it opens empty.
        assertEquals("", field(third, "Site").getText().toString());
    }

    /** A drawn signature is stored before the entry is written; the entry records only its label and type. */
    @Test
    public void signatureIsUploadedBeforeTheEntryIsWritten() throws Exception {
        setUpResort();
        CustomFormActivity form = launch(CustomFormActivity.class,
                ResortNavigatorUtils.getActionIntent("form", "feedback", app));
        type(form, "Name *", "Dee");
        sign(form);
        settleDraft();

        // When the entry appears, its signature file must already be stored.
        List<Boolean> storedFirst = new ArrayList<>();
        // The listener fires on each change under FORMS and records, for each entry present,
        // whether that entry's signature file existed at that moment; the first call, on an empty
        // node, adds nothing.
        FirebaseDatabase.getInstance().getReference(FORMS).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot entry : snapshot.getChildren()) {
                    storedFirst.add(signatureFile(entry.getKey()).exists());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        submit(form);

        // A single true means the entry appeared once and its file was already stored.
        assertEquals(List.of(true), storedFirst);
        Map<String, Object> entries = map(valueAt(FORMS));
        String key = entries.keySet().iterator().next();
        Map<String, Object> signature = map(map(entries.get(key)).get("sign"));
        assertEquals("signature", signature.get("type"));
        // No value is written for a signature element.
        assertNull(signature.get("value"));
        assertTrue(form.isFinishing());
    }

    /**
     * A system form mails the resort's own address through the system e-mail queue, and completes
     * (toast, result, close) also when the resort has no address for it.
     */
    @Test
    public void systemFormCompletesWithOrWithoutAResortAddress() throws Exception {
        setUpResort();
        Intent open = ResortNavigatorUtils.getActionIntent("system_form", "lost", app);
        // The system forms' queue lives under user-written/system-data, not under the resort.
        String queue = "resort-navigator/user-written/system-data/email-queue";
        CustomFormActivity form = launch(CustomFormActivity.class, open);
        type(form, "Item *", "Blue towel");
        settleDraft();
        submit(form);
        // A system form's entries are still written under the resort's custom-forms, keyed by the
        // system form's id.
        assertEquals(1, map(valueAt("resort-navigator/user-written/resort-a/custom-forms/lost")).size());
        // The resort has no address for this form, so nothing is queued, yet the form completes.
        assertNull(valueAt(queue));
        assertEquals("Thank you for submitting.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // The address is read from the resort's campground-locations node, not from the form
        // schema.
        await(FirebaseDatabase.getInstance().getReference(
                "resort-navigator/campground-locations/resort-a/custom-forms/lost/email").setValue("desk@example.org"));
        CustomFormActivity again = launch(CustomFormActivity.class, open);
        type(again, "Item *", "Red hat");
        settleDraft();
        submit(again);
        Map<String, Object> mail = map(map(valueAt(queue)).values().iterator().next());
        // The resort's address travels as additionalEmail next to the answers.
        assertEquals("desk@example.org", mail.get("additionalEmail"));
        assertEquals("lost", mail.get("formKey"));
        assertEquals("Red hat", value(mail, "item"));
        assertTrue(again.isFinishing());
    }

    /** A schema entry of a type the form does not know shows as a header and is left out of the entry. */
    @Test
    public void anUnknownEntryTypeIsSkippedOnSubmit() throws Exception {
        setUpResort();
        // Index 1 adds a second schema element after the required Item at index 0; the form has no
        // handling for the type "hidden".
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/location-data/system-data/custom-forms/lost/formSchema/1")
                .setValue(Map.of("type", "hidden", "name", "ref", "label", "Reference")));
        CustomFormActivity form = launch(CustomFormActivity.class, ResortNavigatorUtils.getActionIntent("system_form", "lost", app));
        type(form, "Item *", "Blue towel");
        submit(form);
        Map<String, Object> entry = map(map(valueAt("resort-navigator/user-written/resort-a/custom-forms/lost")).values().iterator().next());
        assertEquals("Blue towel", value(entry, "item"));
        assertFalse(entry.containsKey("ref"));
        assertTrue(form.isFinishing());
    }

    /** A closed form no longer follows its schema. */
    @Test
    public void aClosedFormStopsFollowingItsSchema() throws Exception {
        setUpResort();
        // The form is fully set up and then destroyed before its schema changes.
        Robolectric.buildActivity(CustomFormActivity.class, ResortNavigatorUtils.getActionIntent("form", "feedback", app))
                .setup().pause().stop().destroy();
        // Taken before the schema write: if the destroyed form still reacted to the disclaimer, a
        // newer dialog would replace this one.
        Dialog before = ShadowDialog.getLatestDialog();
        await(FirebaseDatabase.getInstance().getReference(
                "resort-navigator/location-data/resort-a/custom-forms/feedback/disclaimer").setValue("Staff only"));
        idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** With no resort chosen yet, a confirmed delete still removes the data and the account. */
    @Test
    public void accountWithNoResortIsDeletedToo() throws Exception {
        String email = "di-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, "secret1", "Di");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        // The data is loaded after sign-in with no selectResort call, so no resort is current when
        // the account screen opens.
        loadDatabase(DB);
        String uid = FirebaseAuth.getInstance().getUid();
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/users/" + uid + "/name").setValue("Di"));
        AppAccountActivity account = launch(AppAccountActivity.class, new Intent());

        button(account, "Delete Account").performClick();
        latestAppCompatDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        assertNull(valueAt("resort-navigator/users/" + uid));
        assertNull(AuthAccounts.find(email));
        assertTrue(account.isFinishing());
    }

    /** Cancelling the confirmation keeps the account and its data. */
    @Test
    public void accountIsDeletedOnlyAfterConfirmation() throws Exception {
        String email = "bo-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, "secret1", "Bo");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        String uid = setUpResort();
        await(FirebaseDatabase.getInstance()
                .getReference("resort-navigator/users/" + uid + "/name").setValue("Bo"));
        AppAccountActivity account = launch(AppAccountActivity.class, new Intent());

        button(account, "Delete Account").performClick();
        // The neutral button is the dialog's cancel choice.
        latestAppCompatDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(2);

        assertEquals("Bo", valueAt("resort-navigator/users/" + uid + "/name"));
        assertNotNull(AuthAccounts.find(email));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertFalse(account.isFinishing());
    }

    /** A signed-out or anonymous user is sent to sign in first, and the screen closes when no one signs in. */
    @Test
    public void loginRequiredScreensSendGuestsToSignIn() throws Exception {
        loadDatabase(DB);
        selectResort("resort-a");
        // With no user at all, the screen at once starts the sign-in screen for a result.
        AppAccountActivity signedOut = launch(AppAccountActivity.class, new Intent());
        ShadowActivity.IntentForResult login = shadowOf(signedOut).getNextStartedActivityForResult();
        assertEquals(AuthUIActivity.class.getName(), login.intent.getComponent().getClassName());

        signInAnonymously();
        AppAccountActivity anonymous = launch(AppAccountActivity.class, new Intent());
        login = shadowOf(anonymous).getNextStartedActivityForResult();
        assertEquals(AuthUIActivity.class.getName(), login.intent.getComponent().getClassName());
        // Back from the login screen still anonymous: the account screen closes.
        shadowOf(anonymous).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(anonymous.isFinishing());

        // A form whose schema requires login asks for it too, and stays once a user has signed in.
        await(FirebaseDatabase.getInstance().getReference(
                "resort-navigator/location-data/resort-a/custom-forms/feedback/requiresLogin").setValue(true));
        CustomFormActivity form = launch(CustomFormActivity.class,
                ResortNavigatorUtils.getActionIntent("form", "feedback", app));
        login = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(AuthUIActivity.class.getName(), login.intent.getComponent().getClassName());
        String email = "cy-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, "secret1", "Cy");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
        // The result is a cancel, but a non-anonymous user is now signed in, so the form stays
        // open.
        shadowOf(form).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(form.isFinishing());
    }

    // ---- helpers ----

    /** Loads the fixture, picks the resort and signs in anonymously unless someone is signed in; gives the uid. */
    private String setUpResort() {
        // The STAFF_UID placeholder is left unreplaced here, so no signed-in user gets canNotify.
        loadDatabase(DB);
        selectResort("resort-a");
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            signInAnonymously();
        }
        return FirebaseAuth.getInstance().getUid();
    }

    /** Starts the app as the launcher does and opens its grid menu; staffUid gets the fixture's staff flags. */
    private GridMenuActivity openMenu(String staffUid) {
        // The replacement is textual across the whole JSON; "nobody" puts the flags on a uid that
        // no test signs in as.
        return openMenuFromLauncher(DB.replace("STAFF_UID", staffUid != null ? staffUid : "nobody"));
    }

    /**
     * Clicks the first tile whose grid_title matches and fails if none does.
     */
    private static void tapGridItem(GridMenuActivity menu, String name) {
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // Laid out first so the RecyclerView binds its tiles as children.
        layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.grid_title)).getText().toString())) {
                tile.performClick();
                return;
            }
        }
        throw new AssertionError("no grid item " + name);
    }

    private static void layOut(View view) {
        // An exact 1080 by 40000 px size is tall enough for these forms to bind every row as a
        // child; the helpers search children, not the adapter.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 40000);
    }

    /** The form row whose title (or header/label text) is the given text. */
    private static LinearLayout row(Activity form, String title) {
        RecyclerView list = form.findViewById(R.id.recyclerView);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // Rows are matched on a leading TextView; rows that start with any other view are
            // skipped.
            if (row.getChildCount() > 0 && row.getChildAt(0) instanceof TextView
                    && title.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no form row " + title);
    }

    /** The text or picker field of a titled row. */
    private static EditText field(Activity form, String title) {
        LinearLayout row = row(form, title);
        // The last child of the row is cast to EditText, so picker fields are EditTexts that open
        // their dialog on click.
        return (EditText) row.getChildAt(row.getChildCount() - 1);
    }

    private static void type(Activity form, String title, String text) {
        field(form, title).setText(text);
    }

    private static void pick(Activity form, String title, int option) {
        // Opens the field's choice dialog and picks by zero-based index.
        field(form, title).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** The button of the form's submit row. */
    private static View button(Activity form, String text) {
        RecyclerView list = form.findViewById(R.id.recyclerView);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only each row's first child is checked, and only a Button with matching text is
            // returned.
            View child = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (child instanceof android.widget.Button && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void submit(Activity form) {
        button(form, "Submit").performClick();
        // Callers assert straight after this, so the idling here must let the whole submission
        // land.
        idle(2);
    }

    /** Draws a stroke on the signature pad. */
    private static void sign(Activity form) {
        // The pad is the row's third child. Down, move and up make one stroke from (10,10) to
        // (120,60), at event times 0, 10 and 20 ms.
        View pad = row(form, "Signature").getChildAt(2);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    /** Lets the form's one-second draft timer (a real timer thread) write the staged answers. */
    private static void settleDraft() throws InterruptedException {
        // 1500 ms leaves half a second over the timer; idle() then runs whatever the write left
        // queued.
        Thread.sleep(1500);
        idle();
    }

    /** Where the storage stand-in keeps the entry's signature (under the files dir of the context FirebaseApp holds). */
    private static File signatureFile(String entryKey) {
        // The file lies under the context's files dir at storage/, then the storage path of
        // forms/signature/feedback/<entry key>/signature.jpg.
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "storage/user-written/resort-a/forms/signature/feedback/" + entryKey + "/signature.jpg");
    }

    /**
     * The refresh icon is the toolbar's first plain ImageView; ImageButtons, such as the
     * navigation button, are skipped.
     */
    private static ImageView refreshIcon(Activity form) {
        ViewGroup toolbar = form.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView && !(toolbar.getChildAt(i) instanceof android.widget.ImageButton)) {
                return (ImageView) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no refresh icon");
    }

    private static androidx.appcompat.app.AlertDialog latestAppCompatDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cast to the AppCompat dialog gives access to getButton; it throws ClassCastException
        // if the latest dialog is of another kind.
        return (androidx.appcompat.app.AlertDialog) dialog;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // An unchecked cast of a database value, which the tests read back as maps from valueAt.
        return (Map<String, Object>) value;
    }

    private static Object value(Map<String, Object> entry, String name) {
        // Each element is stored as a map, and its answer is under "value".
        return map(entry.get(name)).get("value");
    }
}
