/*
 * Binds saved favourite actions from a Firebase query into rows of the shared business list
 * layout, and opens each action's screen on tap. onCreateViewHolder inflates each row and keeps
 * the parent's context, which the click handler later casts to an Activity to launch the action.
 * onBindViewHolder turns the business row into a title-only row: it hides the distance, unit,
 * category and special image and centres the title vertically.
 */
package com.galrodor.resortnavigator.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Action;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class FavoritesAdapter extends FirebaseRecyclerAdapter<Action, FavoritesAdapter.MyHolder> {

    /**
     * Captured from the RecyclerView's context each time a row is created; the click handler needs
     * it to be an Activity.
     */
    private Context mContext;
    /**
     * A square size taken from the favourite image dimension, rebuilt on every onCreateViewHolder
     * call.
     */
    LinearLayout.LayoutParams lp;

    public FavoritesAdapter(FirebaseRecyclerOptions<Action> options) {
        super(options);
    }

    public static class MyHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        TextView distanceTextView, distanceUnitTextView, categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        ImageView specialImageView;
        LinearLayout listIconsLinearLayout;

        public MyHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.list_title);
            distanceTextView = itemView.findViewById(R.id.list_distance);
            distanceUnitTextView = itemView.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = itemView.findViewById(R.id.list_category);

            recreationRelativeLayout = itemView.findViewById(R.id.recreation);
            specialImageView = itemView.findViewById(R.id.special_image_view);
            listIconsLinearLayout = itemView.findViewById(R.id.left_list_icons);
        }
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, Action action) {
        holder.titleTextView.setText(action.getTitle());

        holder.distanceTextView.setVisibility(View.GONE);
        holder.distanceUnitTextView.setVisibility(View.GONE);
        holder.categoryTimeTextView.setVisibility(View.GONE);
        // With the text views beside it hidden, this rule places the lone title in the middle of
        // the row's height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        holder.titleTextView.setLayoutParams(params);

        holder.recreationRelativeLayout.setOnClickListener(v -> {
            try {
                // Marks the action key as an ID for the detail screen; the param is added to the
                // action's param list before the screen name is chosen and the intent is built.
                DetailButton.DetailActionParams detailActionParamsNew = new DetailButton.DetailActionParams("keyIsID", "true");
                action.getActionParams().add(detailActionParamsNew);

                // A business action with params opens business-detail: action business plus the
                // keyIsID param gives business-detail. Any other action name is passed through
                // unchanged.
                String actionName = action.getAction().equals("business") && !action.getActionParams().isEmpty() ? "business-detail" : action.getAction();
                Intent intent = ResortNavigatorUtils.getActionIntent(actionName, action.getActionKey(), mContext, action.getActionParams());
                ((Activity) mContext).startActivityForResult(intent, 1);
            } catch (Exception e) {
                // Any failure while building or starting the intent is caught and only printed, so
                // the tap does nothing. That includes a context that is not an Activity.
                e.printStackTrace();
            }
        });
        holder.specialImageView.setVisibility(View.GONE);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        mContext = viewGroup.getContext();
        int dimens = (int) mContext.getResources().getDimension(R.dimen.list_favorite_image_dimens);
        lp = new LinearLayout.LayoutParams(dimens, dimens);
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_business, viewGroup, false);
        return new MyHolder(view);
    }

}
