/*
 * Runs sign-in by e-mail link and copies the signed-in user's permission flags from the realtime
 * database into shared preferences. The form sends the e-mail to the "getUserData" callable
 * function. If the reply says the address is unknown, the form asks for a display name and sends a
 * second request; any other reply is treated as a sent link. completeSignIn runs after a link
 * sign-in. It writes the user's name and records, then resets every authorization flag to false
 * before reading the granted flags for the current campground location and the app database key. A
 * completion handler, when given, is called once that single database read finishes or is
 * cancelled.
 */
package com.galrodor.resortnavigator.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.LoadingDialog;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class EmailLinkAuthActivity extends BaseAppCompatActivity {

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    protected String getDbContext() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read before the intent is checked. A user who is already signed in and not
        // anonymous skips the form: their flags are refreshed and the activity finishes.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Intent intent = getIntent();
        // The "logout" extra returns the user to an anonymous session instead of showing the
        // form. finish() does not stop onCreate, so the layout below is still built before the
        // activity closes.
        if (intent.getBooleanExtra("logout", false)) {
            AuthUIActivity.signInAnonymously(this);
            finish();
        } else if (user != null && !user.isAnonymous()) {
            try {
                // Uses the overload with no completion handler, so nothing waits for the flags to
                // load. The catch exists only because that overload declares InterruptedException.
                EmailLinkAuthActivity.setUserAuthorization(FirebaseAuth.getInstance().getUid(), this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }

        StyleUtils styleUtils = new StyleUtils(this);

        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.activity_email_link_auth, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Login");
        }

        Button nextButton = findViewById(R.id.next_button);
        nextButton.setBackgroundColor(styleUtils.getColorAccent());

        nextButton.setOnClickListener(v -> {
            TextView emailLogin = findViewById(R.id.email_login);
            String email = emailLogin.getText().toString();
            if (!isValidEmail(email)) {
                Toast.makeText(this, getString(R.string.invalid_email_address), Toast.LENGTH_LONG).show();
                return;
            }

            TextView displayName = findViewById(R.id.display_name_login);
            String name = displayName.getText().toString();
            // The name field's visibility doubles as the step marker. It only becomes visible
            // after a reply reporting an unknown user, so a visible field means this click is the
            // account-creation request.
            boolean showName = displayName.getVisibility() == View.VISIBLE;
            if (showName && TextUtils.isEmpty(name)) {
                Toast.makeText(this, getString(R.string.user_name_empty), Toast.LENGTH_LONG).show();
                return;
            }

            // The address is stored before the network call, so it is saved whatever the call
            // returns.
            SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            prefs.edit().putString("loginEmail", email).apply();

            ResortNavigatorUtils.closeKeyboard(this);
            LoadingDialog dialog = new LoadingDialog(this);
            Map<String, Object> params = new HashMap<>();
            // The first request uses "loginLink" and the second, with a name, uses "uid".
            String type = showName ? "uid" : "loginLink";
            params.put("type", type);
            params.put("email", email);
            params.put("name", name);
            params.put("template", "sendBasicAppAuth");
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("getUserData")
                    .call(params)
                    .continueWith(task -> {
                        dialog.dismissDialog();
                        // The reply is reduced to its string form. A null payload becomes an empty
                        // string and so falls to the link-sent branch.
                        String data =  task.getResult().getData() != null ?  task.getResult().getData().toString() : "";
                        // Unknown e-mail: ask for a display name so an account can be created
                        if (data.contains("auth/user-not-found")){
                            displayName.setVisibility(View.VISIBLE);
                            displayName.requestFocus();
                            nextButton.setText(R.string.create_account);
                            // Locking the e-mail field keeps the second request on the same
                            // address the server rejected.
                            emailLogin.setEnabled(false);
                        } else {
                            Toast.makeText(this, getString(R.string.magic_link_sent), Toast.LENGTH_LONG).show();
                            finish();
                        }
                        return "result";
                    });

        });
    }

    /**
     * Null or empty input returns false before Android's e-mail address pattern is applied.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Expects a current Firebase user. The display name goes to the user node first. The user
     * record is updated, and when the location selector is off so is its copy under the fixed
     * campground location. Authorization is loaded last, and the handler runs from that database
     * callback.
     */
    public static void completeSignIn(Activity context, AuthenticationCompletionHandler authenticationCompletionHandler) {
        StyleUtils.debugText("Successfully signed in with email link!");
        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        userRef.child("name").setValue(auth.getCurrentUser().getDisplayName());
        AuthUIActivity.updateUser(context, userRef);
        if (!AppData.getSelectorEnabled(context))  {
            String cLocationId = AppData.getcLocationId(context);
            AuthUIActivity.updateUser(context, userRef.child("campground-locations").child(cLocationId));
        }
        setUserAuthorization(auth.getUid(), context, authenticationCompletionHandler);
    }

    /**
     * Passes a null handler, so nothing is notified when the read ends.
     */
    private static void setUserAuthorization(String uid, Context context) throws InterruptedException {
        setUserAuthorization(uid, context, null);
    }

    private static void setUserAuthorization(String uid, Context context, AuthenticationCompletionHandler authenticationCompletionHandler) {
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String cLocationJson = prefs.getString("currentLocationJson", null);
        // Every flag is reset before the asynchronous read. A flag the database does not grant
        // therefore ends up false instead of keeping a value left by an earlier session.
        removeUserAuthorization(prefs);

        // A location saved as "currentLocationJson" takes priority over AppData's id. For example,
        // if that JSON holds a location whose ID is "x", flags stored under "x" are read.
        String cLocationId = AppData.getcLocationId(context);
        if (cLocationJson != null) {
            Gson gson = new Gson();
            CampgroundLocation location = gson.fromJson(cLocationJson, CampgroundLocation.class);
            cLocationId = location.getID();
        }
        setUserAuthorization(uid, cLocationId, prefs, context, authenticationCompletionHandler);
    }

    /**
     * The database read only starts here. Topic subscription runs straight after, without waiting
     * for the flags, whenever all communities are favourited or the selector is off.
     */
    public static void setUserAuthorization(String uid, String cLocationId, SharedPreferences prefs, Context context, AuthenticationCompletionHandler authenticationCompletionHandler) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        checkEachAuthFromDatabase(uid, cLocationId, prefsEditor, context, authenticationCompletionHandler);
        if (context.getResources().getBoolean(R.bool.favorite_all_communities) || !AppData.getSelectorEnabled(context)) {
            FirebaseUtils.subscribeToTopics(
                    FirebaseUtils.getDatabaseRef(context).child("users").child(uid).child("campground-locations").child(cLocationId),
                    FirebaseUtils.getDatabaseRef(context).child("location-data").child(cLocationId),
                    cLocationId,
                    context);
        }
    }

    private static void checkEachAuthFromDatabase(String uid, String cLocation, SharedPreferences.Editor prefsEditor,
                                                  Context context, AuthenticationCompletionHandler authenticationCompletionHandler) {
        DatabaseReference userAuthRef = FirebaseUtils.getDatabase().getReference();
        // One read of user-authorization/users/<uid>; each direct child is keyed by a location id
        // or a database name.
        userAuthRef.child("user-authorization/users/").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Only the current location's child and the child named by app_db are used,
                    // and each boolean under them becomes a preference of the same key. For
                    // example, with {loc1:{someFlag:true}, loc2:{other:true}} and location loc1,
                    // only someFlag is set true.
                    if (cLocation.equals(snapshot.getKey()) || context.getString(R.string.app_db).equals(snapshot.getKey())) {
                        for (DataSnapshot authSnapshot : snapshot.getChildren()) {
                            Boolean authorized = authSnapshot.getValue(Boolean.class);
                            // A missing value counts as not authorized.
                            authorized = authorized != null ? authorized : false;
                            prefsEditor.putBoolean(authSnapshot.getKey(), authorized);
                        }
                    }
                }
                // One apply writes all granted flags. It comes after the reset's apply, so granted
                // keys override the false values.
                prefsEditor.apply();
                if (authenticationCompletionHandler != null) {
                    authenticationCompletionHandler.completeAuth();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancellation the flags stay as reset. The handler still runs, so completion
                // is reported either way.
                if (authenticationCompletionHandler != null) {
                    authenticationCompletionHandler.completeAuth();
                }
            }
        });
    }


    /**
     * Writes false for each key in USER_AUTHORIZATION_ITEMS; keys outside that list are left
     * unchanged.
     */
    public static void removeUserAuthorization(SharedPreferences prefs) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (String option: StringConstants.USER_AUTHORIZATION_ITEMS) {
            prefsEditor.putBoolean(option, false);
        }
        prefsEditor.apply();
    }
}
