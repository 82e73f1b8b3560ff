/*
 * Binds the history items built by HuntHistoryActivity's parser to rows of the business list
 * layout. Each item is a one-entry map from a submission key to that submission's step entries.
 * onBindViewHolder shows the key as a formatted time, hides the distance and image views, and
 * hands the entry back to the activity's navigateToStepList when the row is tapped.
 */
package com.galrodor.resortnavigator.hunts;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//use FirebaseRecyclerAdapter to bind to FirebaseUI
public class HuntHistoryAdapter extends FirebaseRecyclerAdapter<Map<String, Map<String,HuntSubmission>>, HuntHistoryAdapter.MyHolder> {

    private HuntHistoryActivity activity;

    HuntHistoryAdapter(FirebaseRecyclerOptions<Map<String, Map<String,HuntSubmission>>> options, HuntHistoryActivity activity) {
        super(options);
        this.activity = activity;
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, Map<String, Map<String,HuntSubmission>> model) {
        Log.i("HuntHistoryAdapter.java",model.toString());
        // The parser puts exactly one entry in each item, so index 0 of both lists is that
        // submission.
        List<String> submittedOnList = new ArrayList<>(model.keySet());
        List<Map<String,HuntSubmission>> submissionMapList = new ArrayList<>(model.values());

        // The key is read as milliseconds since the epoch; Long.parseLong throws
        // NumberFormatException if it is not a base-10 long. The date pattern comes from a string
        // resource and is formatted with the US locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(activity.getString(R.string.form_date_format), Locale.US);
        Calendar submittedOn = Calendar.getInstance();
        submittedOn.setTimeInMillis(Long.parseLong(submittedOnList.get(0)));
        holder.titleTextView.setText(activity.getString(R.string.submitted_on, dateFormat.format(submittedOn.getTime())));

        // Distance, unit and special image are hidden on every bind, since history rows have no
        // values for them.
        holder.distanceTextView.setVisibility(View.GONE);
        holder.distanceUnitTextView.setVisibility(View.GONE);

        holder.specialImageView.setVisibility(View.GONE);

        holder.recreationRelativeLayout.setOnClickListener(v -> activity.navigateToStepList(submittedOnList.get(0), submissionMapList.get(0)));

    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
        return new MyHolder(view);
    }

    public static class MyHolder extends RecyclerView.ViewHolder{
        public TextView titleTextView;
        TextView distanceTextView;
        TextView distanceUnitTextView;
        TextView categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        ImageView specialImageView;

        /**
         * Looks up each row view once, so binding does not search the layout again.
         */
        public MyHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.list_title);
            distanceTextView = itemView.findViewById(R.id.list_distance);
            distanceUnitTextView = itemView.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = itemView.findViewById(R.id.list_category);
            recreationRelativeLayout = itemView.findViewById(R.id.recreation);
            specialImageView = itemView.findViewById(R.id.special_image_view);
        }
    }
}
