/*
 * Shows a live list of reward entries read from the database path named in the intent, with the
 * point total passed in the intent shown above it. onCreate picks one query: the user's history
 * ordered by date, or an earn or redeem list ordered by points. A listener on that query refills
 * the shared items list on every change and tells the inner adapter to redraw. The adapter reads
 * rows from items only when it binds them, so items changes only in that callback, just before
 * notifyDataSetChanged. The fields set once in onCreate (menuId, totalPoints, isHistory) steer how
 * each row is formatted.
 */
package com.galrodor.resortnavigator.rewards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One of the three lists behind RewardsDetailActivity's buttons (extras menuId, menuName,
 * totalPoints). "rewards/earn" and "rewards/redeem" are lists of {title, description, points} kept
 * in the rewards database beside rewards/config; "rewards/history" is the user's own point history
 * kept beside the total under scanned-items/.../rewards/<uid>/history, newest first.
 */
public class RewardsListActivity extends AppCompatActivity {

    private String menuId;
    /**
     * Taken from the intent, 0 when absent; a redeem row whose cost is above it is dimmed, e.g.
     * with 500 points a 800-point reward gets alpha 0.5 while a 500-point one stays at full alpha.
     */
    private long totalPoints;
    private boolean isHistory;
    private StyleUtils su;
    private final List<DataSnapshot> items = new ArrayList<>();
    private RewardsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("menuName"));
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        menuId = getIntent().getStringExtra("menuId");
        totalPoints = getIntent().getLongExtra("totalPoints", 0);
        // Decides both which query is built below and how each row is bound.
        isHistory = "rewards/history".equals(menuId);

        TextView pointsTextView = findViewById(R.id.points);
        // Formatted in the device locale, so 12345 prints as "12,345" in a US locale.
        pointsTextView.setText(getString(R.string.rewards_current_points,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(totalPoints)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RewardsAdapter(this);
        recyclerView.setAdapter(mAdapter);

        Query query;
        if (isHistory) {
            // RewardsDetailActivity only offers its buttons to a signed-in user, so the uid is set.
            query = FirebaseUtils.getDatabaseScannedLocationRef(this)
                    .child("rewards")
                    .child(FirebaseAuth.getInstance().getUid())
                    .child("history")
                    .orderByChild("date");
        } else {
            // Sorted by ascending points, so the cheapest entries come first; unlike history, this
            // order is kept as read.
            query = FirebaseUtils.getRewardsDBRef(this).child(menuId).orderByChild("points");
        }
        // Stays attached, so new points (e.g. a scan at an event) show while the list is open.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each callback delivers the whole query result, not a change, so the list is
                // rebuilt from scratch rather than appended to.
                items.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    items.add(child);
                }
                // History is read oldest first and shown newest first.
                if (isHistory) {
                    // The date ordering is ascending, so reversing in place puts the latest entry
                    // at position 0.
                    Collections.reverse(items);
                }
                mAdapter.notifyDataSetChanged();

                TextView emptyView = findViewById(R.id.empty_view);
                // Checked on every update, so the empty view hides as soon as a first entry
                // arrives and shows again if all are removed.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Errors are only logged; the list keeps whatever it last showed.
                StyleUtils.debugText("databaseError", databaseError.getMessage());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as the back button and returns to the screen that opened
        // this one.
        onBackPressed();
        return true;
    }

    /**
     * Rows of the list: title, description or date, and points. History points carry a sign;
     * a reward that costs more than the user's total is dimmed.
     */
    private class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.MyHolder> {

        private final DateTimeFormatter dateFormatter;

        RewardsAdapter(Context context) {
            SharedPreferences sharedPref = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // History dates print in the campground zone, as the agenda does.
            DateTimeZone dateTimeZone = DateTimeZone.forID(sharedPref.getString("campgroundTimeZone", "America/Chicago"));
            dateFormatter = DateTimeFormat.forPattern(context.getString(R.string.written_date_format) + " "
                    + context.getString(R.string.default_time_format)).withZone(dateTimeZone);
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;
            TextView descriptionTextView;
            TextView pointsTextView;

            MyHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.list_title);
                descriptionTextView = itemView.findViewById(R.id.description);
                pointsTextView = itemView.findViewById(R.id.list_points);
            }
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_rewards, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            DataSnapshot item = items.get(position);
            Long points = item.child("points").getValue(Long.class);
            // A row without points counts as 0, which is never dimmed and shows no sign.
            long pointsValue = points != null ? points : 0;
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

            holder.titleTextView.setText(item.child("title").getValue(String.class));
            if (isHistory) {
                Long date = item.child("date").getValue(Long.class);
                holder.descriptionTextView.setText(date != null ? dateFormatter.print(date) : "");
                // Only positive values get a "+", since the formatter already writes the minus: 25
                // shows "+25", -100 shows "-100", and 0 shows "0".
                holder.pointsTextView.setText((pointsValue > 0 ? "+" : "") + nf.format(pointsValue));
            } else {
                String description = item.child("description").getValue(String.class);
                su.htmlToTextView(holder.descriptionTextView, description != null ? description : "");
                holder.pointsTextView.setText(getString(R.string.rewards_points_value, nf.format(pointsValue)));
            }
            // Runs after either branch has filled the text, so a history row without a date, or a
            // reward without a description, shows only its title and points.
            holder.descriptionTextView.setVisibility(TextUtils.isEmpty(holder.descriptionTextView.getText()) ? View.GONE : View.VISIBLE);
            // Set on every bind along with the rest of the row, so a reused holder shows the
            // accent colour on its points.
            holder.pointsTextView.setTextColor(su.getColorAccent());
            // Holders are reused, so the alpha is set on every bind.
            holder.itemView.setAlpha("rewards/redeem".equals(menuId) && pointsValue > totalPoints ? 0.5f : 1f);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
