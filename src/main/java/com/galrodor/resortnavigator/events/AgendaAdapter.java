/*
 * Binds agenda items from a Firebase query into an event list. It shows a date header only above
 * the first card of each day and collapses cards whose events have already ended. The constructor
 * fixes the resort time zone, the formatters, the start of today and the current time once, so
 * every binding compares against the same moment. onBindViewHolder picks the icon and click target
 * by item type, then either hides the card or fills it, using two sets shared across bindings to
 * decide headers. onDataChanged resets the first-card flag and switches between the list and an
 * empty-state message.
 */
package com.galrodor.resortnavigator.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class AgendaAdapter extends FirebaseRecyclerAdapter<AgendaItem, AgendaAdapter.MyHolder> {

    /**
     * Kept as an Activity because click handlers call startActivityForResult and onDataChanged
     * looks up views in its layout.
     */
    private final Activity mContext;
    /**
     * Captured once, so an event that ends while this adapter lives is still shown until a new
     * adapter is built.
     */
    private final Long currentTimeInMillis;
    /**
     * Keys are added but never removed, so a card that once got a header keeps it when it is
     * rebound after scrolling.
     */
    private final Set<String> firstEvents = new HashSet<>();
    /**
     * Holds header strings already assigned, which is how later cards of the same day are told to
     * skip the header.
     */
    private final Set<String> firstEventsFound = new HashSet<>();
    /**
     * While true, the next card that has not ended gets a header even if its day was already seen.
     */
    private Boolean setFirstEvent = true;
    private Boolean sentOldEventCall = false;
    private DateTimeFormatter dfEventStateTime;
    private DateTimeFormatter dfDateHeader;
    private final Long startOfDay;
    private final int mColorAccent;

    AgendaAdapter(FirebaseRecyclerOptions<AgendaItem> data, Activity context) {
        super(data);
        this.mContext = context;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "resort_navigator", Context.MODE_PRIVATE);
        // The zone ID is read from preferences, so headers, times and the start of today follow
        // the resort's zone rather than the device's.
        DateTimeZone dateTimeZone = DateTimeZone.forID(sharedPref.getString("campgroundTimeZone", ""));
        dfEventStateTime = DateTimeFormat.forPattern(mContext.getString(R.string.default_time_format));
        dfDateHeader = DateTimeFormat.forPattern(mContext.getString(R.string.written_date_format));
        dfEventStateTime = dfEventStateTime.withZone(dateTimeZone);
        dfDateHeader = dfDateHeader.withZone(dateTimeZone);
        // Midnight today in the resort zone; getDateHeader labels anything starting earlier as
        // ongoing.
        startOfDay = new DateTime().withZone(dateTimeZone).withTimeAtStartOfDay().getMillis();
        StyleUtils styleUtils = new StyleUtils(context);
        mColorAccent = styleUtils.getColorAccent();
        this.currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        RelativeLayout eventRelativeLayout;
        TextView startDateTextView;
        TextView titleTextView;
        TextView locationTextView;
        TextView startTimeTextView;
        ImageView imageViewFavorite;
        ImageView imageViewScan;
        ImageView imageViewCost;
        ImageView imageViewCharacter;
        ImageView imageViewHosted;


        MyHolder(View itemView) {
            super(itemView);
            view = itemView;
            eventRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.event);
            startDateTextView = (TextView) itemView.findViewById(R.id.list_start_date);
            titleTextView = (TextView) itemView.findViewById(R.id.list_title);
            locationTextView = (TextView) itemView.findViewById(R.id.list_location);
            startTimeTextView = (TextView) itemView.findViewById(R.id.list_start_time);
            imageViewFavorite = (ImageView) itemView.findViewById(R.id.imageview_favorite);
            imageViewScan = (ImageView) itemView.findViewById(R.id.imageview_scan);
            imageViewCost = (ImageView) itemView.findViewById(R.id.imageview_cost);
            imageViewCharacter = (ImageView) itemView.findViewById(R.id.imageview_character);
            imageViewHosted = (ImageView) itemView.findViewById(R.id.imageview_hosted);
        }
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, final AgendaItem model) {
        // Bookings get a white schedule icon and open with both the key and the detail path.
        if (model.getType().equals("acuityBooking")) {
            holder.imageViewFavorite.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
            holder.imageViewFavorite.setVisibility(View.VISIBLE);
            holder.imageViewFavorite.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_schedule_white_36dp, null));
            holder.eventRelativeLayout.setOnClickListener(view -> {
                Intent eventIntent = ResortNavigatorUtils.getActionIntent(model.getType(), model.getKey(), mContext);
                eventIntent.putExtra("itemDetailPath", model.getItemDetailPath());
                mContext.startActivityForResult(eventIntent, 1);
            });
        } else if (model.getType().equals("event") || model.getType().equals("amcevent")) {
            holder.eventRelativeLayout.setOnClickListener(view -> {
                Intent eventIntent;
                if (model.getType().equals("event")) {
                    eventIntent = ResortNavigatorUtils.getActionIntent(model.getType(), mContext, model.getItemDetailPath());
                } else { //otherwise it is AMCEvent
                    eventIntent = ResortNavigatorUtils.getActionIntent(model.getType(), model.getKey(), mContext,
                            model.getDbContext());
                }
                mContext.startActivityForResult(eventIntent, 1);
            });
            holder.imageViewFavorite.setVisibility(View.VISIBLE);
            holder.imageViewFavorite.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_star_white_24dp, null));
            holder.imageViewFavorite.setColorFilter(mColorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        //If event ended before the current time then hide card.
        if (model.getStartDate() + model.getEndDateDuration() < currentTimeInMillis) {
            // The card is kept in the adapter but given zero height, e.g. start 10:00 plus a
            // one-hour duration is hidden once the captured time is 11:30.
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(
                    android.R.attr.width, 0));
            if (!sentOldEventCall) {
                sentOldEventCall = true;
            }
        } else {
            model.setStartDate(model.getStartDate());
            String startDay = getDateHeader(model.getStartDate());
            // If this is the first card found then add it to firstEvents.
            // Also, if its date header hasn't been seen yet then add it to the firstEvents as well.
            if (setFirstEvent || !firstEventsFound.contains(startDay)) {
                // Example: binding Mon 9:00, Mon 11:00 and Tue 8:00 in order gives headers to the
                // first (flag set) and third (new day), not the second.
                firstEvents.add(getRef(position).getKey());
                firstEventsFound.add(startDay);
            }
            setFirstEvent = false;
            // Full size is set again because a recycled holder may still carry the zero height of
            // an expired card.
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The decision is made by item key, not by day, so a rebound card shows the same
            // header it had before.
            if (firstEvents.contains(getRef(position).getKey())) {
                holder.startDateTextView.setText(startDay);
                holder.startDateTextView.setVisibility(View.VISIBLE);
            } else {
                holder.startDateTextView.setVisibility(View.GONE);
            }
            holder.titleTextView.setText(model.getTitle());
            holder.locationTextView.setText(model.getLocationName());
            holder.startTimeTextView.setText(dfEventStateTime.print(model.getStartDate()));

            // The hosted icon is hidden for every visible card in this list.
            holder.imageViewHosted.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged() {
        // Reset so that after any data change the first card bound again gets a header.
        setFirstEvent = true;
        // With no items the message replaces the list; otherwise the message is hidden and the
        // list shown.
        if (getItemCount() == 0) {
            TextView mEmptyView = (TextView) mContext.findViewById(R.id.empty_view);
            mEmptyView.setText(
                    R.string.you_currently_do_not_have_any_upcoming_items_in_your_agenda);
            mEmptyView.setVisibility(View.VISIBLE);
            mContext.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        } else {
            mContext.findViewById(R.id.empty_view).setVisibility(View.GONE);
            mContext.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        }
    }

    private String getDateHeader(long startDate) {
        // Example: an event that started yesterday evening and has not ended gets the literal
        // "Ongoing Event" instead of a date.
        if(startDate < startOfDay){
            return "Ongoing Event";
        } else {
            return dfDateHeader.print(startDate);
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters but attachToRoot is false because RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_event, parent, false);
        return new MyHolder(view);
    }
}
