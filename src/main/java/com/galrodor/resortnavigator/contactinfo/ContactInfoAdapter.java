/*
 * Binds contact rows from a FirebaseUI query into list_item_contact_info views. Every bind sets
 * each of the three views or hides it, and sets or clears the phone click handler, so a recycled
 * row keeps nothing from the contact it showed before. Tapping a phone number logs an analytics
 * event and then opens the dialer.
 */
package com.galrodor.resortnavigator.contactinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.ContactInfo;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Lists office or emergency contacts: each row shows the title, the description and the phone
 * number, which opens the dialer when tapped. Empty fields are hidden.
 */
public class ContactInfoAdapter extends FirebaseRecyclerAdapter<ContactInfo, ContactInfoAdapter.MyHolder> {

    /**
     * The options carry the database query and the ContactInfo parsing that supply the rows.
     */
    public ContactInfoAdapter(@NonNull FirebaseRecyclerOptions<ContactInfo> options) {
        super(options);
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_contact_info, parent, false);
        return new MyHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull MyHolder holder, int position, @NonNull ContactInfo model) {
        setTextOrHide(holder.titleTextView, model.getTitle());
        setTextOrHide(holder.descriptionTextView, model.getDescription());

        String phone = model.getPhone();
        if (TextUtils.isEmpty(phone)) {
            holder.phoneTextView.setVisibility(View.GONE);
            // The listener is cleared so that a recycled row which showed another contact's number
            // cannot still dial it.
            holder.phoneTextView.setOnClickListener(null);
        } else {
            // Underlined like the header's phone number, to show it can be tapped.
            SpannableString ss = new SpannableString(phone);
            // The span covers the whole number, from index 0 to its length.
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            holder.phoneTextView.setText(ss);
            holder.phoneTextView.setVisibility(View.VISIBLE);
            holder.phoneTextView.setOnClickListener(v -> {
                Context context = v.getContext();
                // The contact's title is logged as the item name before the dialer opens.
                FirebaseUtils.logViewItemEvent("phone_click", model.getTitle(), context);
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            });
        }
    }

    /**
     * Rows are recycled, so each view is set or hidden on every bind.
     */
    private static void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the three views up once per inflated row, so binding does no lookups.
     */
    static class MyHolder extends RecyclerView.ViewHolder {
        final TextView titleTextView;
        final TextView descriptionTextView;
        final TextView phoneTextView;

        MyHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.list_title);
            descriptionTextView = itemView.findViewById(R.id.list_body);
            phoneTextView = itemView.findViewById(R.id.list_contact_phone);
        }
    }
}
