/*
 * Shows the signed-in user's saved actions for the current community in a live list. onCreate
 * picks the screen title, then builds a FirebaseUI adapter over the user's favourites node and
 * attaches it to the RecyclerView. The adapter receives data only between onStart and onStop. When
 * there is no user or no community, onCreate returns before making an adapter, and both lifecycle
 * methods then do nothing.
 */
package com.galrodor.resortnavigator.favorites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Action;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;

/**
 * Lists the user's favourite detail pages of the current community, kept as actions under
 * users/<uid>/detail-pages/favorites-list/<location> (FirebaseUtils.updateDetailFavorites). A tap
 * opens the page.
 */
public class FavoritesActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate returns early, which is why onStart and onStop check it before use.
     */
    FavoritesAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        // A grid menu item sends its name as "menuName"; an action sends "title", which may be
        // empty.
        String title = getIntent().getStringExtra("menuName");
        // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one both
        // fall through. For example, menuName "" with title "Saved" gives "Saved", and if both are
        // empty the default string is used.
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("title");
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.title_activity_favorites);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // Without a signed-in user or a community there is no list to show.
        DatabaseReference userRef = FirebaseUtils.getUserRef(this);
        String campgroundLocation = FirebaseUtils.getCampgroundLocationId(this);
        // Returning here leaves the RecyclerView with no layout manager and no adapter, so only
        // the toolbar shows.
        if (userRef == null || campgroundLocation == null) {
            return;
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Every child under detail-pages/favorites-list/<location> of the user's node becomes one
        // row, read as an Action.
        FirebaseRecyclerOptions<Action> options = new FirebaseRecyclerOptions.Builder<Action>()
                .setQuery(userRef.child("detail-pages").child("favorites-list").child(campgroundLocation), Action.class)
                .build();
        mAdapter = new FavoritesAdapter(options);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdapter != null) {
            // The FirebaseUI adapter delivers rows only while it is listening, so this call must
            // be paired with stopListening in onStop.
            mAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like back and returns to the previous screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
