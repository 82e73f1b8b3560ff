/*
 * Shows one category of businesses as a list read from the database path a GridMenuItem gives.
 * onCreate recovers that item from a full intent extra, then saved state, then bare path and title
 * extras, and finishes when none supplies one. It then watches the icon configuration node, and
 * each change builds a new BusinessAdapter over the category path with the fresh snapshot after
 * stopping the previous adapter. onDestroy removes that watcher and stops the current adapter, and
 * onSaveInstanceState keeps the item for recreation.
 */
package com.galrodor.resortnavigator.business;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class BusinessListingActivity extends BaseAppCompatActivity {
    GridMenuItem gridMenuItem;
    private DatabaseReference listIconsRef;
    private ValueEventListener listIconsListener;
    private BusinessAdapter adapter;

    /**
     * Both this and getScreenTitle read gridMenuItem, which is assigned in onCreate only after
     * super.onCreate returns.
     */
    @Override
    protected String getDbContext() {
        return gridMenuItem.getDbContext();
    }

    @Override
    protected String getScreenTitle() {
        return gridMenuItem.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An item passed in the intent takes priority over one saved in the instance state.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        } else if (savedInstanceState!= null) {
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        } else if (getIntent().getExtras() != null && getIntent().hasExtra("gridDbContext")) {
            gridMenuItem = new GridMenuItem();
            gridMenuItem.setDbContext(getIntent().getExtras().getString("gridDbContext"));
            gridMenuItem.setName(getIntent().getExtras().getString("currentScreenTitle"));
            gridMenuItem.setUniqueId(getIntent().getExtras().getString("gridDbContext"));
        }

        if (gridMenuItem == null) {
            finish();
            return;
        }

        // Falls back to the item's id when it carries no database path.
        String dbContext = gridMenuItem.getDbContext() != null ? gridMenuItem.getDbContext() : gridMenuItem.getId();

        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_simple_item, false, dbContext);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(gridMenuItem.getName());
        }

        DatabaseReference mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        final BusinessListingActivity mContext = this;
        final String finalDbContext = dbContext;
        // This listener stays registered until the screen is destroyed, so every change to the
        // icon config builds a new adapter and replaces the list.
        listIconsRef = mLocationDatabase.child("config/business/listIcons");
        listIconsListener = listIconsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot listIconsSnap) {
                // The category's records live directly under this path of the location database.
                DatabaseReference businessDatabase = mLocationDatabase.child(finalDbContext);

                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));


                FirebaseRecyclerOptions<Business> businesses = new FirebaseRecyclerOptions.Builder<Business>()
                        .setQuery(businessDatabase, Business.class).build();

                // The old adapter stops its query before being replaced, so only one adapter keeps
                // feeding the list.
                if (adapter != null) {
                    adapter.stopListening();
                }
                adapter = new BusinessAdapter(businesses, finalDbContext, listIconsSnap);
                adapter.startListening();
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // The ad is chosen by the item's unique id and reads from the same location database.
        ResortNavigatorUtils.displayAd(null, gridMenuItem.getUniqueId(), mLocationDatabase, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference and listener are set together, so checking the listener covers both; when
        // onCreate finished early both are null and nothing is removed.
        if (listIconsListener != null) {
            listIconsRef.removeEventListener(listIconsListener);
        }
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so the second branch in onCreate can rebuild the item when the intent lacks it.
        outState.putParcelable("gridMenuItem", gridMenuItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean showSearch() {
        return true;
    }
}
