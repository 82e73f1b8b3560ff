/*
 * Lists campground locations marked as listed in Firebase as tappable rows, and opens the chosen
 * one. onCreate sets a reference location from string resources and reads AppData display flags
 * for the header and rows. It then listens to the amc-dollars config, saving each value, and to a
 * query on campground-locations. Each change of the location data rebuilds every row: it parses
 * the data, records keys as IDs, sorts by ordinal and inflates one view per location. Tapping an
 * active location loads its parameters and starts either ItemDetailActivity or GridMenuActivity
 * with the location as an extra. onDestroy removes the locations listener.
 */
package com.galrodor.resortnavigator.locations;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DollarsConfig;
import com.galrodor.resortnavigator.store.CartListingActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ESPLocationSelector extends BaseActivity {


    /**
     * Read once in onCreate; every rebuild of the rows uses these flags.
     */
    private AppData mAppData;
    private Activity mContext;
    /**
     * Static, so it is shared by all instances and replaced on each data change.
     */
    private static List<CampgroundLocation> jLocations;
    private Query activeLocationsQuery;
    private ValueEventListener locationsListener;
    /**
     * Static and reset from string resources at the start of each onCreate, before super.onCreate
     * runs.
     */
    private static final Location mLocation = new Location("");

    @Override
    protected String getDbContext() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    protected boolean showSearch() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DatabaseReference database = FirebaseUtils.getDatabaseRef(this);

        // Default reference location from resources

        mLocation.setLatitude(Double.parseDouble(getString(R.string.campground_selector_default_lat)));
        mLocation.setLongitude(Double.parseDouble(getString(R.string.campground_selector_default_long)));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esp_location_selector);
        mAppData = AppData.readFromSharedPreferences(this);

        SimpleDraweeView draweeView = findViewById(R.id.expandedImage);
        // When the header flag is false the image is hidden but is still given its URI or fallback
        // drawable.
        if (!mAppData.getDisplaySelectorHeader()) {
            draweeView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mAppData.getHeaderURL())) {
            draweeView.setImageURI(mAppData.getHeaderURL());
        } else {
            draweeView.setImageResource(R.drawable.header);
        }

        mContext = this;
        ResortNavigatorUtils.followSplashScreenClick(this);
        ImageView searchImageView = findViewById(R.id.search_image_view);
        searchImageView.setOnClickListener((v) -> {
            searchAction();
        });
        ImageView menuImageView = findViewById(R.id.hamburgerMenu);
        menuImageView.setOnClickListener((v) -> {
            drawerLayout.openDrawer(GravityCompat.START);
        });

        final DatabaseReference amcDollarsConfigRef = database
                .child("amc-dollars")
                .child("config");

        // The initial value and every later change are saved through
        // DollarsConfig.saveDollarsConfig; errors are ignored.
        ValueEventListener amcDollarsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DollarsConfig amcDollarsConfig = dataSnapshot.getValue(DollarsConfig.class);
                DollarsConfig.saveDollarsConfig(mContext, amcDollarsConfig);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        amcDollarsConfigRef.addValueEventListener(amcDollarsListener);

        DatabaseReference campgroundLocationsJson = database
                .child("campground-locations");

        // keepSynced makes the Firebase client keep its local copy of this node current even when
        // no listener is active.
        campgroundLocationsJson.keepSynced(true);
        // Filtering on listed == true is done by the query; the display order comes from the
        // client-side sort by ordinal.
        activeLocationsQuery = campgroundLocationsJson
                .orderByChild("listed")
                .equalTo(true);


        locationsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A new list on every event means locations removed or unlisted on the server drop
                // out of the rows.
                jLocations = new ArrayList<>();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    CampgroundLocation campgroundLocation = snap.getValue(CampgroundLocation.class);
                    // The snapshot key becomes the location ID, which is later used for event
                    // logging.
                    campgroundLocation.setID(snap.getKey());
                    jLocations.add(campgroundLocation);
                }
                jLocations = sortLocations(jLocations); // Sort on client side

                LinearLayout ll = findViewById(R.id.campground_location);
                // Clearing old rows first keeps a data change from adding duplicate rows.
                ll.removeAllViews();
                // With zero height and weight 1, every row gets an equal share of a vertical
                // container, so three locations each take one third.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f
                );

                for (final CampgroundLocation jLocation : jLocations) {
                    LinearLayout itemParentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_esp_campground_locations, null);
                    ll.addView(itemParentLayout, param);
                    TextView tvName = itemParentLayout.findViewById(R.id.list_title);
                    tvName.setText(jLocation.getName());
                    // The favorite icon is only made visible here; otherwise it keeps its layout
                    // default.
                    if (mAppData.getAllowLocationFavorite()) {
                        itemParentLayout.findViewById(R.id.imageview_favorite).setVisibility(View.VISIBLE);
                    }

                    // Hiding the title also hides the scrim, leaving only the image.
                    if (mAppData.getHideESPTitle()) {
                        itemParentLayout.findViewById(R.id.list_text_layout).setVisibility(View.GONE);
                        itemParentLayout.findViewById(R.id.scrim_layout).setVisibility(View.GONE);
                    }
                    // Location item image
                    SimpleDraweeView cbIcon = itemParentLayout.findViewById(R.id.location_header);

                    ResortNavigatorUtils.setLocalOrRemoteDrawable(cbIcon, mContext, jLocation.getLocalDrawable(), jLocation.getDrawable());

                    float[] results = new float[3];
                    Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                            jLocation.getLatitude(), jLocation.getLongitude(), results);

                    TextView tvLocation = itemParentLayout.findViewById(R.id.list_location);

                    tvLocation.setText(jLocation.getCity() + ", " + jLocation.getState());
                    TextView tvActive = itemParentLayout.findViewById(R.id.active);

                    RelativeLayout layoutLocation = itemParentLayout.findViewById(R.id.location);
                    // Only active locations get a click handler; inactive ones show
                    // location_inactive text and ignore taps.
                    if (jLocation.getActive()) {
                        tvActive.setText(null);
                        layoutLocation.setOnClickListener((v) -> {
                                    // The selected location's parameters are loaded before the
                                    // next activity starts.
                                    FirebaseUtils.loadSelectedCampgroundParams(jLocation, mContext);
                                    Intent intent;
                                    // A null businessOnly counts as false, so such locations open
                                    // the grid menu.
                                    if (jLocation.getBusinessOnly() != null && jLocation.getBusinessOnly()) {
                                        intent = new Intent(mContext, ItemDetailActivity.class);
                                    } else {
                                        intent = new Intent(mContext, GridMenuActivity.class);
                                    }

                                    FirebaseUtils.logViewItemEvent("open_location", jLocation.getID(), mContext, jLocation.getID());
                                    intent.putExtra("currentLocationParcel", jLocation);
                                    mContext.startActivity(intent);
                                }
                        );
                    } else {
                        tvActive.setText(R.string.location_inactive);
                        layoutLocation.setOnClickListener(null); //unset clicklistener
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        activeLocationsQuery.addValueEventListener(locationsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Search filters are reset each time this screen comes back to the foreground.
        FirebaseUtils.resetSearchFilters(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops later data changes from rebuilding rows of a destroyed
        // activity.
        if (locationsListener != null) {
            activeLocationsQuery.removeEventListener(locationsListener);
        }
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<CampgroundLocation> sortLocations(List<CampgroundLocation> locations) {

        // Locations without an ordinal go last
        Collections.sort(
                locations,
                (a, b) -> {
                    // Ordinals 2, null and 1 sort to 1, 2, null; since Collections.sort is stable,
                    // locations without an ordinal keep their query order.
                    if (a.getOrdinal() == null && b.getOrdinal() == null) {
                        return 0;
                    } else if (a.getOrdinal() == null) {
                        return 1;
                    } else if (b.getOrdinal() == null) {
                        return -1;
                    } else {
                        return a.getOrdinal().compareTo(b.getOrdinal());
                    }
                }
        );

        return locations;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart action is handled; every other item returns false without reaching the
        // superclass.
        if (item.getItemId() == R.id.action_cart) {
            startActivity(new Intent(this, CartListingActivity.class));
            return true;
        }
        return false;
    }
}
