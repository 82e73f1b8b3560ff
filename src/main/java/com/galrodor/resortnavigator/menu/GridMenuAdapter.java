package com.galrodor.resortnavigator.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The tiles of GridMenuActivity. The activity owns the list and changes it in place before calling
 * notifyDataSetChanged. A tap opens the item's screen.
 */
public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuAdapter.MyHolder> {

    private final List<GridMenuItem> mItems;
    private final CampgroundLocation mLocation;
    private final BaseActivity mActivity;

    public GridMenuAdapter(List<GridMenuItem> items, CampgroundLocation location, BaseActivity activity) {
        mItems = items;
        mLocation = location;
        mActivity = activity;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_grid, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        GridMenuItem item = mItems.get(position);
        holder.titleTextView.setText(item.getName());

        // A bundled drawable named by localDrawable wins over the remote image, as in
        // ResortNavigatorUtils.setLocalOrRemoteDrawable.
        String icon = item.getDrawable();
        if (item.getLocalDrawable() != null && mActivity.getResources().getIdentifier(
                item.getLocalDrawable(), "drawable", mActivity.getPackageName()) != 0) {
            icon = item.getLocalDrawable();
        }
        ResortNavigatorUtils.insertDrawable(icon, holder.iconDraweeView);

        holder.itemView.setOnClickListener(v -> openItem(item));
    }

    /**
     * Opens the item like ResortNavigatorUtils.openMainMenuItem does. The location given to the
     * adapter may still be null on a first start, so the stored one is used then.
     */
    private void openItem(GridMenuItem item) {
        CampgroundLocation location = mLocation != null ? mLocation : ResortNavigatorUtils.getCampgroundLocation(mActivity);
        Intent intent = ResortNavigatorUtils.getIntentForMenuItem(item, mActivity, location);
        if (intent == null) {
            return;
        }
        FirebaseUtils.logViewItemEvent("menu_item_click", item.getName(), mActivity);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only website items open outside the app, so a missing handler means no browser.
            Toast.makeText(mActivity, R.string.no_browser_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class MyHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView iconDraweeView;
        TextView titleTextView;

        public MyHolder(View itemView) {
            super(itemView);
            iconDraweeView = itemView.findViewById(R.id.grid_icon);
            titleTextView = itemView.findViewById(R.id.grid_title);
        }
    }
}
