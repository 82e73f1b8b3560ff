/*
 * Binds database rows of type Simple into expandable list items that show a title and description,
 * with opening hours shown on expansion. Tapping a header toggles the content area. On expand, the
 * adapter notifies the optional listener and, if the row has hours, walks Monday to Sunday,
 * grouping consecutive days whose hours match the first day of the group. Each group is written
 * through addHours and createTextView into the next existing TextView of the hours layout. The
 * static dateIndex counter tracks that position and is reset to 0 before every build.
 */
package com.galrodor.resortnavigator.simple;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.util.LinkedHashMap;
import java.util.List;

public class SimpleAdapter extends FirebaseRecyclerAdapter<Simple, SimpleAdapter.MyHolder> {
    /**
     * Shared by all instances; index of the next child of hoursLayout that createTextView fills.
     * Each group uses one or two children, so seven differing days need up to 14 TextViews already
     * present in the layout.
     */
    private static int dateIndex;
    /**
     * Null with the one-argument constructor; then expanding a row notifies no one.
     */
    private final BaseAppCompatActivity.OnItemClickListener mListener;
    /**
     * Set when the adapter is attached and passed to the listener as its view argument.
     */
    private RecyclerView mRecyclerView;
    private StyleUtils su;

    public SimpleAdapter(FirebaseRecyclerOptions<Simple> options) {
        super(options);
        this.mListener = null;
    }

    public SimpleAdapter(FirebaseRecyclerOptions<Simple> options, BaseAppCompatActivity.OnItemClickListener listener) {
        super(options);
        this.mListener = listener;
    }

    /**
     * Writes one group: its date line, e.g. Mon - Fri, or just Sat when dateEnd is empty, then
     * Closed for null hours or the joined hours; an empty hours list writes no second line.
     */
    private static void addHours(SimpleAdapter.MyHolder holder, String dateStart, String dateEnd, List<Hours> hours) {
        String date = dateStart;
        if (!dateEnd.isEmpty()) {
            date += " - " + dateEnd;
        }
        createTextView(holder.hoursLayout, date);

        if (hours == null) {
            createTextView(holder.hoursLayout, "Closed");

        } else {
            StringBuilder hoursBuilder = getStringBuilder(hours);
            if (hoursBuilder != null) {
                createTextView(holder.hoursLayout, hoursBuilder.toString());
            }
        }
    }

    /**
     * Joins each entry as open - close with a newline between entries, e.g. 9:00/12:00 and
     * 13:00/17:00 give two lines; returns null for an empty list.
     */
    private static StringBuilder getStringBuilder(List<Hours> hours) {
        StringBuilder hoursBuilder = null;
        for (Hours dayHours : hours) {
            if (hoursBuilder == null) {
                hoursBuilder = new StringBuilder();
            } else {
                hoursBuilder.append("\n");
            }
            hoursBuilder.append(dayHours.getOpen()).append(" - ").append(dayHours.getClose());
        }
        return hoursBuilder;
    }

    @Override
    protected void onBindViewHolder(SimpleAdapter.MyHolder holder, int position, Simple model) {
        holder.titleTextView.setText(model.getTitle());
        su.setDescriptionFromModel(holder.descriptionTextView, model);
        holder.expandImageView.setColorFilter(su.getColorAccent());
        // A recycled holder starts collapsed, with no hours from the row it showed before.
        holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
        holder.hoursLayout.setVisibility(View.GONE);
        holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);

        holder.headerRelativeLayout.setOnClickListener(v -> {
            // The content area's visibility is the expanded state; the arrow image is switched to
            // match in both directions.
            if (holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                holder.expandImageView.setImageResource
                        (R.drawable.ic_expand_less_white_24dp);
                if (mListener != null) {
                    // The position is read at click time, so it stays correct after items above
                    // this one are inserted or removed.
                    mListener.onItemClick(holder.getBindingAdapterPosition(), mRecyclerView);
                }
                if (model.getHours() != null) {
                    String dateEnd = "";
                    String dateStart = "";
                    List<Hours> hours = null;
                    LinkedHashMap<String, String> days = new LinkedHashMap<>();
                    days.put("Mon", "Monday");
                    days.put("Tue", "Tuesday");
                    days.put("Wed", "Wednesday");
                    days.put("Thu", "Thursday");
                    days.put("Fri", "Friday");
                    days.put("Sat", "Saturday");
                    days.put("Sun", "Sunday");
                    // Group consecutive days with equal hours and show each range with its open/close times
                    SimpleAdapter.dateIndex = 0;

                    // The counter is reset just above, so this row's groups are written from the
                    // first child of its own hours layout.
                    holder.hoursLayout.setVisibility(View.VISIBLE);

                    // The map's insertion order fixes Mon to Sun. Each day is compared with the
                    // group's first day, not with the day before; e.g. Mon–Fri equal, Sat
                    // different and Sun equal to Sat writes Mon - Fri in the loop, then Sat - Sun
                    // after it.
                    for (String dayName : days.keySet()) {

                        //First date initialize variables
                        if (dateStart.isEmpty()) {
                            // The model's hours map is keyed by the three-letter day names; the
                            // full names stored as map values are not read here.
                            hours = model.getHours().get(dayName);
                            dateStart = dayName;
                        } else if (Hours.hoursListEqual(hours, model.getHours().get(dayName))) {
                            dateEnd = dayName;
                        } else {
                            //No match found, so flush this date range
                            addHours(holder, dateStart, dateEnd, hours);

                            //Reinit values
                            dateEnd = "";
                            dateStart = dayName;
                            hours = model.getHours().get(dayName);
                        }
                    }
                    //Last one needs flushed
                    addHours(holder, dateStart, dateEnd, hours);
                    // Lines left over from a row with more groups are hidden.
                    for (int i = SimpleAdapter.dateIndex; i < holder.hoursLayout.getChildCount(); i++) {
                        holder.hoursLayout.getChildAt(i).setVisibility(View.GONE);
                    }

                }

                su.wrapHours(holder.contentWrapperRelativeLayout);


            } else {
                // Collapsing only hides the area; the hours TextViews keep their text until the
                // next expansion overwrites them from index 0.
                holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
                holder.expandImageView.setImageResource
                        (R.drawable.ic_expand_more_white_24dp);
            }


        });

    }

    @Override
    public SimpleAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reassigned from each parent's context here; RecyclerView binds only holders it has
        // created, so onBindViewHolder always finds it set.
        su = new StyleUtils(parent.getContext());

        // Create a new View
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);

        return new SimpleAdapter.MyHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    private static void createTextView(ViewGroup layout, String text) {
        // Reuses existing children by index instead of adding views, so the child at dateIndex
        // must exist and be a TextView.
        TextView tv = (TextView) layout.getChildAt(SimpleAdapter.dateIndex);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
        SimpleAdapter.dateIndex++;
    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat findViewById.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        public TextView descriptionTextView;
        public ImageView expandImageView;
        public RelativeLayout headerRelativeLayout;
        public RelativeLayout contentWrapperRelativeLayout;
        public ViewGroup hoursLayout;

        public MyHolder(View v) {

            super(v);
            titleTextView = (TextView) v.findViewById(R.id.list_title);
            descriptionTextView = (TextView) v.findViewById(R.id.description);
            expandImageView = (ImageView) v.findViewById(R.id.list_expand_image);
            headerRelativeLayout = (RelativeLayout) v.findViewById(R.id.list_header);
            contentWrapperRelativeLayout = (RelativeLayout) v.findViewById(R.id.content);
            hoursLayout = v.findViewById(R.id.hours);
        }
    }
}
