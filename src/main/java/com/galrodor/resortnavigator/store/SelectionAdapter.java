/*
 * Turns a list of store selections into one flat list of rows for a RecyclerView, so that each
 * selection's title row is followed by one row per rate. The constructor builds that row list
 * once, and getItemCount and onBindViewHolder read it by position. Each row is bound to the same
 * item layout, and the bind step switches the holder's views between showing a title and showing a
 * rate with its optional description and price.
 */
package com.galrodor.resortnavigator.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItemSelection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.MyHolder> {

    /**
     * Flattened rows in display order; every entry carries a title or a rate, never both.
     */
    private ArrayList<SelectionList> mSelectionList;
    /**
     * Shared by all bind calls, so each price is formatted the same way.
     */
    private DecimalFormat decFormatter;
    /**
     * Incremented once for each row added in the constructor, so it always equals
     * mSelectionList.size().
     */
    private int totalCount = 0;

    /**
     * Caches the four text views of one inflated row so that binding does not repeat findViewById.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView rateTitleTextView;
        TextView rateTextView;
        TextView rateDescriptionTextView;

        public MyHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.list_title);
            rateTitleTextView = (TextView) itemView.findViewById(R.id.list_rate_title);
            rateTextView = (TextView) itemView.findViewById(R.id.list_rate);
            rateDescriptionTextView = (TextView) itemView.findViewById(R.id.list_rate_description);
        }
    }

    /**
     * Example: two selections, with two rates and one rate, give rows title, rate, rate, title,
     * rate, so totalCount is 5.
     */
    SelectionAdapter(List<StoreItemSelection> selectionList) {

        mSelectionList = new ArrayList<>();
        // Two decimals are always shown and commas group thousands, so 1234.5 prints as
        // "$1,234.50".
        decFormatter = new DecimalFormat("$#,###,###,##0.00");

        for (StoreItemSelection selection : selectionList) {
            mSelectionList.add(new SelectionList(selection.getTitle(), null));
            totalCount++;
            for (Rate rate : selection.getRates()) {
                mSelectionList.add(new SelectionList(null, rate));
                totalCount++;
            }
        }
    }

    @Override
    public SelectionAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false as the last argument leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_delivery_selection, parent, false);

        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {

        SelectionList selectionList = mSelectionList.get(position);

        // Determine whether we have a title or rate item.
        // Make rate and/or rate description invisible if needed.
        if (selectionList.getTitle() != null) {
            // Holders are recycled between title and rate rows, so each branch sets every view's
            // state, not just the ones it uses.
            holder.titleTextView.setText(selectionList.getTitle());
            holder.titleTextView.setVisibility(View.VISIBLE);
            // The rate title view is cleared rather than hidden, so a recycled rate row shows no
            // leftover text.
            holder.rateTitleTextView.setText("");
            holder.rateDescriptionTextView.setVisibility(View.GONE);
            holder.rateTextView.setVisibility(View.GONE);
        } else if (selectionList.getRate() != null) {
            holder.titleTextView.setVisibility(View.GONE);
            holder.rateTitleTextView.setText(selectionList.getRate().getTitle());

            // A null or empty description hides the line instead of leaving a blank gap.
            if ((selectionList.getRate().getDescription() != null) && !selectionList.getRate().getDescription().equals("")){
                holder.rateDescriptionTextView.setText(selectionList.getRate().getDescription());
                holder.rateDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                holder.rateDescriptionTextView.setVisibility(View.GONE);
            }

            // The price starts hidden, so a null or zero rate on a recycled holder shows no
            // earlier price.
            holder.rateTextView.setVisibility(View.GONE);

            if ((selectionList.getRate().getRate() != null) && (selectionList.getRate().getRate() > 0)) {
                String rateString = "(+";

                // Example: rate 5 with unit "hr" becomes "(+$5.00/hr)", and with no unit it
                // becomes "(+$5.00)".
                rateString += decFormatter.format(selectionList.getRate().getRate());
                if ((selectionList.getRate().getUnit() != null) && !selectionList.getRate().getUnit().equals("")) {
                    rateString += "/" + selectionList.getRate().getUnit();
                }

                rateString += ")";

                holder.rateTextView.setText(rateString);
                holder.rateTextView.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public int getItemCount() {
        return totalCount;
    }

    // A list row is either a selection title (rate is null) or a rate line (title is null).
    private static class SelectionList {
        String title;
        Rate rate;

        SelectionList(String title, Rate rate) {
            this.title = title;
            this.rate = rate;
        }

        public String getTitle() {
            return title;
        }

        Rate getRate() {
            return rate;
        }
    }

}
