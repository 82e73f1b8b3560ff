/*
 * Shows the signed-in user's name and email as read-only fields, with one submit button that
 * deletes the account after a confirmation dialog. When a location is stored, deleteUserData
 * leaves that location's notification topics, waits for a read of the user's subscribed topics,
 * then hands off to removeUser. removeUser deletes the user's database node first, and deletes the
 * Firebase Auth account only inside that removal's completion callback. If the account deletion
 * fails, it asks for the password, re-authenticates with email credentials and tries once more. A
 * successful deletion signs the device in anonymously and closes the screen.
 */
package com.galrodor.resortnavigator.forms;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

public class AppAccountActivity extends LoginRequiredActivity {

    /**
     * Kept as a field so the anonymous listener classes and dialogs below can refer to this
     * Activity.
     */
    private final Activity mContext = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        requiresLogin = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        new StyleUtils(this).setToolbarAndBackground(toolbar);

        buildForm();
    }

    private void buildForm() {

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // The value-changed callback only logs; the submit listener is the only one that acts.
        FormBuilder formBuilder = new FormBuilder(this, recyclerView
                , formElement -> StyleUtils.debugText("onValueChanged")
                , new OnFormSubmitListener() {
            // asks for confirmation before deleting the account
            @Override
            public void onSubmit(FormElementSubmit submitElement) {
                // Cancel just closes the dialog; only Delete Account starts the deletion.
                new AlertDialog.Builder(mContext, R.style.CustomDialog)
                        .setTitle(("Delete User"))
                        .setMessage("Are you certain you want to delete this user and associated data?")
                        .setNeutralButton(("Cancel"), (dialog, which) -> {
                        })
                        .setPositiveButton(("Delete Account"), (dialogInterface, i) -> deleteUserData()).create().show();
            }
        });

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user, the form is left with no elements.
        if (user == null) return;

        FormElementTextSingleLine name = FormElementTextSingleLine.createInstance()
                .setTitle(getString(R.string.name)).setDisabled(true)
                .setValue(user.getDisplayName());

        FormElementTextSingleLine email = FormElementTextSingleLine.createInstance()
                .setTitle(getString(R.string.email)).setDisabled(true)
                .setValue(user.getEmail());

        FormElementSubmit submit = FormElementSubmit.createInstance()
                .setTitle(getString(R.string.delete_account));

        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(name);
        formItems.add(email);
        formItems.add(submit);

        formBuilder.addFormElements(formItems);
    }

    private void deleteUserData() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // An email is needed later to build the password credential for re-authentication, so a
        // user without one is not deleted here.
        if (user == null || user.getEmail() == null) {
            return;
        }

        final String locationID = ResortNavigatorUtils.getLocationID(mContext);
        // With no location stored there are no topics to leave, so data and account go at once.
        if (locationID == null) {
            removeUser(FirebaseUtils.getUserRef(mContext), user);
            return;
        }
        // Leaves the topics for this location before the data that records them is removed.
        FirebaseUtils.unsubscribeToTopics(this, locationID);

        DatabaseReference ref = FirebaseUtils.getUserRef(mContext);
        // With no user reference, nothing is removed and the account stays.
        if (ref == null) return;

        // unsubscribeToTopics moves the topics under the user node once its read of them is
        // answered; this read of the same node is answered after it, so the removal comes last.
        ref.child("campground-locations").child(locationID).child("subscriptions").child("subscribedTopics")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The snapshot itself is unused; this callback only serves to order the removal
                // after the topic move.
                removeUser(ref, user);
            }

            // If the read is cancelled, removeUser is never called, so neither the data nor the
            // account is deleted.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void removeUser(DatabaseReference ref, FirebaseUser user) {
        // The Auth account deletion runs inside the removal's completion callback, so the database
        // node is removed before the account.
        ref.removeValue((error, ref1) ->
                FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(tasks -> {
                    if (tasks.isSuccessful()) {
                        // Leaves the device with an anonymous session before the screen closes.
                        AuthUIActivity.signInAnonymously(this);
                        finish();
                    } else {
                        // A failed delete falls back to a password prompt; the entered password
                        // and the user's stored email form the credential for re-authentication.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
                        builder.setTitle("");
                        builder.setMessage("Please, enter your password:");

                        final EditText input = new EditText(this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        builder.setView(input);

                        builder.setPositiveButton("Delete account", (dialog, which) -> {
                            String userPw = input.getText().toString();
                            AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), userPw);
                            user.reauthenticate(credential).addOnCompleteListener(authTask -> {
                                if (authTask.isSuccessful()) {
                                    // Deletes the same FirebaseUser object once re-authentication
                                    // succeeds; this second attempt offers no further password
                                    // retry.
                                    user.delete().addOnCompleteListener(deleteTasks -> {
                                        if (deleteTasks.isSuccessful()) {
                                            AuthUIActivity.signInAnonymously(mContext);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Error deleting account, please contact the app administrator", Toast.LENGTH_LONG).show();

                                        }
                                    });
                                } else {
                                    // A wrong password only shows a toast. The dialog has already
                                    // closed, so the user must start again from the submit button.
                                    Toast.makeText(getApplicationContext(), "Authentication Failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        });
                        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

                        builder.create().show();
                    }
                }));
    }
}
