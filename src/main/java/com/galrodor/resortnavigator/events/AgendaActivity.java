package com.galrodor.resortnavigator.events;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

/**
 * My agenda, opened from the drawer: lists the items the user added for the current location
 * (favourited events and booked appointments) in start order, using AgendaAdapter.
 */
public class AgendaActivity extends BaseAppCompatActivity {

    /**
     * Header and breadcrumb context of this screen; the header is read from header-info/agenda.
     */
    private static final String DB_CONTEXT = "agenda";
    private AgendaAdapter mAdapter;

    @Override
    protected String getDbContext() {
        return DB_CONTEXT;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.my_agenda);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // content_simple_item holds both recycler_view and empty_view, which AgendaAdapter toggles
        // on this activity.
        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_simple_item, false, DB_CONTEXT);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.my_agenda);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The agenda is kept per user and location (FirebaseUtils.addAgendaItem); without a user
        // or a location there is nothing to list.
        DatabaseReference userLocationRef = FirebaseUtils.getUserLocationRef(this);
        if (userLocationRef == null) {
            TextView emptyView = findViewById(R.id.empty_view);
            emptyView.setText(R.string.you_currently_do_not_have_any_upcoming_items_in_your_agenda);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        // Ordered by start date, because the adapter shows a day header on the first item of each
        // day and expects the items of a day to follow one another.
        Query query = userLocationRef.child("agenda").orderByChild("startDate");
        FirebaseRecyclerOptions<AgendaItem> options =
                new FirebaseRecyclerOptions.Builder<AgendaItem>()
                        .setQuery(query, AgendaItem.class)
                        .build();
        mAdapter = new AgendaAdapter(options, this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }
}
