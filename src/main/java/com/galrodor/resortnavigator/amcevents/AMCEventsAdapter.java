/*
 * Binds the event list of one calendar context to rows showing a per-day date header, start time
 * or "All Day", title, "@location", a cost icon and a favorite star or RSVP icon. Expired events
 * are collapsed to zero height rather than removed, so adapter positions still match the shared
 * list. The caller's event list, location map and favorites set are used as given. The current
 * time and the day's start are captured once in the constructor, so expiry and the "Ongoing Event"
 * header are judged against construction time. Tapping a row opens the detail screen with request
 * code 1; the RSVP icon opens the form with request code 2.
 */
package com.galrodor.resortnavigator.amcevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AMCEventsAdapter extends RecyclerView.Adapter<AMCEventsAdapter.MyHolder>
{

   private final List<AMCEvent> events;
   private final Activity mContext;
   private final String eventContext;
   /**
    * Keyed by resort location id; supplies the row's location title and the "campgroundLocation"
    * extra for the detail screen.
    */
   private final Map<String, Location> communityLocations;
   /**
    * Ids of events the user has favorited; decides each row's starting star color.
    */
   private final Set<String> userFavorites;
   private final int priorNotificationTime;
   private final DateTimeFormatter dfEventStateTime;
   private final DateTimeFormatter dfDateHeader;
   /**
    * Midnight today in the resort zone, fixed at construction; events starting earlier get the
    * "Ongoing Event" header.
    */
   private final long startOfDay;
   /**
    * Header strings already claimed, paired with firstEvents, which holds the id of the event that
    * claimed each one. Because both persist across binds, whichever event is bound first for a day
    * keeps that day's header for good.
    */
   private final Set<String> firstEvents = new HashSet<>();
   private final Set<String> firstEventsFound = new HashSet<>();
   private final int mColorAccent;
   /**
    * Fixed at construction; rows ending before it are treated as expired.
    */
   private final long currentTime;
   private String mUserId;

   AMCEventsAdapter(Activity context, String eventContext, List<AMCEvent> events, Map<String, Location> communityLocations,
                    Set<String> userFavorites, int priorNotificationTime)
   {
      this.events = events;
      this.mContext = context;
      this.eventContext = eventContext;
      this.communityLocations = communityLocations;
      this.userFavorites = userFavorites;
      this.currentTime = System.currentTimeMillis();
      this.priorNotificationTime = priorNotificationTime;
      SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
      DateTimeZone timezone = DateTimeZone.forID(prefs.getString("campgroundTimeZone", "America/Chicago"));
      this.dfEventStateTime = DateTimeFormat.forPattern(mContext.getString(R.string.default_time_format)).withZone(timezone);
      this.dfDateHeader = DateTimeFormat.forPattern(mContext.getString(R.string.written_date_format)).withZone(timezone);
      // The start of today is computed in the resort zone so it agrees with the formatters above.
      this.startOfDay = new DateTime().withZone(timezone).withTimeAtStartOfDay().getMillis();
      this.mColorAccent = new StyleUtils(context).getColorAccent();
      FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
      if(currentUser != null)
      {
         this.mUserId = currentUser.getUid();
      }
   }

   @Override
   public void onBindViewHolder(MyHolder holder, int position)
   {
      AMCEvent event = events.get(position);
      // Expiry uses end = start + duration; an expired row is collapsed and binding stops there.
      if(checkForExpiredEvent(holder, event.getStartDate() + event.getEndDateDuration()))
      {
         return;
      }

      createOrHideDateHeader(holder, event);
      holder.startTimeTextView.setText(event.getAllDay() ? "All Day" : dfEventStateTime.print(event.getStartDate()));
      holder.titleTextView.setText(event.getTitle());
      String location = setLocationText(holder, event);
      setFavoriteImage(holder, event, location);
      holder.imageViewCost.setVisibility(event.getCost()? View.VISIBLE : View.GONE);

      holder.eventRelativeLayout.setOnClickListener(view ->
      {
         Intent intent = new Intent(mContext, AMCEventDetailActivity.class);
         intent.putExtra("event", event);
         intent.putExtra("eventContext", eventContext);
         intent.putExtra("priorNotificationTime", priorNotificationTime);
         intent.putExtra("campgroundLocation", communityLocations.get(event.getResortLocationId()));
         mContext.startActivityForResult(intent, 1);
      });

   }

   private Boolean checkForExpiredEvent(MyHolder holder, long endDate)
   {
      if(endDate < currentTime)
      {
         holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
         return true;
      }
      // Live rows are reset to full width and wrapped height because a holder may be recycled from
      // a collapsed row.
      holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return false;
   }

   private void createOrHideDateHeader(MyHolder holder, AMCEvent event)
   {
      String date = getDateHeader(event.getStartDate());
      // The first event bound for a header string claims it; a second event on the same day finds
      // the string taken, is not in firstEvents, and hides its header.
      if(!firstEventsFound.contains(date))
      {
         firstEvents.add(event.getId());
         firstEventsFound.add(date);
      }
      holder.startDateTextView.setText(date);
      holder.startDateTextView.setVisibility(firstEvents.contains(event.getId())? View.VISIBLE : View.GONE);
   }

   private String setLocationText(MyHolder holder, AMCEvent event)
   {
      String locationText = "";

      // The resort location title takes priority over free text; the result is empty when neither
      // exists and is reused as the favorite's location name.
      if(!TextUtils.isEmpty(event.getResortLocationId()) && communityLocations.containsKey(event.getResortLocationId()))
      {
         locationText = "@" + Objects.requireNonNull(communityLocations.get(event.getResortLocationId())).getTitle();
      }
      else if(!TextUtils.isEmpty(event.getLocation()))
      {
         locationText = "@" + event.getLocation();
      }
      holder.locationTextView.setText(locationText);
      return locationText;
   }

   /**
    * Accent color marks a favorite, grey a non-favoring event, white otherwise; the flag is also
    * written into the event so the next tap flips from it.
    */
   private void setFavoriteValue(MyHolder holder, AMCEvent event, Boolean isFirebaseFavorite, Boolean isNonFavoringEvent)
   {
      if(isFirebaseFavorite)
      {
         event.setFavorite(true);
         holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
      }
      else
      {
         event.setFavorite(false);
         holder.imageViewFavorite.setColorFilter(isNonFavoringEvent ? ContextCompat.getColor(mContext, R.color.greyed_out) : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
      }
   }

   private void setFavoriteImage(MyHolder holder, AMCEvent event, String locationName)
   {
      FirebaseUtils.getUserRef(mContext);
      // The starting state comes from userFavorites, replacing any flag the event object already
      // had.
      setFavoriteValue(holder, event, userFavorites.contains(event.getId()), false);

      if(event.getRsvpRequest())
      {
         // RSVP events show a person icon and open the form instead of toggling a favorite.
         holder.imageViewFavorite.setImageResource(R.drawable.ic_person_add_white_36dp);
         holder.imageViewFavorite.setOnClickListener(view ->
         {
            Intent intent = new Intent(view.getContext(), CustomFormActivity.class);
            intent.putExtra("formId", event.getRsvpFormKey());
            intent.putExtra("event", event);
            intent.putExtra("eventContext", eventContext);
            intent.putExtra("priorNotificationTime", priorNotificationTime);
            intent.putExtra("eventLocation", locationName);
            mContext.startActivityForResult(intent, 2);
         });
      }
      else
      {
         holder.imageViewFavorite.setImageResource(R.drawable.ic_star_white_24dp);
         // The write path is built once per bind and captured by the click handler; with nobody
         // signed in there is no path and the click writes nothing.
         DatabaseReference favoritesDatabase = mUserId == null ? null : FirebaseUtils.getDatabaseRef(mContext).child("user-written").child("amc-events-favorites").child(event.getId()).child(mUserId);
         holder.imageViewFavorite.setOnClickListener(view ->
         {
            // Later events of the same recurrence
            List<AMCEvent> passEvents;
            // The stream filter requires API level N; older devices, and events without a
            // recurrence id, skip the recurrence prompt. The filter keeps later starts sharing
            // this recurrence id: a weekly event with three later occurrences in the list gives a
            // count of 3 for the dialog message.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(event.getRecurrenceId()))
            {
               passEvents = events.stream().filter(e -> e.getStartDate() > event.getStartDate() && event.getRecurrenceId().equals(e.getRecurrenceId())).collect(Collectors.toList());
            }
            else
            {
               passEvents = new ArrayList<>();
            }
            // The state is flipped and written first, so the dialog below reads the new state to
            // pick its wording.
            setFavoriteValue(holder, event, !event.getFavorite(), false);
            FirebaseUtils.updateFavorites(favoritesDatabase, event, mContext, locationName, eventContext, priorNotificationTime);
            if(!passEvents.isEmpty())
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                  .setTitle(R.string.action_favorite)
                  .setMessage(mContext.getString( event.getFavorite() ? R.string.action_favorite_single_or_recurrence : R.string.action_unfavorite_single_or_recurrence, passEvents.size()));
               String firstButton = event.getFavorite() ? "Favorite All" : "Unfavorite All";
               String secondButton = event.getFavorite() ? "Favorite this Event Only" : "Unfavorite this Event Only";
               // The positive choice applies the same state to every later occurrence and redraws
               // all rows; the negative choice leaves only this event changed.
               builder.setPositiveButton(firstButton, (dialog, id) -> {
                  FirebaseUtils.updateFavoritesReccurrence(passEvents, mContext, locationName, eventContext, priorNotificationTime, event.getFavorite() , mUserId);
                  notifyDataSetChanged();
               })
               .setNegativeButton(secondButton, null);
               builder.create().show();
            }
         });

      }
   }

   private String getDateHeader(long date)
   {
      // Only events that have not yet ended reach here, so a start before today's midnight means
      // the event began earlier and is still running.
      if(date < startOfDay)
      {
         return "Ongoing Event";
      }
      return dfDateHeader.print(date);
   }

   @Override
   public int getItemCount()
   {
      return events.size();
   }

   @Override
   public MyHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // attachToRoot is false because the RecyclerView attaches the row itself.
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
      return new MyHolder(itemView);
   }

   /**
    * Holds the row's views, looked up once so binding does not search the layout again.
    */
   public static class MyHolder extends RecyclerView.ViewHolder
   {
      public View view;
      RelativeLayout eventRelativeLayout;
      TextView startDateTextView;
      TextView titleTextView;
      TextView locationTextView;
      TextView startTimeTextView;
      ImageView imageViewFavorite;
      ImageView imageViewCost;

      public MyHolder(View view)
      {
         super(view);
         this.view = view;
         eventRelativeLayout = (RelativeLayout) view.findViewById(R.id.event);
         startDateTextView = (TextView) view.findViewById(R.id.list_start_date);
         titleTextView = (TextView) view.findViewById(R.id.list_title);
         locationTextView = (TextView) view.findViewById(R.id.list_location);
         startTimeTextView = (TextView) view.findViewById(R.id.list_start_time);
         imageViewFavorite = (ImageView) view.findViewById(R.id.imageview_favorite);
         imageViewCost = (ImageView) view.findViewById(R.id.imageview_cost);
      }
   }

}
