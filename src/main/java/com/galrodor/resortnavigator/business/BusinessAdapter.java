/*
 * Fills a RecyclerView with business records streamed from a Firebase Realtime Database query, one
 * row per record. The constructor takes the query options, the database path the records come from
 * and a snapshot of the icon configuration. onCreateViewHolder inflates a row and also loads the
 * user's display settings and the icon size, which binding then reads. onBindViewHolder sets the
 * title, optional distance, configured icons, category and special marker, and wires a tap that
 * opens the detail screen with the record and its database path.
 */
package com.galrodor.resortnavigator.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class BusinessAdapter extends FirebaseRecyclerAdapter<Business, BusinessAdapter.MyHolder> {
    /**
     * Database path of the listed records; distance is hidden when it is "dining-resort", and it
     * is joined with the record id to build the detail path sent on tap.
     */
    private final String dbContext;
    /**
     * Icon configuration keyed by icon name, each child holding an "active" flag and a "url"; it
     * is only set in the constructor, so newer configuration needs a new adapter.
     */
    private DataSnapshot listIconsSnap;
    /**
     * Read in onCreateViewHolder rather than per bind, so settings changes reach rows only when
     * new holders are created.
     */
    private AppData mAppData;
    /**
     * One shared size-and-margin object reused by every icon view this adapter creates.
     */
    LinearLayout.LayoutParams lp;
    private Context mContext;

    public BusinessAdapter(
            @NonNull FirebaseRecyclerOptions<Business> options, String dbContext, DataSnapshot listIconsSnap) {
        super(options);
        this.dbContext = dbContext;
        this.listIconsSnap = listIconsSnap;
    }

    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mAppData = AppData.readFromSharedPreferences(mContext);
        int leftMargin = 8;
        int topMargin = 0;
        int rightMargin = 8;
        int bottomMargin = 0;
        // Icons are squares of the list_favorite_image_dimens size, with 8-pixel side margins,
        // since setMargins takes pixels.
        int dimension = (int) mContext.getResources().getDimension(R.dimen.list_favorite_image_dimens);
        lp = new LinearLayout.LayoutParams(dimension, dimension);
        lp.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_business, parent, false);
        return new MyHolder(view);
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, Business model) {
        // A record without an id takes the key of its database node, so the tap path dbContext/id
        // still points at that node.
        if (TextUtils.isEmpty(model.getId())) {
            model.setId(getRef(position).getKey());
        }

        holder.titleTextView.setText(model.getTitle());
        // Distance shows only when the record has one, the list is not "dining-resort" and the
        // user enabled distance display; otherwise both views are hidden so a recycled row shows
        // no stale value.
        if (model.getDistance()!= null && !dbContext.equals("dining-resort")
                && mAppData.getDisplayBusinessDistance()) {
            double distance = model.getDistance();
            if (mAppData.getUseMetric()){
                // convert to km
                distance = distance * 1.60934;
                holder.distanceUnitTextView.setText(R.string.distance_unit_metric);
            }
            // Example: a stored 10 with metric on becomes 16.0934 and prints as "16"; with metric
            // off it prints "10". The default locale chooses the digits.
            holder.distanceTextView.setText(String.format(Locale.getDefault(), "%.0f", distance));
            holder.distanceTextView.setVisibility(View.VISIBLE);
            holder.distanceUnitTextView.setVisibility(View.VISIBLE);
        } else {
            holder.distanceTextView.setVisibility(View.GONE);
            holder.distanceUnitTextView.setVisibility(View.GONE);
        }

        // Rows are recycled, so icons from an earlier binding are cleared before adding this
        // record's.
        holder.listIconsLinearLayout.removeAllViews();
        if (model.getListIcons() != null && !model.getListIcons().isEmpty()) {
            for (String icon : model.getListIcons()) {
                StyleUtils.debugText("icon", icon);
                // An icon is drawn only if its name exists in the configuration snapshot with
                // "active" set to true; other names are skipped.
                if (listIconsSnap.hasChild(icon) && listIconsSnap.child(icon).hasChild("active")
                        && listIconsSnap.child(icon).child("active").getValue(Boolean.class)) {
                    SimpleDraweeView draweeView = new SimpleDraweeView(mContext);
                    draweeView.setLayoutParams(lp);
                    draweeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    try {
                        String urlString = listIconsSnap.child(icon).child("url").getValue(String.class);
                        StyleUtils.debugText("urlString", urlString);
                        // validates the URL; malformed ones are skipped
                        new URL(urlString);
                        // Fresco loads the image from the parsed Uri and fits it centred inside
                        // the square view.
                        Uri imageUri = Uri.parse(urlString);
                        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();
                        draweeView.setHierarchy(hierarchy);
                        draweeView.setImageURI(imageUri);
                        // The view is added only after the URL check passes, so a malformed URL
                        // leaves no empty slot in the row.
                        holder.listIconsLinearLayout.addView(draweeView);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A null or empty category hides the category line and centres the title vertically;
        // otherwise the rule is switched off. Both branches set it because a recycled row may
        // carry the other state.
        if(model.getCategory() == null || model.getCategory().equals("")) {
            holder.categoryTimeTextView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
            // RelativeLayout.TRUE turns the rule on; 0 below turns it off.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holder.titleTextView.setLayoutParams(layoutParams);
        } else {
            holder.categoryTimeTextView.setText(model.getCategory());
            holder.categoryTimeTextView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.titleTextView.setLayoutParams(layoutParams);
        }

        // A new listener each bind captures this row's current model, so a recycled row opens the
        // record it now shows.
        holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logViewItemEvent("open_business", model.getTitle(), mContext);
                try {
                    // The detail screen's class is found by a name stored as a string resource; a
                    // failed lookup, or a context that is not an Activity, is caught and printed,
                    // so the tap then does nothing.
                    Intent intent = new Intent(
                            v.getContext(), Class.forName(mContext.getString(R.string.activity_business_detail)));
                    // The detail screen receives the record itself, its path "dbContext/id" and
                    // the type "business", and returns a result under request code 1.
                    intent.putExtra("itemDetailParcelable", model);
                    intent.putExtra(
                            "itemDetailPath", dbContext + '/' + model.getId());
                    intent.putExtra("itemType", "business");
                    ((Activity) mContext).startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Set on every bind so a recycled row cannot keep the marker from another record.
        holder.specialImageView.setVisibility(model.getHasSpecial() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding does not search
     * the layout each time.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        TextView distanceTextView, categoryTimeTextView, distanceUnitTextView;
        ImageView specialImageView;

        RelativeLayout recreationRelativeLayout;
        LinearLayout listIconsLinearLayout;

        public MyHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.list_title);
            distanceTextView = (TextView) itemView.findViewById(R.id.list_distance);
            distanceUnitTextView = (TextView) itemView.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = (TextView) itemView.findViewById(R.id.list_category);
            recreationRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.recreation);
            specialImageView = (ImageView) itemView.findViewById(R.id.special_image_view);
            listIconsLinearLayout = (LinearLayout) itemView.findViewById(R.id.left_list_icons);
        }
    }
}
