package com.galrodor.resortnavigator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.DetailButtonUtils;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Template of the item detail screens: the header shell with the layout in layoutId, then, when
 * getModel finds something to show, buildContent runs the setHeader, setDescription,
 * createButtons and setRightColumn hooks.
 *
 * Without a subclass it is the business detail screen (activity_business_detail): the record at
 * the "itemDetailPath" extra under the current location is read once and shown with its header
 * image, description, address, hours, call, map and website buttons and a favorite button.
 */
public class ItemDetailActivity extends LoginRequiredActivity {

    /**
     * Layout inflated into the header shell; subclasses may set another before super.onCreate.
     */
    protected int layoutId = R.layout.content_item_detail;
    protected AppCompatActivity mContext;
    protected StyleUtils su;

    /**
     * The business shown: its key and title, and its detail record with the phone and website,
     * which the Location model does not hold.
     */
    private Business business;
    private Location businessDetail;
    private String phone;
    private String website;
    private String itemDetailPath;
    private boolean favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // The layout is set before super.onCreate, so BaseAppCompatActivity finds the toolbar.
        su = ResortNavigatorUtils.setupActvityWithHeader(this, layoutId, false);
        super.onCreate(savedInstanceState);
        if (getModel()) {
            buildContent();
        }
    }

    /**
     * (Re)builds the page from the model.
     */
    protected void buildContent() {
        setHeader();
        setDescription();
        createButtons();
        setRightColumn();
    }

    /**
     * Reads the business detail record once and builds the page when it arrives; returns false
     * since nothing can be shown before that. The path comes from the "itemDetailPath" extra; a
     * business-only community (only a "currentLocationParcel" extra) is read from
     * business-detail/<community id>, the path actions use for a business key.
     */
    protected Boolean getModel() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        itemDetailPath = extras.getString("itemDetailPath");
        if (TextUtils.isEmpty(itemDetailPath)) {
            CampgroundLocation community = extras.getParcelable("currentLocationParcel");
            if (community == null) {
                return false;
            }
            itemDetailPath = "business-detail/" + community.getID();
        }
        Business parcelBusiness = extras.getParcelable("itemDetailParcelable");
        String businessId = extras.getString("businessId");
        FirebaseUtils.getDatabaseLocationRef(this).child(itemDetailPath)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        businessDetail = snapshot.getValue(Location.class);
                        if (businessDetail == null) {
                            return;
                        }
                        business = parcelBusiness != null ? parcelBusiness : snapshot.getValue(Business.class);
                        if (TextUtils.isEmpty(business.getId())) {
                            business.setId(businessId != null ? businessId : snapshot.getKey());
                        }
                        phone = snapshot.child("phone").getValue(String.class);
                        website = snapshot.child("website").getValue(String.class);
                        if (getIntent().getBooleanExtra("analyticsOpenBusiness", false)) {
                            FirebaseUtils.logViewItemEvent("open_business", business.getTitle(), mContext);
                        }
                        buildContent();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
        return false;
    }

    protected void setHeader() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(businessDetail.getTitle());
        }
        ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) findViewById(R.id.ic_search), this,
                businessDetail.getLocalDrawable(), businessDetail.getDrawable());
    }

    /**
     * The description with the address lines below it.
     */
    protected void setDescription() {
        su.htmlToTextView((TextView) findViewById(R.id.description), businessDetail.getDescription());
        ((TextView) findViewById(R.id.address)).setText(businessDetail.getAddress());
        ((TextView) findViewById(R.id.city)).setText(businessDetail.getCity());
        ((TextView) findViewById(R.id.state)).setText(businessDetail.getState());
        ((TextView) findViewById(R.id.zip)).setText(businessDetail.getZip());
    }

    protected void createButtons() {
        LinearLayout buttonBar = findViewById(R.id.button_bar);
        buttonBar.removeAllViews();
        createCallButton(phone, businessDetail.getTitle(), buttonBar);
        createMapButton(businessDetail, null, buttonBar);
        createWebsiteButton(website, businessDetail.getTitle(), buttonBar);
        createFavoriteButton();
    }

    /**
     * The opening hours, unless the business is always open or has none. Subclasses without a
     * business detail leave the column as it is.
     */
    protected void setRightColumn() {
        if (businessDetail == null || businessDetail.getHours() == null || businessDetail.getHours().isEmpty()
                || Boolean.TRUE.equals(businessDetail.getAlways())) {
            return;
        }
        findViewById(R.id.hours_detail).setVisibility(View.VISIBLE);
        findViewById(R.id.hours_container).setVisibility(View.VISIBLE);
        su.buildHoursText(businessDetail.getHours(), (TextView) findViewById(R.id.hours), (TextView) findViewById(R.id.days), false);
    }

    /**
     * Favoriting needs a user and a current community. The user's flag is kept at
     * users/<uid>/detail-pages/favorites/<business id>; FirebaseUtils.updateDetailFavorites also
     * keeps the favorites list that the favorites screen shows.
     */
    private void createFavoriteButton() {
        DatabaseReference userRef = FirebaseUtils.getUserRef(this);
        LinearLayout favoriteBar = findViewById(R.id.favorite_bar);
        favoriteBar.removeAllViews();
        if (userRef == null || FirebaseUtils.getCampgroundLocationId(this) == null) {
            return;
        }
        DatabaseReference favoriteRef = userRef.child("detail-pages").child("favorites").child(business.getId());
        Button button = su.createButton(getString(R.string.add_favorite), R.drawable.baseline_star_white_36, favoriteBar, this);
        favoriteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                favorite = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                button.setText(favorite ? R.string.remove_favorite : R.string.add_favorite);
                button.setOnClickListener(v -> {
                    favorite = !favorite;
                    FirebaseUtils.updateDetailFavorites(FirebaseAuth.getInstance().getUid(), favoriteRef, business,
                            mContext, favorite, itemDetailPath);
                    button.setText(favorite ? R.string.remove_favorite : R.string.add_favorite);
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * The community passed in the intent, else the stored one.
     */
    protected CampgroundLocation getCampgroundLocation() {
        CampgroundLocation location = getIntent().getParcelableExtra("currentLocationParcel");
        return location != null ? location : ResortNavigatorUtils.getCampgroundLocation(this);
    }

    /**
     * Adds a call button when there is a phone number.
     */
    protected void createCallButton(String phone, String title, LinearLayout bar) {
        DetailButtonUtils.createCallButton(su, this, phone, title, bar);
    }

    protected void createMapButton(Location item, Location resortLocation, LinearLayout bar) {
        DetailButtonUtils.createMapButton(su, this, item, resortLocation, bar);
    }

    protected void createWebsiteButton(String url, String title, LinearLayout bar) {
        DetailButtonUtils.createWebsiteButton(su, this, url, title, bar);
    }
}
