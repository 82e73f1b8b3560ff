/*
 * Shows one community event, either passed whole through the intent or fetched by id from the
 * location's event calendar in the database, and builds the screen once the event is available.
 * buildEventScreen is the single path that fills the title, header, favorite state, buttons,
 * description and date/time column. It runs again whenever an asynchronous read (the event, its
 * resort location, the saved favorite flag) completes, so each step must tolerate being repeated.
 * The event, its calendar context, the notification lead time and the resolved location live in
 * fields shared by every step. They are written to the instance-state bundle so a recreated
 * activity can rebuild without fetching again.
 */
package com.galrodor.resortnavigator.amcevents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.detail.BaseDetailActivity;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.hunts.HuntDetailActivity;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AMCEventDetailActivity extends BaseDetailActivity
{

    /**
     * Event being shown; every screen-building method reads it, so it must be set before
     * buildEventScreen runs.
     */
    private AMCEvent event;
    /**
     * Resort location matched to the event; while null, setHeader looks it up by the event's
     * resort location id and rebuilds the screen once it arrives.
     */
    private Location inCommunityLocation;
    private Menu menu;
    /**
     * Calendar key under amc-events/calendars that the event belongs to; it is also handed on to
     * favorites and the RSVP form.
     */
    private String eventContext;
    private int priorNotificationTime;
    /**
     * Name shown under the header and passed to the calendar insert, the RSVP form and favorites;
     * only setHeader assigns it, so it is null until the header has run.
     */
    private String locationName;
    /**
     * Set when the event's resort location id names no stored location; setHeader then uses the
     * event's free-text location instead.
     */
    private boolean resortLocationMissing;
    private int mColorAccent;
    private String userId;
    /**
     * Per-location database root assigned in getModel; setHeader's location query builds on it, so
     * getModel must run first.
     */
    private DatabaseReference mLocationDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The signed-in user's id keys this user's entry under the event's favorites node in
        // updateFavorite; it stays null when nobody is signed in.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null)
        {
            userId = currentUser.getUid();
        }

        super.onCreate(savedInstanceState);

        mColorAccent = su.getColorAccent();

        // Restores the fields under the same keys onSaveInstanceState writes; the location is
        // stored under "campgroundLocation".
        if (savedInstanceState != null)
        {
            event = savedInstanceState.getParcelable("event");
            eventContext = savedInstanceState.getString("eventContext");
            priorNotificationTime = savedInstanceState.getInt("priorNotificationTime");
            inCommunityLocation = savedInstanceState.getParcelable("campgroundLocation");
        }
    }

    @Override
    protected void buildContent()
    {
        getModel();
    }

    @Override
    protected void getModel()
    {

        // The location root is needed by the id lookup below and by setHeader's location query.
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

       //Get the base data from the intent
        Bundle bundle = getIntent().getExtras();
        // Sources are tried in order: a full event parcel, an id plus context pair, then an event
        // restored in onCreate. Because intent extras are checked first, an event in the intent
        // replaces a restored one.
        if (bundle != null && getIntent().hasExtra("event"))
        {
            event = bundle.getParcelable("event");
            // getInt yields 0 when the extra is absent.
            priorNotificationTime = bundle.getInt("priorNotificationTime");
            eventContext = bundle.getString("eventContext");
            // The location is optional; without it setHeader falls back to a database lookup.
            if (getIntent().hasExtra("campgroundLocation"))
            {
                inCommunityLocation = bundle.getParcelable("campgroundLocation");
            }
            buildEventScreen();
            return;
        }
        //Only the event id is known, so load the event from the database
        else if(bundle != null && getIntent().hasExtra("EVENT_ID"))
        {
            // The keys here are upper case, unlike the parcel branch's "eventContext".
            final String eventId = bundle.getString("EVENT_ID");
            eventContext = bundle.getString("EVENT_CONTEXT");
            // Both values are needed to build the path amc-events/calendars/<context>/events/<id>;
            // if either is missing the screen is never built.
            if(eventId == null || eventContext == null)
            {
               return;
            }
            else
            {
                // The progress dialog covers the single read and is dismissed first thing in
                // onDataChange.
                final ProgressDialog dialog = StyleUtils.createProgressDialog(this, "Loading", "Finding your event...");
                dialog.show();

                if(getSupportActionBar() != null)
                {
                    // The title is blanked so no stale text shows while the event loads.
                    getSupportActionBar().setTitle("");
                }

               DatabaseReference eventDatabase = mLocationDatabase.child("amc-events/calendars").child(eventContext).child("events");
               eventDatabase.child(eventId).addListenerForSingleValueEvent(new ValueEventListener()
               {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                       dialog.dismiss();
                       // A missing child still comes back with the requested key but no value, so
                       // absence is detected by the null check on the mapped event below.
                       if(dataSnapshot.getKey() != null)
                       {
                            event = dataSnapshot.getValue(AMCEvent.class);
                            if(event == null)
                            {
                               // Dismissing the alert closes the activity, since there is nothing
                               // to show.
                               new AlertDialog.Builder(mContext)
                               .setTitle("Event Doesn't Exist")
                               .setMessage("Cannot open event with id: " + eventId + " in context: " + eventContext +". Please try again.")
                               .setNeutralButton("Dismiss", (dialogInterface, which) -> finish()).create().show();
                               return;
                            }
                            // The id comes from the path rather than the stored value, so
                            // favorites and later lookups key on the id that was requested.
                            event.setId(eventId);
                            buildEventScreen();
                       }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
               });
            }
        }
        else if(event != null)
        {
            // Only the event restored in onCreate is available here.
            buildEventScreen();
        }
    }

    @Override
    protected void setHeader()
    {
        // The location name comes from one of three sources in order: a Location object already
        // held, one loaded by the event's resort location id, or the event's free-text location.
        TextView eventLocationTextView = (TextView) findViewById(R.id.event_location);
        if(inCommunityLocation != null)
        {
            locationName = inCommunityLocation.getTitle();
            drawable = inCommunityLocation.getDrawable();
            super.setHeader();
        }
        else if(!TextUtils.isEmpty(event.getResortLocationId()) && !resortLocationMissing)
        {
            // Slashes become underscores so the id is a single child key under "locations", e.g.
            // "area/pool" is read from "locations/area_pool".
            locationName = event.getResortLocationId().replaceAll("/", "_");
            DatabaseReference locationDB = mLocationDatabase.child("locations/" + locationName);
            locationDB.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // The loaded location is stored before rebuilding, so the rebuild takes the
                    // first branch above and does not query again; a missing one sends the rebuild
                    // to the free-text branch.
                    if(dataSnapshot.getValue() != null)
                    {
                        inCommunityLocation = dataSnapshot.getValue(Location.class);
                        buildEventScreen();
                    }
                    else
                    {
                        resortLocationMissing = true;
                        buildEventScreen();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                }
            });
            // The header is rebuilt once the location has loaded
            return;
        }
        else
        {
            // Free text, or empty when the event has none, which hides the label below.
            locationName = event.getLocation() != null ? event.getLocation() : "";
            super.setHeader();
        }

        // An empty name hides both the value and its label.
        if(!TextUtils.isEmpty(locationName))
        {
           eventLocationTextView.setText(locationName);
        }
        else
        {
            eventLocationTextView.setVisibility(View.GONE);
            findViewById(R.id.event_location_label).setVisibility(View.GONE);
        }
    }

    @Override
    protected void setDescriptionColumn()
    {
        TextView description = (TextView) findViewById(R.id.description);
        su.htmlToTextView(description, event.getDescription());
    }

    @Override
    protected void createButtons()
    {
        // The bar is cleared first because createButtons runs again after every favorite load or
        // toggle; without this, buttons would be duplicated.
        LinearLayout buttonSectionLayout = (LinearLayout) findViewById(R.id.button_bar);
        buttonSectionLayout.removeAllViews();
        // Favorite and RSVP exclude each other: each tests getRsvpRequest the opposite way, so
        // exactly one of the two is added.
        createFavoriteButton(buttonSectionLayout);
        createRSVPButton(buttonSectionLayout);
        createMapButton(event, inCommunityLocation, buttonSectionLayout);
        createHuntButton(event.getHuntKey(), buttonSectionLayout);
        addDetailButtons(event.getDetailButtons(), buttonSectionLayout, event.getStartDate());
    }

    @Override
    protected void setRightColumn()
    {
        findViewById(R.id.event_details).setVisibility(View.VISIBLE);
        findViewById(R.id.audience_details).setVisibility(View.VISIBLE);
        TextView audienceTextView = (TextView) findViewById(R.id.event_audience);
        String audience = ResortNavigatorUtils.upperFirstLetter(event.getAudience());
        audienceTextView.setText(audience);

        SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Dates and times are printed in the resort's zone from preferences, defaulting to
        // America/Chicago, not in the device zone.
        DateTimeZone timezone = DateTimeZone.forID(prefs.getString("campgroundTimeZone", "America/Chicago"));
        DateTimeFormatter dateTimeFormatterTime = DateTimeFormat.forPattern(getString(R.string.default_time_format)).withZone(timezone);
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("E M/d").withZone(timezone);
        String dateString = dateTimeFormatter.print(event.getStartDate());

        // The end is derived as start plus duration; the list's expiry check and the calendar
        // insert use the same sum.
        long endDate = event.getStartDate() + event.getEndDateDuration();
        // An end day is appended only when it prints as a different day and the event is either
        // timed or all-day lasting more than a day. An all-day event with a one-day duration ends
        // at the next midnight, which prints as another day but is not over DAY_IN_MILLIS, so only
        // the start day shows; with a two-day duration both days show.
        if(!dateString.equals(dateTimeFormatter.print(endDate)) && (!event.getAllDay() || event.getEndDateDuration() > DateUtils.DAY_IN_MILLIS))
        {
            dateString += " - " + dateTimeFormatter.print(endDate);
        }
        TextView dateTextView = (TextView) findViewById(R.id.event_time_date);
        dateTextView.setText(dateString);

        String timeString = dateTimeFormatterTime.print(event.getStartDate());
        // The end time is left out when the event asks to hide it.
        if(!event.getEndDateHide())
        {
            timeString += " - " + dateTimeFormatterTime.print(endDate);
        }
        TextView timeTextView = (TextView) findViewById(R.id.event_time_time);
        timeTextView.setText(timeString);
        // All-day events hide the time row entirely.
        timeTextView.setVisibility(event.getAllDay()? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keys match what onCreate reads back.
        outState.putParcelable("event", event);
        outState.putString("eventContext", eventContext);
        outState.putInt("priorNotificationTime", priorNotificationTime);
        outState.putParcelable("campgroundLocation", inCommunityLocation);
        super.onSaveInstanceState(outState);
    }

    private void buildEventScreen()
    {
        // OK is set on every build, so the caller started with startActivityForResult gets
        // RESULT_OK once the event has been displayed.
        setResult(RESULT_OK, new Intent());
        // title and headerInfo are assigned before setHeader, which hands off to the base header
        // when the location is known.
        title = event.getTitle();
        headerInfo = event.getHeaderInfo();
        setHeader();
        // The stored favorite flag is read asynchronously and redraws the buttons when it arrives,
        // so the favorite label can change after the first draw.
        setEventFavorite();
        createButtons();
        setDescriptionColumn();
        setRightColumn();
    }

    private void createRSVPButton(LinearLayout buttonSectionLayout)
    {
        if(event.getRsvpRequest())
        {
            // Sends the same extras as the list's RSVP icon, so the form sees the same event,
            // context and location either way.
            su.createButton(getString(R.string.rsvp), R.drawable.ic_person_add_white_36dp, buttonSectionLayout, this).setOnClickListener(view ->
            {
                Intent intent = new Intent(mContext, CustomFormActivity.class);
                intent.putExtra("formId", event.getRsvpFormKey());
                intent.putExtra("event", event);
                intent.putExtra("eventContext", eventContext);
                intent.putExtra("priorNotificationTime", priorNotificationTime);
                intent.putExtra("eventLocation", locationName);
                mContext.startActivity(intent);
            });
        }
    }

    private void createFavoriteButton(LinearLayout buttonSectionLayout)
    {
        if(!event.getRsvpRequest())
        {
            // A null favorite flag counts as not favorite.
            int favorite = Boolean.TRUE.equals(event.getFavorite()) ? R.string.remove_favorite : R.string.add_favorite;
            TextView button = su.createButton(getString(favorite), R.drawable.baseline_star_white_36, buttonSectionLayout, this);
            button.setId(R.id.favorite_button);
            button.setOnClickListener(view ->
            {
                // The flag is flipped in memory first; updateFavorite then redraws the buttons and
                // writes the new state.
                event.setFavorite(!Boolean.TRUE.equals(event.getFavorite()));
                updateFavorite();
            });
        }
    }

    private void createHuntButton(String huntKey, LinearLayout buttonSectionLayout)
    {
        long currentTime = System.currentTimeMillis();
        // The hunt button appears only once the event has started; the time is taken at build, so
        // a screen opened earlier shows it only after a later rebuild.
        if(!TextUtils.isEmpty(huntKey) && currentTime > event.getStartDate())
        {
            TextView button = su.createButton(getString(R.string.start_hunt), getString(R.string.search_svg), buttonSectionLayout, this);
            button.setOnClickListener(view ->
            {
              // Hunts are matched on their "key" child; only the first match opens because of the
              // break, and with no match nothing happens.
              FirebaseUtils.getDatabaseLocationRef(mContext).child("hunts").orderByChild("key").equalTo(event.getHuntKey())
                    .addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            for(DataSnapshot snapshot : dataSnapshot.getChildren())
                            {
                                Hunt hunt = snapshot.getValue(Hunt.class);
                                Intent intent = new Intent(mContext, HuntDetailActivity.class);
                                intent.putExtra("itemDetailParcelable", hunt);
                                intent.putExtra("itemType", "hunt");
                                mContext.startActivity(intent);
                                break;
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                        }
                    });
            });
        }
    }

    private void setEventFavorite()
    {
        DatabaseReference userDB = FirebaseUtils.getUserRef(mContext);
        // Without a user reference the favorite flag stays as it came with the event.
        if(userDB == null)
        {
            return;
        }

        userDB.child("amc-events-favorites").child(event.getId()).child("favorite")
        .addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A missing value means not a favorite; a present value is cast to Boolean.
                event.setFavorite(dataSnapshot.getValue() != null && (Boolean)dataSnapshot.getValue());
                createButtons();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.e("EventDetailActivity", databaseError.toString());
            }
        });
    }

    private void addToCalendar(AMCEvent event, String locationName)
    {
        // Adding to the calendar also favorites the event, unless it is already a favorite or is
        // an RSVP event, which has no favorite button.
        if(!Boolean.TRUE.equals(event.getFavorite()) && !Boolean.TRUE.equals(event.getRsvpRequest()))
        {
            event.setFavorite(true);
            updateFavorite();
        }

        Intent intent = new Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getStartDate() + event.getEndDateDuration())
        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.getAllDay())
        .putExtra(CalendarContract.Events.TITLE, event.getTitle())
        .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
        .putExtra(CalendarContract.Events.EVENT_LOCATION, locationName)
        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        mContext.startActivity(intent);
    }

    private void updateFavorite()
    {
        // Writes to user-written/amc-events-favorites/<eventId>/<userId>. Buttons are redrawn
        // before the write so the label shows the toggled state at once; the "@" prefix matches
        // the list's location text. With nobody signed in there is no path and nothing is written.
        DatabaseReference favoritesDatabase = userId == null ? null : FirebaseUtils.getDatabaseRef(mContext).child("user-written").child("amc-events-favorites").child(event.getId()).child(userId);
        createButtons();
        FirebaseUtils.updateFavorites(favoritesDatabase, event, mContext, "@" + locationName, eventContext, priorNotificationTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_event, menu);
        // Menu reference is kept on the activity.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // The toolbar up arrow behaves like the back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if (itemId == R.id.action_calendar)
        {
            // Uses locationName as set by setHeader, so it is null if the header has not run yet.
            addToCalendar(event, locationName);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
