/*
 * Renders the booking list built by PMSReservationsActivity, in which position 0 and each null
 * entry are section headers and every other entry is a booking. Each row inflates one layout that
 * holds both a header spacer and a booking card, and binding shows one and hides the other.
 * Tapping a booking card toggles its details and asks getBookingCharges for the account's charges.
 * It then totals them into the card's amount and shows them in a nested PMSChargesAdapter list.
 */
package com.galrodor.resortnavigator.integrations.pms;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.PMSBooking;
import com.galrodor.resortnavigator.model.PMSCharge;
import com.galrodor.resortnavigator.utils.LoadingDialog;
import com.galrodor.resortnavigator.utils.ParameterizedRunnable;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PMSReservationsAdapter extends RecyclerView.Adapter<PMSReservationsAdapter.MyHolder> {

    /**
     * Holds both the spacer used for headers and every view of the booking card, since all rows
     * share one layout and one view type.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView amountTextView;
        public TextView bookingIdTextView;
        public TextView bookingIdDetailTextView;
        TextView descriptionTextView;
        TextView arrivalTextView;
        TextView departureTextView;
        TextView checkedInTextView;
        TextView checkedOutTextView;
        ImageView expandImageView;
        LinearLayout headerLinearLayout;
        RelativeLayout contentWrapperRelativeLayout;
        TextView spacerTextView;
        RecyclerView chargesRecyclerView;

        MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            amountTextView = v.findViewById(R.id.list_amount);
            bookingIdTextView = v.findViewById(R.id.booking_id);
            bookingIdDetailTextView = v.findViewById(R.id.booking_id_detail);
            descriptionTextView = v.findViewById(R.id.description);
            expandImageView = v.findViewById(R.id.list_expand_image);
            headerLinearLayout = v.findViewById(R.id.list_header);
            contentWrapperRelativeLayout = v.findViewById(R.id.content);
            spacerTextView = v.findViewById(R.id.spacer_text);
            arrivalTextView = v.findViewById(R.id.arrival);
            departureTextView = v.findViewById(R.id.departure);
            checkedInTextView = v.findViewById(R.id.checked_in);
            checkedOutTextView = v.findViewById(R.id.checked_out);
            chargesRecyclerView = v.findViewById(R.id.charges_recycling_view);
        }
    }

    private Activity mContext;
    private final List<PMSBooking> pmsBookings;
    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    /**
     * Built from the form_date_format string resource and used to print the arrival and departure
     * instants, both in milliseconds.
     */
    private final DateTimeFormatter dfFormat;
    /**
     * Background color of the header spacers.
     */
    private final int mColorAccent;

    public PMSReservationsAdapter(Activity context, List<PMSBooking> pmsBookings) {
        mContext = context;
        this.pmsBookings = pmsBookings;
        this.dfFormat = DateTimeFormat.forPattern(context.getString(R.string.form_date_format));
        this.mColorAccent = new StyleUtils(context).getColorAccent();
    }

    @Override
    public PMSReservationsAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pms_reservations, parent, false);
        PMSReservationsAdapter.MyHolder vh = new PMSReservationsAdapter.MyHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(PMSReservationsAdapter.MyHolder holder, final int position) {
        PMSBooking pmsBooking = pmsBookings.get(position);
        // Position 0 is treated as a header even if it holds a booking, so the list must start
        // with a null marker.
        if (position==0 || pmsBooking==null) {
            holder.spacerTextView.setVisibility(View.VISIBLE);
            // A header with nothing after it (no past bookings) stays hidden.
            if (pmsBookings.size()<=position + 1) {
                holder.spacerTextView.setVisibility(View.GONE);
            } else {
                int idStringInt = R.string.previous_reservations;
                // Only the first header gets the upcoming title; any later header gets the
                // previous one.
                if (position==0) {
                    idStringInt = R.string.current_upcoming_reservations;
                }
                holder.spacerTextView.setText(idStringInt);
                holder.spacerTextView.setBackgroundColor(mColorAccent);
            }
            holder.headerLinearLayout.setVisibility(View.GONE);
        } else {
            holder.headerLinearLayout.setVisibility(View.VISIBLE);
            holder.spacerTextView.setVisibility(View.GONE);
            // A recycled row starts collapsed, without the amount and charges it showed before.
            holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
            holder.amountTextView.setText("");
            holder.chargesRecyclerView.setAdapter(null);
            holder.bookingIdTextView.setText("#" + pmsBooking.getId());
            holder.bookingIdDetailTextView.setText("#" + pmsBooking.getId());
            // The card's title is the arrival date in the form_date_format pattern.
            holder.titleTextView.setText(dfFormat.print(pmsBooking.getArrival()));
            // Every tap, opening or closing, starts a new charges request and loading dialog; the
            // details below are filled only when opening.
            holder.headerLinearLayout.setOnClickListener(v -> {
                if (holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                    holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    holder.arrivalTextView.setText(dfFormat.print(pmsBooking.getArrival()));
                    holder.departureTextView.setText(dfFormat.print(pmsBooking.getDeparture()));
                    holder.checkedInTextView.setText(pmsBooking.hasCheckedIn() ? "Yes" : "No");
                    holder.checkedOutTextView.setText(pmsBooking.hasCheckedOut() ? "Yes" : "No");
                } else {
                    holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
                }
                // This dialog is dismissed once the charges are parsed or fail to parse.
                final LoadingDialog loadingDialog = new LoadingDialog(mContext, "Loading Reservations");
                // The booking's account ID is what the function receives as its booking ID.
                PMSIntegrationUtils.getBookingCharges(mContext, pmsBooking.getAccountID(), new ParameterizedRunnable() {
                    @Override
                    protected void run(Object... params) {
                        StyleUtils.debugText("params", params[0]);
                        try {
                            Gson gson = new Gson();
                            ArrayList<PMSCharge> pmsChargeList = new ArrayList<>();
                            // When getBookingCharges hands on null, the loop throws and the catch
                            // only closes the dialog, which leaves the amount blank and the
                            // charges list empty.
                            JsonArray pmsChargeArray = (JsonArray) params[0];
                            // Sums every charge amount, so charges of 10.00 and 2.50 give 12.5,
                            // shown as "$12.50" in a US locale.
                            Double totalCost = 0.0;
                            for (JsonElement jsonElement : pmsChargeArray) {
                                PMSCharge pmsCharge = gson.fromJson(jsonElement.getAsJsonObject(), PMSCharge.class);
                                pmsChargeList.add(pmsCharge);
                                totalCost += pmsCharge.getAmount();
                            }
                            holder.amountTextView.setText(NumberFormat.getCurrencyInstance().format(totalCost));
                            loadingDialog.dismissDialog();
                            // Each result installs a fresh layout manager and adapter on the
                            // nested list, which replaces the charges shown before.
                            holder.chargesRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                            PMSChargesAdapter pmsChargesAdapter = new PMSChargesAdapter(mContext, pmsChargeList);
                            holder.chargesRecyclerView.setAdapter(pmsChargesAdapter);
                        } catch (Exception e) {
                            loadingDialog.dismissDialog();
                            StyleUtils.debugText("e", e);
                        }
                    }
                });
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the header markers too, so a list from the activity is always two entries longer
        // than its bookings.
        return pmsBookings.size();
    }
}
