/*
 * Shows the details of one event: a header with title, image and location, a row of action
 * buttons, an HTML description, and a column with audience, host and date and time in the
 * campground's time zone. getModel finds the event in one of three places: an "event" extra, a
 * database path given as "EVENT_URL", or saved state. It also finds the event's location, then
 * calls buildEventScreen, which runs setHeader, createButtons, setDescriptionColumn and
 * setRightColumn in that order. Several steps wait on single-value Firebase reads, so parts of the
 * screen are filled in only when those reads return. The fields event, inCampgroundLocation and
 * locationName are shared across these steps and the button click handlers.
 */
package com.galrodor.resortnavigator.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.detail.BaseDetailActivity;
import com.galrodor.resortnavigator.hunts.HuntDetailActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.rewards.EventScanActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventDetailActivity extends BaseDetailActivity {
    private Event event;
    /**
     * Set by setHeader and later sent, with an "@" prefix, to updateFavorites when the favorite
     * button is clicked, so it holds whatever setHeader last resolved.
     */
    private String locationName;
    private DatabaseReference mLocationDatabase;
    private CampgroundLocation mLocation;
    /**
     * The location the event is held at. It comes from an extra, a database lookup or saved state,
     * and stays null when none is found.
     */
    private Location inCampgroundLocation;
    /**
     * True when either the "canScan" or the "isAdmin" preference is true. It is set in getModel
     * before any build path runs, so unboxing it in createScanButton does not meet null.
     */
    private Boolean userCanScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getModel falls back to these restored values only when the intent carries neither an
        // "event" nor an "EVENT_URL" extra.
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable("event");
            inCampgroundLocation = savedInstanceState.getParcelable("campgroundLocation");
        }
    }

    @Override
    protected void buildContent() {
        getModel();
    }

    @Override
    protected void getModel() {
        // mLocation supplies the time zone, the member-hosted flag and the ID used for favorites,
        // so it must be set before buildEventScreen runs.
        mLocation = getCampgroundLocation();
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        SharedPreferences preferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        userCanScan = preferences.getBoolean("canScan", false) || preferences.getBoolean("isAdmin", false);

        Bundle extras = this.getIntent().getExtras();
        // Sources are tried in order: the event parcelable, then a database path, then restored
        // state. If none applies, nothing is built.
        if (extras != null && this.getIntent().hasExtra("event")) {
            event = extras.getParcelable("event");
            if (this.getIntent().hasExtra("campgroundLocation")) {
                inCampgroundLocation = extras.getParcelable("campgroundLocation");
                buildEventScreen();
            } else {
                // When no location extra was passed, the screen is built only after the location
                // lookup returns; with an empty or null location id it is built at once.
                if (event.getResortLocationId() != null && !event.getResortLocationId().equals("")) {
                    mLocationDatabase
                            .child("locations")
                            .child(event.getResortLocationId())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.getValue() != null)
                                    {
                                        inCampgroundLocation = dataSnapshot.getValue(Location.class);
                                    }
                                    buildEventScreen();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                } else {
                    buildEventScreen();
                }
            }
        } else if (extras != null && this.getIntent().hasExtra("EVENT_URL")) {
            String eventUrl = extras.getString("EVENT_URL");
            if (eventUrl != null) {
                // The URL is read as a child path under the location database reference. The
                // snapshot's key must be a numeric string, since it is parsed as the start time in
                // milliseconds; for example, a key "1500" gives start date 1500, and a non-numeric
                // key throws NumberFormatException.
                mLocationDatabase.child(eventUrl)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A path with no stored value builds nothing, since there is no
                                // event to show.
                                if (dataSnapshot.getKey() != null && dataSnapshot.getValue() != null) {
                                    event = dataSnapshot.getValue(Event.class);
                                    event.setStartDate(Long.parseLong(dataSnapshot.getKey()));
                                    buildEventScreen();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        } else if (event != null) {
            buildEventScreen();
        }
    }

    @Override
    protected void setHeader() {
        // The title is set only when an action bar exists; the rest of the header does not depend
        // on it.
        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setTitle(event.getTitle());
        }

        final TextView locationTextView = findViewById(R.id.event_location);
        boolean drawableNotSet = true;
        // The event's own image takes priority. The location's image is used only when the event
        // has none, which drawableNotSet tracks.
        if (!TextUtils.isEmpty(event.getDrawable())) {
            ResortNavigatorUtils.setLocalOrRemoteDrawable(((SimpleDraweeView) findViewById(R.id.ic_search)), this.mContext, event.getLocalDrawable(), event.getDrawable());
            drawableNotSet = false;
        }
        if (inCampgroundLocation != null) {
            locationName = inCampgroundLocation.getTitle();
            if (drawableNotSet) {
                ResortNavigatorUtils.setLocalOrRemoteDrawable(((SimpleDraweeView) findViewById(R.id.ic_search)), this.mContext, inCampgroundLocation.getLocalDrawable(), inCampgroundLocation.getDrawable());
            }
        } else {
            // Slashes in the id are replaced with underscores to form a single key under
            // "locations/". For example, "north/pool" becomes "north_pool", and that string also
            // stays in locationName until the lookup replaces it.
            if (event.getResortLocationId() != null && !event.getResortLocationId().equals("")) {
                locationName = (event.getResortLocationId().replaceAll("/", "_"));
                // Copied into an effectively final local so the anonymous listener can read it.
                boolean finalDrawableNotSet = drawableNotSet;
                mLocationDatabase.child("locations/" + locationName).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            Location resortLocation = dataSnapshot.getValue(Location.class);
                            // When no image can be shown, the app bar is collapsed and nested
                            // scrolling turned off so an empty header image area does not expand.
                            if (finalDrawableNotSet && resortLocation != null && resortLocation.getDrawable() != null && !resortLocation.getDrawable().equals("")) {
                                ResortNavigatorUtils.setLocalOrRemoteDrawable(((SimpleDraweeView) findViewById(R.id.ic_search)), EventDetailActivity.this.mContext, resortLocation.getLocalDrawable(), resortLocation.getDrawable());
                            } else if (finalDrawableNotSet) {
                                ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(false);
                                ((NestedScrollView) findViewById(R.id.nested_scroll_view)).setNestedScrollingEnabled(false);
                            }
                            // The stored location's title is preferred. The event's free-text
                            // location is the fallback when the title is missing or empty.
                            if (resortLocation != null && resortLocation.getTitle() != null && !resortLocation.getTitle().equals("")) {
                                locationName = resortLocation.getTitle();
                            } else {
                                locationName = event.getLocation();
                            }
                        } else {
                            if (finalDrawableNotSet) {
                                ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(false);
                                ((NestedScrollView) findViewById(R.id.nested_scroll_view)).setNestedScrollingEnabled(false);
                            }
                            locationName = event.getLocation();
                        }
                        // On this path the hide-if-empty step at the end of setHeader is skipped,
                        // so an empty or null name is set as text and the label stays visible.
                        locationTextView.setText(locationName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The location text is filled in once the lookup returns
                return;
            } else {
                // Without a location id, the event's free-text location is used and the header is
                // collapsed if no image was set.
                if (event.getLocation() != null) {
                    if (drawableNotSet) {
                        ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(false);
                        ((NestedScrollView) findViewById(R.id.nested_scroll_view)).setNestedScrollingEnabled(false);
                    }
                    locationName = event.getLocation();
                } else {
                    if (drawableNotSet) {
                        ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(false);
                        ((NestedScrollView) findViewById(R.id.nested_scroll_view)).setNestedScrollingEnabled(false);
                    }
                    locationName = "";
                }
            }
        }

        // Both the location text and its label are hidden when there is no name to show.
        if (locationName != null && !locationName.equals("")) {
            locationTextView.setText(locationName);
        } else if (locationName == null || locationName.equals("")) {
            locationTextView.setVisibility(View.GONE);
            findViewById(R.id.event_location_label).setVisibility(View.GONE);
        }
    }

    @Override
    protected void setDescriptionColumn() {
        // The description is stored as HTML and converted for the TextView by su.
        su.htmlToTextView((TextView) findViewById(R.id.description), event.getDescription());
    }

    @Override
    protected void createButtons() {
        // Buttons appear in the bar in call order. createFavoriteButton must run before
        // createRSVPButton, because the RSVP step hides the favorite button by the id that
        // createFavoriteButton assigns.
        LinearLayout buttonLayout = findViewById(R.id.button_bar);

        createScanButton(buttonLayout);
        createFavoriteButton(buttonLayout);
        createRSVPButton(buttonLayout);
        createCallButton(event.getPhone(), event.getTitle(), buttonLayout);
        createMapButton(event, inCampgroundLocation, buttonLayout);
        createWebsiteButton(event.getWebsite(), event.getTitle(), buttonLayout);
        createTicketingButton(event.getTicketing(), event.getTitle(), buttonLayout);
        createHuntButton(event.getHuntKey(), buttonLayout);
        addDetailButtons(event.getDetailButtons(), buttonLayout, event.getStartDate());
    }

    @Override
    protected void setRightColumn() {
        findViewById(R.id.event_details).setVisibility(View.VISIBLE);
        findViewById(R.id.audience_details).setVisibility(View.VISIBLE);
        // Both formatters are tied to the campground's time zone, so times show resort-local time
        // and not the device's. The date pattern gives a short weekday plus month/day without
        // leading zeros.
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(getString(R.string.default_time_format));
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("E M/d");
        DateTimeZone timeZone = DateTimeZone.forID(mLocation.getTimeZone());
        timeFormatter = timeFormatter.withZone(timeZone);
        dateFormatter = dateFormatter.withZone(timeZone);

        TextView tv = findViewById(R.id.event_audience);
        tv.setText(ResortNavigatorUtils.upperFirstLetter(event.getAudience()));

        // The "hosted by" row, showing the event type, appears only for campgrounds that allow
        // member-hosted events.
        if (mLocation.getAllowMemberHosted()) {
            StyleUtils.debugText("mLocation.getAllowMemberHosted()", mLocation.getAllowMemberHosted());
            tv = findViewById(R.id.event_hosted_by);
            tv.setText(ResortNavigatorUtils.upperFirstLetter(event.getType()));
            tv.setVisibility(View.VISIBLE);

            findViewById(R.id.event_hosted_by_label).setVisibility(View.VISIBLE);
        }

        tv = findViewById(R.id.event_time_date);
        String startDate = dateFormatter.print(event.getStartDate());
        // The end instant is the start plus the stored duration. The date becomes a range only
        // when the end falls on a different calendar day in the campground's zone.
        String endDate = dateFormatter.print(event.getStartDate() +event.getEndDateDuration());
        if (!startDate.equals(endDate)) {
            startDate = startDate + " - " + endDate;
        }
        tv.setText(startDate);

        // The time line always shows a start–end range, even when the event spans days, because
        // the date line carries the day change.
        long endDateLong = event.getStartDate() + event.getEndDateDuration();
        tv = findViewById(R.id.event_time_time);
        tv.setText(timeFormatter.print(event.getStartDate()) + " - " + timeFormatter.print(endDateLong));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both objects so onCreate can restore them after recreation without another lookup.
        outState.putParcelable("event", event);
        outState.putParcelable("campgroundLocation", inCampgroundLocation);
        super.onSaveInstanceState(outState);
    }

    private void buildEventScreen() {
        // Every build of the screen reports RESULT_OK with an empty intent to the caller.
        setResult(Activity.RESULT_OK,new Intent());
        setHeader();
        createButtons();
        setDescriptionColumn();
        setRightColumn();
    }

    private void createRSVPButton(LinearLayout buttonLayout) {
        final TextView rsvpButton;
        // For events that ask for an RSVP, the RSVP button replaces the favorite button, which is
        // hidden. The event and its location are passed to EventRSVPActivity.
        if (event.getRsvpRequest()) {
            rsvpButton = su.createButton(getString(R.string.rsvp), R.drawable.ic_person_add_white_36dp, buttonLayout, this);
            findViewById(R.id.favorite_button).setVisibility(View.GONE);
            rsvpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, EventRSVPActivity.class);
                    intent.putExtra("event", event);
                    intent.putExtra("campgroundLocation", inCampgroundLocation);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    private void createHuntButton(String huntKey, LinearLayout buttonLayout) {
        TextView huntButton;
        // The check uses the device clock at build time and is not rerun, so a screen opened
        // before the start keeps no hunt button until it is built again.
        Long currentTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
        if (huntKey != null && !huntKey.equals("") && currentTimeInMilliseconds > event.getStartDate()) {
            huntButton = su.createButton(getString(R.string.start_hunt), getString(R.string.search_svg), buttonLayout, this);

            huntButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hunts are matched on their "key" child. Only the first match opens
                    // HuntDetailActivity, with request code 5014, and the return stops the loop.
                    // When nothing matches, the click does nothing.
                    Query query = FirebaseUtils.getDatabaseLocationRef(mContext)
                            .child("hunts")
                            .orderByChild("key").equalTo(event.getHuntKey());
                    StyleUtils.debugText("query", query.getRef().toString());
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            StyleUtils.debugText("dataSnapshot", String.valueOf(dataSnapshot.getChildrenCount()));
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                Hunt hunt = ds.getValue(Hunt.class);
                                Intent intent = new Intent(mContext, HuntDetailActivity.class);
                                intent.putExtra("itemDetailParcelable", hunt);
                                intent.putExtra("itemType", "hunt");
                                mContext.startActivityForResult(intent, 5014);
                                return;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        }
    }

    private void createTicketingButton(String ticketingURL, String eventTitle, LinearLayout buttonLayout) {
        // The button is created unconditionally. The URL, the title and the "ticketing_click" tag
        // are handed to createLinkButton, which wires the click.
        TextView button = su.createButton(getString(R.string.ticketing), getString(R.string.ticket_alt_svg), buttonLayout, this);
        createLinkButton(ticketingURL, eventTitle, "ticketing_click", button);
    }

    private void createScanButton(LinearLayout buttonLayout) {
        if (userCanScan) {
            final TextView scanButton = su.createButton(getString(R.string.scan_event), getString(R.string.barcode_read_svg), buttonLayout, this);

            // This listener stays attached, so the visibility check reruns every time the
            // configured minutes value changes.
            FirebaseUtils.getRewardsDBRef(this)
                    .child("rewards")
                    .child("config")
                    .child("eventMinutesBefore")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A stored whole number of minutes becomes milliseconds, and a missing
                            // value becomes -1 minute, which hides the button. For example, 15
                            // gives 900000 ms, so the button works from 15 minutes before the
                            // start onward. A value of 0 shows it at any time because of the
                            // minutesBefore == 0 clause.
                            long minutesBefore = TimeUnit.MINUTES.toMillis(dataSnapshot.getValue() != null ? (long) dataSnapshot.getValue() : -1);
                            Long currentTimeInMilliseconds = Calendar.getInstance().getTimeInMillis() + minutesBefore;
                            if (minutesBefore >= 0 && (currentTimeInMilliseconds > event.getStartDate() || minutesBefore == 0)) {
                                scanButton.setText(R.string.scan_event);
                                scanButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(view.getContext(), EventScanActivity.class);
                                        intent.putExtra("event", event);
                                        mContext.startActivityForResult(intent, 1);
                                    }
                                });
                            } else {
                                scanButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    private void createFavoriteButton(LinearLayout buttonLayout) {
        // The id is set so createRSVPButton can find this button and hide it.
        final TextView favButton = su.createButton(getString(R.string.add_favorite), R.drawable.baseline_star_white_36, buttonLayout, this);
        favButton.setId(R.id.favorite_button);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // A signed-out user gets the button with its default text and no click handler.
        if (user != null) {

            final String userId = String.valueOf(user.getUid());
            // The type "local" maps to "events-local". Any other type, including null, maps to
            // "events-resort".
            final String locType = String.valueOf(event.getType() != null && event.getType().equals("local") ? "events-local" : "events-resort");

            DatabaseReference userRef = FirebaseUtils.getUserRef(mContext);
            if (userRef != null) {
                // Reads the user's stored flag, keyed by campground ID, event type and start time.
                // It sets the event's favorite state and the button text to match; a missing or
                // false value means not a favorite.
                userRef.child("campground-locations")
                        .child(mLocation.getID())
                        .child("favorites")
                        .child(locType)
                        .child(event.getStartDate().toString())
                        .child("favorite")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null && (Boolean) dataSnapshot.getValue()) {
                                    event.setFavorite(true);
                                    favButton.setText(R.string.remove_favorite);
                                } else {
                                    event.setFavorite(false);
                                    favButton.setText(R.string.add_favorite);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e("EventDetailActivity", databaseError.toString());
                            }
                        });

                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click writes under "user-written" with the user's ID as the last
                        // key, a separate tree from the per-user path read above.
                        DatabaseReference ref = FirebaseUtils.getDatabaseRef(mContext)
                                .child("user-written")
                                .child(mLocation.getID())
                                .child("favorites")
                                .child(locType)
                                .child(event.getStartDate().toString())
                                .child(userId);

                        // The flag is toggled locally before the write, so updateFavorites and the
                        // button text both see the new state.
                        event.setFavorite(!event.getFavorite());
                        FirebaseUtils.updateFavorites(ref, event, mContext, "@" +locationName, String.valueOf(event.getStartDate()));
                        favButton.setText(event.getFavorite() ? R.string.remove_favorite : R.string.add_favorite);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back button, and the item is reported as handled.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
