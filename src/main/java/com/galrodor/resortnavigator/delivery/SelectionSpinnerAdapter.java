package com.galrodor.resortnavigator.delivery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.model.Rate;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Spinner adapter over delivery rates. The item and dropdown layout is a single TextView
 * (R.layout.spinner_location), which shows a label such as "Large - $12.50/day"; the spinner's
 * selected item is the Rate itself.
 */
public class SelectionSpinnerAdapter extends ArrayAdapter<Rate> {
    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    public SelectionSpinnerAdapter(@NonNull Context context, int resource, @NonNull List<Rate> rates) {
        super(context, resource, rates);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return setLabel(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return setLabel(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Replaces the default toString() text with the rate's label. A missing or zero rate leaves
     * the price off, and the unit is added only when set.
     */
    private View setLabel(View view, int position) {
        Rate rate = getItem(position);
        if (rate != null) {
            String label = rate.getTitle();
            if (rate.getRate() != null && rate.getRate() > 0) {
                label += " - " + decFormatter.format(rate.getRate());
                if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                    label += "/" + rate.getUnit();
                }
            }
            ((TextView) view).setText(label);
        }
        return view;
    }
}
