/*
 * Shows a three-column grid menu built from the Firebase node named by gridDbContext, and filters
 * its items by sign-in state and by the topics the user belongs to. onCreate takes the context and
 * title from intent extras or saved preferences. It then attaches live listeners for the menu
 * items and for the current campground location, and an auth state listener reloads the user's
 * topics from two databases. Menu data, topic data, preference changes and resume all feed
 * updateGridAdapter, which rebuilds the adapter's list in place. A counter of pending loads turns
 * on keepSynced, and the listener maps let onDestroy detach everything.
 */
package com.galrodor.resortnavigator.menu;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridMenuActivity extends BaseActivity {

    /**
     * Bundle key under which the grid's layout manager state is saved in onPause and read back in
     * onResume.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private static final int REQUEST_LOCATION = 1106;
    private static final String TAG = "GridMenuActivity";
    /**
     * Static, so the scroll state saved by one instance is restored by any later instance of this
     * activity, not only by the same one.
     */
    private static Bundle mActivityState;
    private DatabaseReference mLocationDatabase;
    private AppData mAppData;
    private BaseActivity mContext;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private RecyclerView mRecyclerView;
    private GridMenuAdapter mAdapter;
    private Boolean mFirstRun = true;
    /**
     * Database child that holds the menu items; "main-menu" applies only when neither an intent
     * extra nor the saved "defaultGridView" preference supplies another.
     */
    private String gridDbContext = "main-menu";
    /**
     * True for grids opened from another grid item or with a non-default context; such grids skip
     * the location header and the favorite snackbar.
     */
    private boolean isSubMenu = false;
    /**
     * Topic keys whose "users" child contains the current uid, merged from both topic databases; a
     * set, so a topic present in both is stored once.
     */
    private final Set<String> userGroups = new HashSet<>();
    /**
     * Every item read from the menu node, nulls included; authorizedGridMenuItems holds the
     * filtered subset that the adapter shows.
     */
    private final ArrayList<GridMenuItem> gridMenuItems = new ArrayList<>();
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences mSharedPref = null;
    /**
     * Number of first database loads still outstanding; when decrementAndTestAsyncs brings it to
     * zero, keepSynced is turned on.
     */
    private int pendingAsyncs = 0;
    /**
     * Counts the two topic sources; the grid is refreshed from updateTopics once both have
     * reported and this reaches zero.
     */
    private int userGroupsAsyncs = 0;
    /**
     * The adapter holds this same list object, so updateGridAdapter must clear and refill it
     * rather than assign a new list.
     */
    private List<GridMenuItem> authorizedGridMenuItems = new ArrayList<>();
    private FirebaseAuth.AuthStateListener authStateListener;
    // The database listeners this screen keeps, each with the query it listens to; the topic
    // listeners belong to the current user.
    private final Map<ValueEventListener, Query> valueListeners = new HashMap<>();
    private final Map<ValueEventListener, Query> topicListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is set before the base onCreate so it is already available to anything that
        // runs during setup.
        mContext = this;
        super.onCreate(savedInstanceState);
        // Preferences must be loaded before setGridDBContext, which reads and writes
        // "defaultGridView" through mSharedPref.
        mSharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        mAppData = AppData.readFromSharedPreferences(this);
        // Runs before the header setup because gridDbContext is passed to it.
        setGridDBContext();
        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_grid, false, gridDbContext);

        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        if (getIntent().hasExtra("currentScreenTitle")) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("currentScreenTitle"));
            }
        }

        // The permission request is issued only from the snackbar action, and only when Android
        // reports that a rationale should be shown.
        if (mAppData.getRequestLocation()) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                // Display a SnackBar with a button to request the missing permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    Snackbar.make(findViewById(R.id.coordinator_layout), R.string.fine_location_rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, view -> {
                        // Request the permission
                        ActivityCompat.requestPermissions(mContext,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION);
                    }).show();

                }
            }
        }

        // Check if user is signed in
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null && !user.isAnonymous()) {
            // User is logged in, set user authorization
            String uid = user.getUid();
            // Only non-anonymous users have their authorization set here; anonymous and signed-out
            // users skip it.
            new AuthUIActivity().setUserAuthorization(uid, mContext);
        }

        ResortNavigatorUtils.followSplashScreenClick(this);

        // get reference to the RecyclerView from the layout
        mRecyclerView = findViewById(R.id.gridview);

        // Create GridLayoutManager to show 3 vertical columns of views
        mRecyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));

        // Items passed by the caller are shown at once, before the database listener delivers; an
        // empty list leaves the default empty list in place.
        if (getIntent().getExtras() != null && getIntent().hasExtra("menuItems")) {
            ArrayList<GridMenuItem> menuItemArrayList = getIntent().getParcelableArrayListExtra("menuItems");
            if (!menuItemArrayList.isEmpty()) {
                authorizedGridMenuItems = menuItemArrayList;
            }
        }

        // Create the GridMenuAdapter and send the grid menu items list and parent location
        mAdapter = new GridMenuAdapter(authorizedGridMenuItems, mLocation, mContext);
        mRecyclerView.setAdapter(mAdapter);

        // Get Grid Menu Items from Firebase DB
        getGridMenuItems();

        // Every preference change except "currentLocationJson" re-filters the grid. The listener
        // is registered in onResume and unregistered in onPause, so it only runs while the screen
        // is in the foreground.
        listener = (sharedPref, key) -> {
            if (!key.equals("currentLocationJson")) {
                StyleUtils.debugText("updateGridAdapter currentLocationJson");
                updateGridAdapter();
            }
        };

        // Each auth state change reloads the user's topics, which in turn refreshes the grid.
        authStateListener = firebaseAuth -> getUserGroups();
        mAuth.addAuthStateListener(authStateListener);

        // Uses the location already loaded by the base class, falling back to the id stored in
        // AppData when none is loaded.
        String cLocationKey = (mLocation != null ? mLocation.getID() : mAppData.getcLocationId());
        // add event listener for current location data
        // use addValueEventListener, rather than addListenerForSingleValueEvent, to sync FB with changes
        pendingAsyncs++;
        Query locationQuery = FirebaseUtils.getDatabaseRef(mContext)
                .child("campground-locations")
                .child(cLocationKey);
        valueListeners.put(locationQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot locationDataSnapshot) {
                        // save existing Favorite value to restore later after read from FB DB
                        // (none yet when the base class has not loaded a location)
                        Boolean favorite = mLocation != null && mLocation.getFavorite();
                        CampgroundLocation location = locationDataSnapshot.getValue(CampgroundLocation.class);
                        // A missing location node yields null. In that case nothing is applied, the
                        // current location is kept and the pending count is not decreased, so
                        // keepSynced is never turned on.
                        if (location != null) {
                            mLocation = location;
                            mLocation.setFavorite(favorite);
                            mLocation.setID(locationDataSnapshot.getKey());
                            FirebaseUtils.loadSelectedCampgroundParams(mLocation, mContext);
                            // Colors are reloaded before setActivityTheme so the theme and header
                            // use the new location's parameters.
                            su.reloadColors(mContext);
                            setActivityTheme();
                            decrementAndTestAsyncs();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }), locationQuery);


    }

    @Override
    protected void setActivityTheme() {
        // Runs the base theme first, then redraws the location header and checks the favorite
        // prompt for the newly loaded location.
        super.setActivityTheme();
        setHeader();
    }


    @Override
    protected String getDbContext() {
        // The main menu takes the current campground id as its context; every other grid uses its
        // own node name.
        if (gridDbContext.equals("main-menu")) {
            return FirebaseUtils.getCampgroundLocationId(this);
        }
        else {
            return gridDbContext;
        }
    }


    @Override
    protected String getScreenTitle() {
        ActionBar supportActionBar = getSupportActionBar();
        // Prefers the action bar title, which onCreate may have set from "currentScreenTitle", and
        // falls back to the activity title.
        CharSequence title = supportActionBar != null ? supportActionBar.getTitle() : getTitle();
        return title.toString();
    }


    @Override
    protected boolean showSearch() {
        return true;
    }


    /**
     * Attaches a live listener on the menu node; every change replaces gridMenuItems completely
     * and re-filters, so deleted items disappear too.
     */
    private void getGridMenuItems() {
        pendingAsyncs++;
        Query menuQuery = mLocationDatabase.child(gridDbContext);
        valueListeners.put(menuQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                gridMenuItems.clear();
                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                    // A child that cannot be read as a GridMenuItem can be null; it is still added
                    // here and skipped later by updateGridAdapter.
                    GridMenuItem gridMenuItem = childDataSnapshot.getValue(GridMenuItem.class);
                    gridMenuItems.add(gridMenuItem);
                }
                StyleUtils.debugText("updateGridAdapter get gridmenu");
                updateGridAdapter();
                decrementAndTestAsyncs();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        }), menuQuery);
    }


    /**
     * Called once per snapshot from each of the two topic sources. A topic counts for the user
     * when its "users" child has the uid as a key, for example topics/general/users/<uid>.
     */
    private void updateTopics(@NonNull DataSnapshot dataSnapshot, String uid) {
        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
            // postSnapshot is each topic (e.g., general)
            if (postSnapshot.child("users").hasChild(uid)) {
                String key = postSnapshot.getKey();
                userGroups.add(key);
            }
        }
        // The first refresh waits for both sources: userGroupsAsyncs goes from 2 to 1 on the first
        // snapshot and from 1 to 0 on the second, which triggers updateGridAdapter.
        if (--userGroupsAsyncs == 0) {
            StyleUtils.debugText("updateGridAdapter updateTopics");
            updateGridAdapter();
        }
        decrementAndTestAsyncs();
    }


    private void getUserGroups() {
        // Reads the uid at call time so both listeners compare against the user who triggered this
        // auth change.
        final String uid = mAuth.getUid();
        // Groups are cleared and the old user's topic listeners removed on every auth change. The
        // old user's topics therefore never authorize items for a new user.
        userGroups.clear();
        FirebaseUtils.removeListeners(topicListeners);
        if (uid != null) {
            // Two more first loads are pending, one for the campground topics and one for the
            // system-data topics.
            pendingAsyncs += 2;
            userGroupsAsyncs = 2;
            // Check if current user has permission to see topic and then update userGroups
            DatabaseReference configRef = mLocationDatabase.child("messages-config/topics");
            topicListeners.put(configRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    updateTopics(dataSnapshot, uid);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            }), configRef);
            //Check original (non-campground) FB DB for topic permissions
            DatabaseReference database = FirebaseUtils.getDatabaseLocationRefWithID(this, "system-data");
            topicListeners.put(database.child("messages-config/topics").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    updateTopics(dataSnapshot, uid);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            }), database.child("messages-config/topics"));
        } else {
            // there are no user groups to check
            StyleUtils.debugText("updateGridAdapter no ug");
            // With no uid, topic membership is not checked, so the grid is filtered with an empty
            // userGroups set.
            updateGridAdapter();
        }
    }


    /**
     * Rebuilds the visible list from the last menu snapshot with the current sign-in state and
     * topics, then redraws the whole grid.
     */
    private void updateGridAdapter() {
        authorizedGridMenuItems.clear();
        for (GridMenuItem gridMenuItem : gridMenuItems) {
            if (gridMenuItem != null) {
                if (isAuthorized(gridMenuItem.getAuth())) {
                    authorizedGridMenuItems.add(gridMenuItem);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * The parameter is the item's auth list and shadows the field; this.userGroups is the user's
     * topic set. For a signed-in, non-anonymous user, "isLoggedOut" hides the item and
     * "isLoggedIn" shows it. Otherwise the item is shown if ResortNavigatorUtils.isAuthorized
     * accepts it or it shares a topic with the user. For example, ["staff"] is shown when the
     * user's topics contain "staff".
     */
    private boolean isAuthorized(List<String> userGroups) {
        // Check if user is signed in
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && !user.isAnonymous() && userGroups != null) {
            if (userGroups.contains("isLoggedOut")) {
                return false;
            }
            if (userGroups.contains("isLoggedIn")) {
                return true;
            }
            if (ResortNavigatorUtils.isAuthorized(userGroups, mContext)) {
                return true;
            }
            for (int i=0; i<userGroups.size(); i++) {
                if (this.userGroups.contains(userGroups.get(i))) {
                    return true;
                }
            }
            return false;
        }
        // Reached by signed-out or anonymous users, and by signed-in users whose item has no auth
        // list. A null or empty list shows the item to everyone.
        if (userGroups == null) {
            return true;
        }
        if (userGroups.isEmpty()) {
            return true;
        }
        // Items marked "isLoggedOut" are shown only to signed-out or anonymous users; any other
        // group list hides the item from them.
        if (userGroups.contains("isLoggedOut")) {
            return true;
        }
        return false;
    }


    /**
     * Resolves which menu node to load, whether this grid is a sub-menu, and whether the
     * navigation drawer is enabled.
     */
    private void setGridDBContext() {
        // Determine the grid's database context and title from the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null && getIntent().hasExtra("gridDbContext")) {
            gridDbContext = getIntent().getStringExtra("gridDbContext");
            // Only the two top-level menus are remembered as the default, so a later launch
            // without an extra reopens the last one of them.
            if (gridDbContext.equals("main-menu") || gridDbContext.equals("staff-menu")) {
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("defaultGridView", gridDbContext);
                editor.apply();
            } else {
                drawerMenuEnabled = false;
                isSubMenu = true;
            }
        } else {
            gridDbContext = mSharedPref.getString("defaultGridView", gridDbContext);
        }
        if (extras != null) {
            // When extras exist, this extra (default true) decides the drawer state; only the
            // "gridMenuItem" branch below forces it off afterwards.
            drawerMenuEnabled = extras.getBoolean("drawerMenuEnabled", true);
            if (getIntent().hasExtra("gridMenuItem")) {
                drawerMenuEnabled = false;
                GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                // A "gridMenuItem" extra overrides any context chosen above, so the sub-menu loads
                // the node named by that item.
                gridDbContext = gridMenuItem.getDbContext();
                setTitle(gridMenuItem.getName());
                isSubMenu = true;
            } else if (getIntent().hasExtra("currentLocationParcel")) {
                CampgroundLocation campgroundLocation = getIntent().getExtras().getParcelable("currentLocationParcel");
                if (campgroundLocation != null) {
                    setTitle(campgroundLocation.getName());
                }
            }
        }
    }


    /**
     * Top-level grids show the location title and header image; sub-menus keep their own title and
     * header. The favorite check runs for both.
     */
    private void setHeader() {
        if (!isSubMenu) {
            HeaderInfo headerInfo = null;
            String headerInfoJson = mSharedPref.getString("currentLocationHeaderInfo", null);
            if (headerInfoJson != null) {
                Gson g = new Gson();
                HeaderInfo hi = g.fromJson(headerInfoJson, HeaderInfo.class);
                // Saved header info is used only when its community key matches the current
                // location id, so a header stored for another campground is ignored.
                if (mLocation.getID() != null && hi != null && mLocation.getID().equals(hi.getCommunityKey())) {
                    headerInfo = hi;
                }
            }

            if (mContext.getSupportActionBar() != null) {
                mContext.getSupportActionBar().setTitle(mLocation.getName());
            }

            if (headerInfo != null) {
                ResortNavigatorUtils.setHeaderWithHeaderInfo(mContext, headerInfo);
            } else if (mLocation.getLocalDrawable() != null &&
                    mContext.findViewById(R.id.header_slider).getVisibility() == View.GONE &&
                    mContext.findViewById(R.id.youtube_player).getVisibility() == View.GONE) {
                ResortNavigatorUtils.setLocalOrRemoteDrawable(
                        (SimpleDraweeView) mContext.findViewById(R.id.ic_search),
                        this, mLocation.getLocalDrawable(),
                        mLocation.getDrawable());
            }
            // The collapsing toolbar is looked up and styled only on the first call; later theme
            // reloads reuse it.
            if (mCollapsingToolbarLayout == null) {
                mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
                su.setCollapsableToolbarAndBackground(mCollapsingToolbarLayout);
            }
        }
        checkIsFavorite();
    }


    @Override
    protected void onPause() {
        super.onPause();
        mSharedPref.unregisterOnSharedPreferenceChangeListener(listener);
        // A new bundle is written on every pause, so onResume restores the most recent scroll
        // position.
        mActivityState = new Bundle();
        if (mRecyclerView.getLayoutManager() != null) {
            Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mActivityState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        mSharedPref.registerOnSharedPreferenceChangeListener(listener);
        StyleUtils.debugText("updateGridAdapter get resume");
        // Re-filters on return because the sign-in state or preferences may have changed while the
        // screen was away.
        updateGridAdapter();
        mAuth = FirebaseAuth.getInstance();
        // mFirstRun check keeps ad from always showing
        ResortNavigatorUtils.displayAd(findViewById(R.id.nested_scroll_view), gridDbContext,
                mLocationDatabase, this, mFirstRun);
        mFirstRun = false;
        // A missing or empty saved state leaves the grid at its current scroll position.
        if (mActivityState != null && !mActivityState.isEmpty() && mRecyclerView.getLayoutManager() != null) {
            Parcelable listState = mActivityState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }


    @Override
    protected void onDestroy() {
        // The auth and database listeners go with the screen, so none updates it once destroyed.
        mAuth.removeAuthStateListener(authStateListener);
        FirebaseUtils.removeListeners(valueListeners);
        FirebaseUtils.removeListeners(topicListeners);
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // An empty result array means the request was interrupted, and then nothing is
            // recorded.
            if (grantResults.length > 0) {
                DatabaseReference dbUserRef = FirebaseUtils.getUserRef(mContext);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission to location requested and was granted
                    new SubscriptionGeofence("currentGuest").buildSubscriptionGeofence("", mContext);
                    if (dbUserRef != null) {
                        dbUserRef.child("notificationPermissions").setValue(true);
                    }
                } else {
                    // A plain denial that can still be asked again records nothing; only "do not
                    // ask again" shows the toast and stores false.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Permission denied with checking "Do not ask again".
                        Toast.makeText(mContext, getString(R.string.fine_location_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                        if (dbUserRef != null) {
                            dbUserRef.child("notificationPermissions").setValue(false);
                        }
                    }
                }
            }
        }
    }


    /**
     * Called once per loaded snapshot. With the menu, location and both topic loads pending, the
     * count is 4, and keepSynced is enabled on the location database only after the fourth
     * decrement.
     */
    private void decrementAndTestAsyncs() {
        pendingAsyncs--;
        if (pendingAsyncs == 0) {
            mLocationDatabase.keepSynced(true);
        }
    }


    /**
     * The prompt is considered only when the location is not yet a favorite and the location
     * selector is enabled.
     */
    private void checkIsFavorite() {
        StyleUtils.debugText("mLocation.getFavorite()", mLocation.getFavorite());
        if (!mLocation.getFavorite() && mAppData.getSelectorEnabled()) {
            displayFavoriteSnackbar();
        }
    }


    private void displayFavoriteSnackbar() {
        // Also requires favorites to be allowed and a top-level grid; the location's favorite flag
        // is checked again for the case of a direct call.
        if (mAppData.getAllowLocationFavorite() && !isSubMenu && !mLocation.getFavorite()) {
            // Display favorite snackbar
            Snackbar fSnackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.location_favorite, 10000);
            fSnackbar.setActionTextColor(su.getColorAccent())
                    .setAction(R.string.add_favorite, view -> {
                            // Any signed-in user, anonymous included, can save the favorite; with
                            // no user the tap does nothing.
                            if (mAuth.getCurrentUser() != null) {
                                FirebaseUtils.setCommunityFavorite(mContext, mLocation.getID(),
                                        true, mLocation);
                                // The local flag is set at once and the location parameters
                                // reloaded, so the screen reflects the favorite without waiting
                                // for a database round trip.
                                mLocation.setFavorite(true);
                                FirebaseUtils.loadSelectedCampgroundParams(mLocation, mContext);
                            }
                    }).show();
        }
    }


}
