/*
 * Makes an abstract activity base that wraps each subclass layout in a navigation drawer and keeps
 * a "current location" that drives the drawer header and items. A subclass calls setContentView,
 * which nests its layout inside activity_base and then runs onCreateDrawer. onCreateDrawer takes
 * the location from an intent parcel, from JSON stored in shared preferences, or from a one-time
 * database fetch of the configured location, and builds the header through setActivityTheme. On
 * every resume, setupDrawer rebuilds the item map from first items, optional guest,
 * private-section and order entries, and last items, with asynchronous Firebase callbacks
 * refreshing it.
 */
package com.galrodor.resortnavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.SocialMedia;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BaseActivity code base for set up the drawer for the menu, used on almost all (all that need the drawer) activities
 *
 * Extends BaseAppCompatActivity
 */
public abstract class BaseActivity extends BaseAppCompatActivity {
    /**
     * Initializing All the variables that needed the entire activities lifecycle
     */
    private static final String TAG = "BaseActivity";
    /**
     * Checked once in onCreateDrawer, which may also turn it off for GridMenuActivity. When false,
     * drawerToggle is never created, so every later toggle call is guarded by this flag.
     */
    protected boolean drawerMenuEnabled = true;
    protected DrawerLayout drawerLayout;
    /**
     * Static, so it is shared by all instances and reassigned to the newest activity each time
     * onCreateDrawer runs.
     */
    protected static StyleUtils su;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private SharedPreferences sharedPref;
    /**
     * Insertion order is the drawer order: first items, then guest, private-section, main menu and
     * order entries, then last items. A repeated put keeps the key's first position.
     */
    private Map<String, Map<String, String>> mItems = new LinkedHashMap<>();
    /**
     * The same list instance handed to the DrawerAdapter is cleared and refilled in place rather
     * than reassigned.
     */
    private List<Map.Entry<String, Map<String, String>>> mEntryItems = null;
    /**
     * Set by the orders callback in setupDrawer and read by getAllDrawerItems.
     */
    private boolean mHasOrders = false;
    AppData mAppData;
    /**
     * Kept across resumes, so a rebuild triggered by the orders callback still sees the sections
     * loaded earlier.
     */
    private DataSnapshot mPrivateSectionsSnapshot = null;
    protected CampgroundLocation mLocation;
    View mHeader;
    View mFooter;

    /**
     * This function is to set up the drawer on the activity and load the current location
     */
    private void onCreateDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        su = new StyleUtils(this);

        setSupportActionBar(toolbar);
        // App settings are re-read each time a layout is set, so the grid-menu, selector and
        // favorites flags reflect the stored values.
        mAppData = AppData.readFromSharedPreferences(this);

        // The toolbar title defaults to the app name unless the launching intent carries
        // "menuName".
        String menuName = getString(R.string.app_name);
        if(getIntent().getExtras() != null && getIntent().hasExtra("menuName")) {
            menuName = getIntent().getStringExtra("menuName");
        }

