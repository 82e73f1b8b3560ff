/*
 * Lists campsite deliveries from the resort's database and opens the order screen for the one
 * tapped. onCreate gets the grid menu item from the intent or, failing that, from saved state. Its
 * dbContext picks the node to list and its name becomes the toolbar title. The FirebaseUI adapter
 * is tied to the activity's lifecycle and copies each snapshot key onto its delivery.
 * onSaveInstanceState keeps the menu item so a recreated screen can restore both settings.
 */
package com.galrodor.resortnavigator.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;

/**
 * Lists the resort's campsite deliveries and opens CampsiteDeliveryOrderActivity for the tapped
 * one. Reached from a grid menu item of type "campsite_delivery"; the deliveries are read from the
 * item's database context under the resort's data, by default "campsite-deliveries" (the node
 * the orders are pushed to under the resort's user-written data).
 */
public class CampsiteDeliveryListingActivity extends BaseAppCompatActivity {

    /**
     * Used when no menu item arrives or the item's dbContext is null.
     */
    private static final String DEFAULT_DB_CONTEXT = "campsite-deliveries";

    /**
     * Null when neither the intent nor saved state supplies it; the title, ad and dbContext then
     * keep their defaults.
     */
    private GridMenuItem gridMenuItem;
    private String mDbContext = DEFAULT_DB_CONTEXT;

    @Override
    protected String getDbContext() {
        return mDbContext;
    }

    @Override
    protected String getScreenTitle() {
        // Falls back to the app name while no title has been set.
        return getSupportActionBar() != null && getSupportActionBar().getTitle() != null
                ? getSupportActionBar().getTitle().toString() : getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the toolbar.
        setContentView(R.layout.activity_simple_item);
        super.onCreate(savedInstanceState);
        new StyleUtils(this).setToolbarAndBackground((Toolbar) findViewById(R.id.toolbar));

        // The intent extra wins; saved state is read only when the intent has no gridMenuItem.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        } else if (savedInstanceState != null) {
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        }
        if (gridMenuItem != null) {
            if (gridMenuItem.getDbContext() != null) {
                mDbContext = gridMenuItem.getDbContext();
            }
            if (getSupportActionBar() != null && gridMenuItem.getName() != null) {
                getSupportActionBar().setTitle(gridMenuItem.getName());
            }
        }

        DatabaseReference locationRef = FirebaseUtils.getDatabaseLocationRef(this);
        // The key of each delivery is its database key; the order screen stores it with the order.
        FirebaseRecyclerOptions<CampsiteDelivery> options = new FirebaseRecyclerOptions.Builder<CampsiteDelivery>()
                .setQuery(locationRef.child(mDbContext), snapshot -> {
                    // The snapshot key is not part of the stored value, so it is copied onto the
                    // model here.
                    CampsiteDelivery delivery = snapshot.getValue(CampsiteDelivery.class);
                    delivery.setKey(snapshot.getKey());
                    return delivery;
                })
                .setLifecycleOwner(this)
                .build();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DeliveryAdapter(options));

        if (gridMenuItem != null) {
            // The ad is keyed by the menu item's unique id, so no ad is shown without a menu item.
            ResortNavigatorUtils.displayAd(null, gridMenuItem.getUniqueId(), locationRef, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so that a recreation whose intent lacks the extra still finds the menu item.
        outState.putParcelable("gridMenuItem", gridMenuItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * One row per delivery in the shared business row layout, title only.
     */
    private class DeliveryAdapter extends FirebaseRecyclerAdapter<CampsiteDelivery, DeliveryAdapter.DeliveryHolder> {

        DeliveryAdapter(FirebaseRecyclerOptions<CampsiteDelivery> options) {
            super(options);
        }

        @NonNull
        @Override
        public DeliveryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
            return new DeliveryHolder(view);
        }

        @Override
        protected void onBindViewHolder(@NonNull DeliveryHolder holder, int position, @NonNull CampsiteDelivery model) {
            holder.title.setText(model.getTitle());
            // Set again on every bind so that the listener holds this row's current delivery, not
            // the one a recycled row showed before.
            holder.row.setOnClickListener(view -> {
                Intent intent = new Intent(CampsiteDeliveryListingActivity.this, CampsiteDeliveryOrderActivity.class);
                // The delivery, key included, goes in the extra named after the CampsiteDelivery
                // class.
                intent.putExtra(CampsiteDelivery.class.getName(), model);
                startActivity(intent);
            });
        }

        class DeliveryHolder extends RecyclerView.ViewHolder {
            final View row;
            final TextView title;

            DeliveryHolder(View view) {
                super(view);
                // Clicks are set on this inner view, so only it is tappable.
                row = view.findViewById(R.id.recreation);
                title = view.findViewById(R.id.list_title);
                // The business row's distance, category and marker are not used here.
                view.findViewById(R.id.list_distance).setVisibility(View.GONE);
                view.findViewById(R.id.list_distance_unit).setVisibility(View.GONE);
                view.findViewById(R.id.list_category).setVisibility(View.GONE);
                view.findViewById(R.id.special_image_view).setVisibility(View.GONE);
            }
        }
    }
}
