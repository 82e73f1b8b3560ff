/*
 * Shows a list of PMS charges in a RecyclerView, one row per charge with its description and its
 * amount as currency. MyHolder finds the two text views once when a row is inflated, and
 * onBindViewHolder fills them from the charge at the bound position. The adapter keeps the list it
 * is given and reads it on every bind and count, so changes to that list show only after the
 * RecyclerView rebinds.
 */
package com.galrodor.resortnavigator.integrations.pms;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.PMSCharge;
import com.galrodor.resortnavigator.utils.StyleUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PMSChargesAdapter extends RecyclerView.Adapter<PMSChargesAdapter.MyHolder> {

    /**
     * Caches the row's description and amount views so that binding does not look them up again.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView amountTextView;
        public TextView descriptionTextView;

        MyHolder(View v) {
            super(v);
            descriptionTextView = v.findViewById(R.id.charge_description);
            amountTextView = v.findViewById(R.id.charge_amount);
        }
    }

    private final Activity mContext;
    private final List<PMSCharge> pmsCharges;
    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    /**
     * Currency format of the device's default locale; in a US locale an amount of 12.5 prints as
     * "$12.50".
     */
    private final NumberFormat formatter = NumberFormat.getCurrencyInstance();
    private final DateTimeFormatter dfFormat;
    private final int mColorAccent;

    /**
     * Needs an Activity whose resources define form_date_format, which is read when the adapter is
     * built.
     */
    public PMSChargesAdapter(Activity context, List<PMSCharge> pmsCharges) {
        mContext = context;
        this.pmsCharges = pmsCharges;
        this.dfFormat = DateTimeFormat.forPattern(context.getString(R.string.form_date_format));
        this.mColorAccent = new StyleUtils(context).getColorAccent();
    }

    @Override
    public PMSChargesAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pms_charges, parent, false);
        PMSChargesAdapter.MyHolder vh = new PMSChargesAdapter.MyHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(PMSChargesAdapter.MyHolder holder, int position) {
        PMSCharge pmsCharge = pmsCharges.get(position);
        holder.amountTextView.setText(formatter.format(pmsCharge.getAmount()));
        holder.descriptionTextView.setText(pmsCharge.getDescription());
    }

    @Override
    public int getItemCount() {
        return pmsCharges.size();
    }
}
