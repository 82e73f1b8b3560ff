package com.galrodor.resortnavigator.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.Arrays;

/**
 * Runs the sign-in or logout flow, then copies per-location and app-wide authorization flags from
 * the database into shared preferences before finishing.
 */
public class AuthUIActivity extends AppCompatActivity {
    private static final String TAG = "AuthUIActivity";

    private static final int RC_SIGN_IN = 4001;
    private static final String GOOGLE_TOS_URL = "https://www.google.com/policies/terms/";

    private View mRootView;
    private Activity mActivity;
    private AppData mAppData;
    private int totalAsyncs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_ui);
        setTitle(R.string.app_name);
        mActivity = this;

        mRootView = findViewById(R.id.root);
        mAppData = AppData.readFromSharedPreferences(this);

        // currently signed in user, if any
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Logout can be asked for either by the "logout" boolean extra or by a GridMenuItem of
        // type "logout".
        boolean logoutMenuItem = getIntent().getBooleanExtra("logout", false);
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                GridMenuItem item = getIntent().getExtras().getParcelable("gridMenuItem");
                if (item != null && "logout".equals(item.getType())) {
                    logoutMenuItem = true;
                }
            }
        }
        if (logoutMenuItem) {
            // logout if the menu item was logout
            AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> {
                // After signing out, an anonymous session is started at once so the app keeps a
                // database user; the activity finishes without waiting for it, so the session's
                // listener is not tied to the activity.
                signInAnonymously(mActivity);
                Toast.makeText(AuthUIActivity.this, getString(R.string.toast_after_logout), Toast.LENGTH_SHORT).show();
                // no longer needed
                AuthUIActivity.this.finish();
            });
        } else {
            // An existing non-anonymous user skips the sign-in UI and only refreshes
            // authorization; anonymous users are sent to the login screen.
            if (user != null && !user.isAnonymous()) {
                setUserAuthorization(FirebaseAuth.getInstance().getUid(), mActivity);
                return;
            } else {
                // start a login sequence otherwise
                startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build(), new AuthUI.IdpConfig.EmailBuilder().build()))
                        .setLogo(R.mipmap.ic_launcher)
                        .setTosUrl(GOOGLE_TOS_URL)
                        .setIsSmartLockEnabled(true, true)
                        .setTheme(R.style.AppTheme) // Set theme
                        .build(), RC_SIGN_IN
                );
            }
        }
    }

    // Activity Methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            IdpResponse firebaseResponse = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                DatabaseReference dbRef;
                dbRef = FirebaseUtils.getUserRef(mActivity);

                FirebaseAuth auth = FirebaseAuth.getInstance();

                if (dbRef != null) {
                    dbRef.child("name").setValue(auth.getCurrentUser().getDisplayName());
                    updateUser(mActivity, dbRef);
                    // immediately add the selected community to the user's favorites list
                    if (!mAppData.getSelectorEnabled()) {
                        String currentCampgroundKey = mAppData.getcLocationId();
                        DatabaseReference dbCampgroundLocations = dbRef.child("campground-locations").child(currentCampgroundKey);
                        updateUser(mActivity, dbCampgroundLocations);
                    }
                    setUserAuthorization(auth.getUid(), mActivity);
                    return;
                }
            } else {
                // Sign in failed, check response for error code
                if (firebaseResponse == null) {
                    showToast(getString(R.string.sign_in_cancelled));
                    finish();
                    return;
                }

                if (firebaseResponse.getError() != null) {
                    // no internet connection
                    if (firebaseResponse.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                        showToast(getString(R.string.no_internet_connection));
                        finish();
                        return;
                    }

                    if (firebaseResponse.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                        showToast(getString(R.string.unknown_error));
                        finish();
                        return;
                    }
                }
            }

            // Reached for a failure whose error code is neither NO_NETWORK nor UNKNOWN_ERROR, and
            // for a successful result with a null dbRef; the activity stays open.
            showToast(getString(R.string.unknown_sign_in_response));
        }
    }

    private void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Records the login time and the device messaging token under the given node, whether that is
     * the user node or a favorite-location child.
     */
    public static void updateUser(final Activity activity, final DatabaseReference dbUsers) {
        // when a user is logged in, they should be tracked as a user in some way
        // with last login time, and favorites stored within their user.
        dbUsers.child("lastLogin").setValue(System.currentTimeMillis());
        // also store the device's firebase messaging token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                // save the token
                dbUsers.child("fcmToken").setValue(newToken);
            }
        });
    }


    public void setUserAuthorization(String userId, Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("resort_navigator",Context.MODE_PRIVATE);
        String currentLocationJson = sharedPref.getString("currentLocationJson", null);

        // All known flags are reset to false before the reads, so a flag missing from the database
        // ends up denied rather than keeping an old grant.
        removeUserAuthorization(userId, sharedPref);
        String currentCampgroundKey = AppData.getcLocationId(context);
        // A cached location JSON takes priority over the stored location id.
        if (currentLocationJson != null) {
            Gson gson = new Gson();
            CampgroundLocation currentLocation = gson.fromJson(currentLocationJson, CampgroundLocation.class);
            currentCampgroundKey = currentLocation.getID();
        }
        setUserAuthorization(userId, currentCampgroundKey, sharedPref, context);
    }

    public void setUserAuthorization(String userId, final String cLocation, final SharedPreferences sharedPref, final Context context){
        // Two reads run in parallel; each one that ends, read or cancelled, decrements this counter
        // in testAndCompleteLogin, and the login completes only when it reaches 0.
        totalAsyncs = 2;
        // setup follow-up authorization handling
        final String uid = userId;
        // Both callbacks share one editor and each applies it, so the flags are saved whichever
        // read ends last.
        final SharedPreferences.Editor editor = sharedPref.edit();
        FirebaseUtils.getDatabase().getReference().child("user-authorization/users/").child(uid).child(cLocation).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // store the location's user auth flags
                for (DataSnapshot child : snapshot.getChildren()) {
                    Boolean val = child.getValue(Boolean.class);
                    // A null or non-boolean value is stored as false; a grant the app-wide read
                    // has already applied is kept.
                    editor.putBoolean(child.getKey(), (val != null && val)
                            || (totalAsyncs == 1 && sharedPref.getBoolean(child.getKey(), false)));
                }
                editor.apply();
                testAndCompleteLogin(uid, cLocation, context);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // read failed, log a message
                Log.e(TAG, error.toString());
                testAndCompleteLogin(uid, cLocation, context);
            }
        });

        FirebaseUtils.getDatabase().getReference().child("user-authorization/users/").child(uid).child(context.getString(R.string.app_db)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // app-wide auth flags only ever grant access
                for (DataSnapshot child : snapshot.getChildren()) {
                    Boolean val = child.getValue(Boolean.class);

                    // App-wide flags are only ever written as true, so they can add access on top
                    // of the location flags but never take it away.
                    if (val != null && val) {
                        editor.putBoolean(child.getKey(), true);
                    }
                }
                editor.apply();
                testAndCompleteLogin(uid, cLocation, context);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // read failed, log a message
                Log.e(TAG, error.toString());
                testAndCompleteLogin(uid, cLocation, context);
            }
        });

    }

    /**
     * Callbacks run on the main thread, so this plain counter needs no synchronisation; topic
     * subscription and finish() run exactly once, after the second read ends.
     */
    private void testAndCompleteLogin(String uid, String cLocation, Context context) {
        totalAsyncs--;
        if (totalAsyncs ==0) {
            // once both authorization reads are done, subscribe to the location's topics
            if (context.getResources().getBoolean(R.bool.favorite_all_communities) || !AppData.getSelectorEnabled(context)) {
                DatabaseReference dbFavorites = FirebaseUtils.getDatabaseRef(context).child("users").child(uid).child("campground-locations").child(cLocation);
                DatabaseReference dbTopics = FirebaseUtils.getDatabaseRef(context).child("location-data").child(cLocation);
                FirebaseUtils.subscribeToTopics(dbFavorites, dbTopics, cLocation, context);
            }
            finish();
        }
    }

    /**
     * Turns off every flag listed in USER_AUTHORIZATION_ITEMS; the uid is not used.
     */
    public static void removeUserAuthorization(String uid, SharedPreferences sharedPref){
        SharedPreferences.Editor editor = sharedPref.edit();
        for (String authorizationItem : StringConstants.USER_AUTHORIZATION_ITEMS) {
            editor.putBoolean(authorizationItem, false);
        }
        editor.apply();
    }

    /**
     * Creates an anonymous session, clears authorization and the in-house subscription, and, if
     * configured, favorites and subscribes to the current location.
     */
    public static void signInAnonymously(final Activity activity){
        final DatabaseReference dbUsers = FirebaseUtils.getDatabaseRef(activity).child("users");
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final SharedPreferences sharedPref = activity.getSharedPreferences("resort_navigator",Context.MODE_PRIVATE);
        final AppData appData = AppData.readFromSharedPreferences(activity);

        auth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser fbUser = auth.getCurrentUser();

                            if (fbUser != null) {
                                // loop through the auth and disable for all
                                dbUsers.child(auth.getCurrentUser().getUid()).keepSynced(true);
                                updateUser(activity, dbUsers.child(fbUser.getUid()));
                                removeUserAuthorization(fbUser.getUid(), sharedPref);
                                // in house is always switched off once the user is logged out
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("subscribeInHouse", false);
                                editor.apply();
                                FirebaseUtils.updateSubscription(activity, FirebaseUtils.getCampgroundLocationId(activity), "subscribeInHouse", false);

                                // immediately add the selected community to the user's favorites list
                                if (activity.getResources().getBoolean(R.bool.favorite_all_communities) || !appData.getSelectorEnabled()) {
                                    String currentCampgroundKey = appData.getcLocationId();
                                    DatabaseReference dbCampgroundLocations = dbUsers.child(fbUser.getUid()).child("campground-locations").child(currentCampgroundKey);
                                    updateUser(activity, dbCampgroundLocations);
                                    DatabaseReference dbTopics = FirebaseUtils.getDatabaseRef(activity).child("location-data").child(currentCampgroundKey);
                                    FirebaseUtils.subscribeToTopics(dbCampgroundLocations, dbTopics, currentCampgroundKey, activity);
                                }
                            }
                        }
                    }
                });
    }

}