        // enable ActionBar app icon to behave as action to toggle nav drawer
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(menuName);
        }

        // setting to see if the drawerMenuEnabled, now default is true
        // if the grid menu is disabled, enableGridMenu is false so disable the menu in GridMenuActivity
        if (!drawerMenuEnabled || (getLocalClassName().trim().endsWith("GridMenuActivity") && !mAppData.getEnableGridMenu())) {
            drawerMenuEnabled = false;
        }
        if (drawerMenuEnabled) {
            // Create drawerToggle class and add it to the drawer
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            };
            drawerLayout.addDrawerListener(drawerToggle);
            // set the toolbar navigation icon once the toolbar has been laid out
            if(toolbar != null) {
                toolbar.post(() -> {
                    toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.outline_menu_white_shadow_24, null));
                    toolbar.setNavigationContentDescription(R.string.app_drawer);
                });
            }
        }
        // This must be assigned before any setActivityTheme call below, because setActivityTheme
        // adds header and footer views to this list.
        drawerList = findViewById(R.id.left_drawer);
        // getting sharedPref and database reference and the edit reference
        // so we can read the sharedPref and get the location object from localstorage
        // and the location ID configured in the app data
        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // The editor is final because the database callback further down writes through it later.
        final SharedPreferences.Editor editor = sharedPref.edit();
        DatabaseReference databaseRef = FirebaseUtils.getDatabaseRef(this);
        String currentLocationJson = sharedPref.getString("currentLocationJson", null);
        String configLocationID = mAppData.getcLocationId();
        // if there is an extras on this activity to retrieve a parcel object, then get the location
        // check to see if the location is a favorite and then return to sharedPref as the currentLocation object
        if (getIntent().getExtras() != null && getIntent().hasExtra("currentLocationParcel")) {
            mLocation = getIntent().getParcelableExtra("currentLocationParcel");
            // The favorite flag comes from the stored ID set, and the parcel's location becomes
            // the current location for later activities.
            Set<String> favorites = sharedPref.getStringSet("communityFavorites", new HashSet<>());
            mLocation.setFavorite(favorites.contains(mLocation.getID()));
            editor.putString("currentLocationJson", (new Gson()).toJson(mLocation));
            editor.putStringSet("communityFavorites", favorites);
            editor.putString("currentLocationID", mLocation.getID());
            editor.apply();
            Log.d(TAG,"Getting Location From Parcel: " + mLocation.getID());
            setActivityTheme();
        // if there is currentLocation already in the sharedPref, get it here
        } else if(currentLocationJson != null && !currentLocationJson.equals("")) {
            mLocation = (new Gson()).fromJson(currentLocationJson, CampgroundLocation.class);
            Log.d(TAG,"Getting Location From Temp: " + mLocation.getID());
            setActivityTheme();
        // otherwise load the configured location from the database
        } else if(!mAppData.getSelectorEnabled() && !configLocationID.equals("")) {
            Log.d(TAG,"Getting Location From Config: " + configLocationID);
            // The result arrives asynchronously, so onResume's setupDrawer can run before
            // mLocation is set. In that case the orders lookup, which needs a location, is skipped
            // on that pass.
            databaseRef.child("campground-locations").child(configLocationID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // setting the currentLocation to sharedPref for next to be used in other activities
                    mLocation = dataSnapshot.getValue(CampgroundLocation.class);
                    if(mLocation != null) {
                        setActivityTheme();
                        // The configured location is marked favorite without being added to the
                        // communityFavorites set.
                        mLocation.setFavorite(true);
                        editor.putString("currentLocationJson", (new Gson()).toJson(mLocation));
                        editor.putString("currentLocationID", mLocation.getID());
                        editor.apply();
                    }
                }
                // A cancelled read leaves mLocation null and the header unbuilt.
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        }
    }

    /**
     * This function is to build the drawer header and footer from the current location: name, address, phone, and social media links
     */
    protected void setActivityTheme() {
        FirebaseUtils.updateLocationRef(this);
        // The header from an earlier call is removed first, so repeated calls replace it instead
        // of stacking a second header.
        drawerList.removeHeaderView(mHeader);
        mHeader = getLayoutInflater().inflate(R.layout.drawer_list_header, null);

        mHeader.findViewById(R.id.drawer_background_header).setBackgroundColor(su.getColorBackground());
        ((TextView) mHeader.findViewById(R.id.header_resort_name)).setText(mLocation.getName());

        if(mLocation.getDisplayAddress()) {
            // For example, address "1 Main St", city "Lake", empty state and zip "12345" give "1
            // Main St\nLake 12345": the comma is added only when a state follows the city.
            String fullAddress = TextUtils.isEmpty(mLocation.getAddress()) ? "" : mLocation.getAddress() + "\n";
            fullAddress += TextUtils.isEmpty(mLocation.getCity()) ? "" : mLocation.getCity() + (TextUtils.isEmpty(mLocation.getState()) ? "" : ", ");
            fullAddress += TextUtils.isEmpty(mLocation.getState()) ? "" : mLocation.getState();
            fullAddress += TextUtils.isEmpty(mLocation.getZip()) ? "" : " " + mLocation.getZip();
            ((TextView) mHeader.findViewById(R.id.header_address)).setText(fullAddress);
            TextView headerPhone = mHeader.findViewById(R.id.header_phone);
            // A non-empty phone is shown underlined. Tapping it opens a "tel:" URI with
            // ACTION_VIEW. An empty phone hides the view.
            if (!TextUtils.isEmpty(mLocation.getPhone())) {
                SpannableString ss = new SpannableString(mLocation.getPhone());
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                headerPhone.setText(ss);
                headerPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is read at click time, so it follows whatever mLocation holds
                        // then.
                        String phoneURL = "tel:" + mLocation.getPhone();
                        Intent callIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(phoneURL));
                        startActivity(callIntent);
                    }
                });
            } else {
                headerPhone.setVisibility(View.GONE);
            }
        } else {
            // With display address off, the whole address block, phone included, is hidden.
            mHeader.findViewById(R.id.address_layout).setVisibility(View.GONE);
        }
        LinearLayout socialMediaBar = mHeader.findViewById(R.id.social_media_bar);
        if(mLocation.getSocialMedia() != null && mLocation.getSocialMedia().size() > 0) {
            for(final SocialMedia socialMedia : mLocation.getSocialMedia()) {
               SimpleDraweeView socialButton = new SimpleDraweeView(this);
               // Each button gets width 0 with weight 1 and a square aspect, so the buttons share
               // the bar's width equally.
               int mediaSize = (int) getResources().getDimension(R.dimen.social_media_size);
               socialButton.setLayoutParams(new LinearLayout.LayoutParams(0, mediaSize, 1));
               socialButton.setAspectRatio(1);
               socialButton.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
               // A null entry still gets an empty button added below, which keeps the spacing of
               // the other buttons.
               if(socialMedia != null) {
                   // With no drawable set, a bundled icon named ic_<site in lower case>_shadow_24
                   // is looked up by name; otherwise the image is loaded from the drawable set.
                   if(socialMedia.getDrawable() == null || socialMedia.getDrawable().equals("")) {
                       // getSite must be non-null for toLowerCase. If no drawable matches that
                       // name, getIdentifier returns 0.
                       socialButton.setActualImageResource(getResources().getIdentifier("ic_" + socialMedia.getSite().toLowerCase() + "_shadow_24", "drawable", getPackageName()));
                   } else {
                       socialButton.setImageURI(Uri.parse(socialMedia.getDrawable()));
                   }
                   socialButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // The link target is read when the button is clicked.
                           Intent mediaIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(socialMedia.getUrl()));
                           startActivity(mediaIntent);
                       }
                   });
               }
               socialMediaBar.addView(socialButton);
            }
        } else {
            socialMediaBar.setVisibility(View.GONE);
        }
        // The header is added as not selectable. Item positions in the list still count it, so the
        // first data item is at position 1.
        drawerList.addHeaderView(mHeader, null, false);
        // The footer is swapped the same way as the header so that repeated calls keep a single
        // footer.
        drawerList.removeFooterView(mFooter);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooter = inflater.inflate(R.layout.drawer_list_footer, null, false);
        drawerList.addFooterView(mFooter);
    }

    @Override
    protected void onResume() {
        // The drawer is rebuilt on every resume, before the superclass call, so sign-in changes
        // made in other screens show up on return.
        setupDrawer();
        super.onResume();
    }

    /**
     * let the drawer toggle handle the item first when the drawer is enabled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerMenuEnabled) {
            // The toggle gets the home button first. Other items fall through to the superclass.
            return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerMenuEnabled) {
            // Syncs the toggle's indicator with the drawer's restored open or closed state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (drawerMenuEnabled) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // The subclass layout is inflated into the content_frame of activity_base, so
        // activity_base is what actually becomes the content view.
        DrawerLayout fullView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout activityContainer = fullView.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResId, activityContainer, true);

        super.setContentView(fullView);
        // This runs after the content view is set, because onCreateDrawer looks up drawer_layout,
        // toolbar and left_drawer in that view.
        onCreateDrawer();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * checking the snapshot to see if the snapshot has a child active and if is true
     */
    private Boolean checkSectionActive(DataSnapshot snapshot) {
        // The hasChild check covers a missing flag. A stored "active" value must be a boolean,
        // because it is cast and unboxed.
        return snapshot.hasChild("active") && (Boolean)snapshot.child("active").getValue();
    }

    /**
     * this function is to check whether the user with the given id is active in the section snapshot
     */
    private Boolean checkSectionUser(DataSnapshot snapshot, String id) {
        // The user entry lives at users/<id>/active inside the section, and the section counts
        // only when that flag is true.
        String userPath = "users/" + id;
        return snapshot.hasChild(userPath) && Boolean.valueOf(snapshot.child(userPath).hasChild("active")) &&
                (Boolean)snapshot.child(userPath).child("active").getValue();
    }

    /**
     * putting the title and the community id into a Map for further usage in using the sections
     */
    private Map<String, String> getMap(String title, String communityId) {
        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        // communityId is stored only when given, so its absence marks an entry that is not tied to
        // a community.
        if(communityId != null) {
            map.put("communityId", communityId);
        }
        return map;
    }

    /**
     * builds the first drawer items: favorites and community change when the selector is enabled, and my agenda
     */
    private Map<String, Map<String, String>> getFirstItems() {
        Map<String, Map<String, String>> firstItems = new LinkedHashMap<>();
        // These entries appear only with the selector and favorites enabled and not on the
        // selector screen itself. This branch needs mLocation to be non-null.
        if(mAppData.getSelectorEnabled() && mAppData.getAllowLocationFavorite() && !getClass().getName().equals(mAppData.getLocationSelectorClass())) {
            Set<String> favorites = sharedPref.getStringSet("communityFavorites", new HashSet());
            // A missing favorites set is treated like a favorite, so "remove" is offered.
            if (favorites == null || favorites.contains(mLocation.getID())) {
                firstItems.put("remove_from_favorites", getMap(getString(R.string.remove_from_favorites), null));
            } else {
                firstItems.put("add_to_favorites", getMap(getString(R.string.add_to_favorites), null));
            }
            firstItems.put("change_community", getMap(getString(R.string.drawer_item_find_another_resort), null));
        }
        if(!getClass().getName().equals(mAppData.getLocationSelectorClass()) && mAppData.getEnableMyAgenda()) {
            firstItems.put("myAgenda", getMap(getString(R.string.my_agenda), null));
        }
        return firstItems;
    }

    /**
     * builds the last drawer items for notifications, settings, account, login and logout depending on the FirebaseUser
     */
    private Map<String, Map<String, String>> getLastItems(FirebaseUser fUser) {
        Map<String, Map<String, String>> lastItems = new LinkedHashMap<>();
        // The selector screen gets a notifications entry and the system notification settings.
        // Every other screen gets the in-app notification settings.
        if(mAppData.getSelectorEnabled() && getClass().getName().equals(mAppData.getLocationSelectorClass())) {
            lastItems.put("notifications", getMap(getString(R.string.drawer_item_notifications), null));
        }
        if(getClass().getName().equals(mAppData.getLocationSelectorClass())) {
            lastItems.put("notifications_system_settings", getMap(getString(R.string.drawer_item_notification_settings), null));
        } else {
            lastItems.put("notifications_settings", getMap(getString(R.string.drawer_item_notification_settings), null));
        }
        // Only a signed-in, non-anonymous user gets account and logout entries. Otherwise login is
        // offered unless the simplified mode is on.
        if(fUser != null && !fUser.isAnonymous()) {
            lastItems.put("app_account", getMap(getString(R.string.app_account), null));
            lastItems.put("logout", getMap(getString(R.string.drawer_item_logout), null));
        } else if(!mAppData.getAndroidSimplify()) {
            lastItems.put("login", getMap(getString(R.string.drawer_item_login), null));
        }
        return lastItems;
    }

    /**
     * Setting up the drawer list with its adapter, loading orders and private sections for the signed in user
     */
    private void setupDrawer() {
        final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        // The list starts from the previous mItems, so the drawer shows the last known items until
        // the rebuilds below replace them.
        mEntryItems = new ArrayList<Map.Entry<String, Map<String, String>>>(mItems.entrySet());
        final DrawerAdapter mAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, mEntryItems);
        // Anonymous users also trigger this lookup. Its callback rebuilds the list through
        // getAllDrawerItems, even after the synchronous path below.
        if(fUser != null && mLocation != null && mLocation.getID() != null) {
            FirebaseUtils.getUserRef(this).child("campground-locations").child(mLocation.getID()).child("orders").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot locationOrders) {
                    mHasOrders = locationOrders.hasChildren();
                    getAllDrawerItems(fUser, mAdapter);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        }
        if(fUser != null && !fUser.isAnonymous()) {
            // The query only returns sections whose hasCommunitySection is true.
            FirebaseUtils.getDatabaseRef(this).child("private-sections").orderByChild("hasCommunitySection").equalTo(true).addListenerForSingleValueEvent(
                new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mPrivateSectionsSnapshot = snapshot;
                    // Both callbacks rebuild the whole list. Whichever arrives second sees both
                    // mHasOrders and the snapshot, because both are fields.
                    getAllDrawerItems(fUser, mAdapter);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("ERROR: " + databaseError.getMessage());
                }
            });
        } else {
            // With no user or an anonymous user, the list is built at once from the first and last
            // items only.
            mItems.clear();
            mItems.putAll(getFirstItems());
            mItems.putAll(getLastItems(fUser));
            mEntryItems.clear();
            mEntryItems.addAll(mItems.entrySet());
        }
        drawerList.setAdapter(mAdapter);
        // Forces a redraw, because the synchronous path above changed mEntryItems after the
        // adapter was created.
        mAdapter.notifyDataSetChanged();

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // show the selected drawer item
                String item = (String) drawerList.getAdapter().getItem(position);
                Toast.makeText(getBaseContext(), item, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * rebuilds all the drawer items for the FirebaseUser and refreshes the DrawerAdapter
     */
    private void getAllDrawerItems(FirebaseUser fUser, DrawerAdapter mAdapter) {
        boolean canViewGuestMenu = false;
        List<String> authItems = Arrays.asList(StringConstants.USER_AUTHORIZATION_ITEMS);
        Boolean userAuthorized = ResortNavigatorUtils.isAuthorized(authItems, this);
        mItems.clear();
        mItems.putAll(getFirstItems());

        // A guest entry appears only for authorized users whose default grid view is not
        // "main-menu". It has no community for the configured location, and the location ID
        // otherwise, the latter only when the selector is enabled.
        if(mLocation != null && userAuthorized && !sharedPref.getString("defaultGridView", "main-menu").equals("main-menu")) {
            if(mLocation.getID().equals(mAppData.getcLocationId())) {
                mItems.put("guest_view", getMap(getString(R.string.drawer_item_main_menu), null));
            } else if(mAppData.getSelectorEnabled()) {
                mItems.put("guest_view", getMap(getString(R.string.drawer_item_main_menu), mLocation.getID()));
            }
        }
        if(mPrivateSectionsSnapshot != null && mPrivateSectionsSnapshot.hasChildren()) {
            for(DataSnapshot snapshot: mPrivateSectionsSnapshot.getChildren()) {
                String communityId = (String)snapshot.child("communityId").getValue();
                // For example, with location "A", a section of community "A" and default grid view
                // "main-menu", the section is skipped even when active for the user. With
                // "staff-menu" it is listed.
                if(checkSectionActive(snapshot) && checkSectionUser(snapshot, fUser.getUid())) {
                    if(mLocation == null || !mLocation.getID().equals(communityId) || sharedPref.getString("defaultGridView", "main-menu").equals("staff-menu")) {
                        mItems.put(snapshot.getKey(), getMap((String)snapshot.child("title").getValue(), communityId));
                    }
                }
                // The current location's section enables the guest menu whether or not the section
                // or the user is active.
                if(mLocation != null && mLocation.getID().equals(communityId)){
                    canViewGuestMenu = true;
                }
            }
            // Without the selector, a main_menu entry pointing at the configured location is added
            // once any matching section was found.
            if(canViewGuestMenu && !mAppData.getSelectorEnabled()) {
                mItems.put("main_menu", getMap(getString(R.string.drawer_item_main_menu), mAppData.getcLocationId()));
            }
        }
        if(mHasOrders) {
            mItems.put("orders", getMap(getString(R.string.orders), null));
        }
        // The last items go in after orders, so account and login entries always end the list.
        mItems.putAll(getLastItems(fUser));
        mEntryItems.clear();
        mEntryItems.addAll(mItems.entrySet());
        mAdapter.notifyDataSetChanged();
    }

}
