/*
 * A RecyclerView adapter fed by FirebaseUI query options that shows each Hunt as a title-only row
 * in the business list layout. It hides the distance and special-image views. Tapping a row opens
 * the grading activity when the user may score and the adapter was built for an admin context;
 * otherwise it opens the detail activity. In both cases the Hunt is passed as a parcelable extra.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class HuntAdapter extends FirebaseRecyclerAdapter<Hunt, HuntAdapter.MyHolder> {

    private Context mContext;
    private boolean userCanScore;
    private boolean adminContext;

    /**
     * The preferences are read once here, so later changes to them are not seen by this adapter;
     * the context must be an Activity, because the click handler casts it to start activities.
     */
    HuntAdapter(FirebaseRecyclerOptions<Hunt> options, Context context, boolean isAdmin) {
        super(options);
        mContext = context;
        adminContext = isAdmin;
        SharedPreferences userPreferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Either preference flag grants scoring; if both are missing, the default is false.
        userCanScore = userPreferences.getBoolean("canScan", false) || userPreferences.getBoolean("isAdmin", false);


    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, final Hunt model) {
        Log.i("HuntAdapter.java", model.toString());
        holder.titleTextView.setText(model.getTitle());
        // Hunts have no distance, so these views are hidden on every bind, including recycled
        // rows.
        holder.distanceTextView.setVisibility(View.GONE);
        holder.distanceUnitTextView.setVisibility(View.GONE);

        holder.specialImageView.setVisibility(View.GONE);

        // set the onClickListener: scorers in an admin context open grading, others open details
        holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both conditions are required; for example, a user with the isAdmin preference
                // but an adapter built with isAdmin false opens the detail screen.
                if (userCanScore && adminContext) {
                    Intent intent = new Intent(view.getContext(), HuntGradingActivity.class);
                    // model is final so the listener can capture the row's own Hunt; both paths
                    // use request code 1 and the same extras.
                    intent.putExtra("itemDetailParcelable", model);
                    intent.putExtra("itemType", "hunt");
                    ((Activity) mContext).startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(view.getContext(), HuntDetailActivity.class);
                    intent.putExtra("itemDetailParcelable", model);
                    intent.putExtra("itemType", "hunt");
                    ((Activity) mContext).startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Reuses the business list-item layout, and the holder looks up that layout's view ids.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);

        return new MyHolder(view);
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView distanceTextView;
        TextView distanceUnitTextView;
        TextView categoryTimeTextView;
        ImageView specialImageView;

        RelativeLayout recreationRelativeLayout;

        public MyHolder(View itemView) {
            super(itemView);
            // bind text views
            titleTextView = itemView.findViewById(R.id.list_title);
            distanceTextView = itemView.findViewById(R.id.list_distance);
            distanceUnitTextView = itemView.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = itemView.findViewById(R.id.list_category);

            recreationRelativeLayout = itemView.findViewById(R.id.recreation);

            specialImageView = itemView.findViewById(R.id.special_image_view);
        }

    }

}
