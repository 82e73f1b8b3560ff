/*
 * Shows the upcoming events of one calendar as a list, where the calendar key comes from the
 * launching intent and defaults to rec-schedule. onCreate starts four database loads: the calendar
 * config, its events, the community locations and the user's favorites, and each load fills a
 * field of this instance. Each load's callback calls decrementAndTestAsyncs, which builds the list
 * adapter only when the count of pending loads reaches zero. The config, events and favorites
 * listeners stay attached and are stored in listeners so that onDestroy can detach them, while the
 * locations are read only once.
 */
package com.galrodor.resortnavigator.amcevents;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AMCEventsListingActivity extends BaseAppCompatActivity {
	/**
	 * Calendar key used in the config and events database paths and handed to the adapter and the
	 * new-event form.
	 */
	String dbContext = "rec-schedule";
	String screenTitle;

	/**
	 * Each instance keeps its own collections, so two open calendars do not share their events.
	 */
	private final Map<String, Location> communityLocations = new HashMap<>();
	private   final Set<String> userFavorites = new HashSet<>();
	private final List<AMCEvent> events = new ArrayList<>();
	/**
	 * Set once in onCreate and never refreshed, so later updates to events and favorites are still
	 * filtered against the time the screen opened.
	 */
	private long currentTime;
	/**
	 * Notification lead time that is passed to the adapter, taken from the config and set to 15
	 * when the config has none.
	 */
	int priorNotificationTime;
	BaseAppCompatActivity mContext = this;
	private boolean allowUserCreated = false;
	/**
	 * The persistent config, events and favorites listeners, each with the query it listens to;
	 * they are removed in onDestroy.
	 */
	private final Map<ValueEventListener, Query> listeners = new HashMap<>();

	@Override
	protected String getDbContext() {
		return dbContext;
	}

	@Override
	protected String getScreenTitle() {
		return screenTitle;
	}

	// Number of loads that must finish before the list is shown
	private int totalAsyncs = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentTime = System.currentTimeMillis();
		// A gridMenuItem extra takes precedence, and actionKey is read only when that extra is
		// absent; a gridMenuItem that unparcels to null leaves the default key in place.
		if (getIntent().getExtras() != null) {
			if (getIntent().hasExtra("gridMenuItem")) {
				GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
				if (gridMenuItem != null) {
					dbContext = gridMenuItem.getUniqueId();
				}
			}
			else if (getIntent().hasExtra("actionKey")) {
				dbContext = getIntent().getStringExtra("actionKey");
			}
		}
		// These calls only register listeners; they run after dbContext is settled because the
		// config and events paths are built from it.
		getAMCEventsConfig();
		getAMCEvents();
		getCommunityLocations();
		getUserFavorites();
	}

	private void getCommunityLocations() {
		DatabaseReference dbLocationRef = FirebaseUtils.getDatabaseLocationRef(mContext).child("locations/");
		dbLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				for (final DataSnapshot snap : dataSnapshot.getChildren()) {
					if(snap == null || snap.getValue() == null) {
						continue;
					}
					Location location = snap.getValue(Location.class);
					// Locations without a title are skipped; the map is keyed by the location's
					// snapshot key, which the adapter can use for lookups.
					if(location != null && !TextUtils.isEmpty(location.getTitle())) {
						communityLocations.put(snap.getKey(), location);
					}
				}
				decrementAndTestAsyncs();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	private void getUserFavorites() {
		DatabaseReference dbUserRef = FirebaseUtils.getUserRef(mContext);
		if(dbUserRef != null) {
			// The query returns only favorites whose endDate is at or after currentTime, so
			// expired favorites never enter the set.
			Query favoritesQuery = dbUserRef.child("amc-events-favorites").orderByChild("endDate").startAt(currentTime);
			listeners.put(favoritesQuery.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// The set is rebuilt on every update, so entries that were unfavorited or that
					// fall out of the query disappear; only keys whose favorite flag is exactly
					// true are kept.
					userFavorites.clear();
					for (final DataSnapshot snap : dataSnapshot.getChildren()) {
						Boolean val = snap.child("favorite").getValue(Boolean.class);
						if(Boolean.TRUE.equals(val)) {
							userFavorites.add(snap.getKey());
						}
					}
					decrementAndTestAsyncs();
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					StyleUtils.debugText("databaseError", databaseError.getMessage());
				}
			}), favoritesQuery);
		}
		else {
			// Without a user there are no favorites to wait for.
			decrementAndTestAsyncs();
		}
	}

	private void getAMCEventsConfig() {
		DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);
		DatabaseReference configRef = dbRef.child("amc-events").child("config").child(dbContext);
		listeners.put(configRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				screenTitle = dataSnapshot.child("title").getValue(String.class);

				Integer val = dataSnapshot.child("priorNotificationTime").getValue(Integer.class);
				// A missing or non-integer priorNotificationTime falls back to 15.
				priorNotificationTime = val != null ? val : 15;
				HeaderInfo headerInfo = dataSnapshot.child("header-info").getValue(HeaderInfo.class);
				ResortNavigatorUtils.setupActvityWithHeader(mContext, R.layout.content_simple_item, false, dbContext);
				if (headerInfo != null) {
					ResortNavigatorUtils.setHeaderWithHeaderInfo(mContext, headerInfo);
				}

				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(screenTitle);
				}


				// A missing or non-true value counts as false, which hides the button.
				allowUserCreated = Boolean.TRUE.equals(dataSnapshot.child("allowUserCreated").getValue(Boolean.class));

				showUserCreatedFAB();
				decrementAndTestAsyncs();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				StyleUtils.debugText("databaseError", databaseError.getMessage());
			}
		}), configRef);
	}

	private void showUserCreatedFAB() {
		FloatingActionButton fab = findViewById(R.id.fab);
		if(allowUserCreated) {
			StyleUtils styleUtils = new StyleUtils(mContext);
			int primaryBright = styleUtils.getColorPrimary();
			fab.setBackgroundTintList(ColorStateList.valueOf(primaryBright));
			Drawable vectorDrawable = fab.getDrawable();
			// mutate() keeps the white filter from changing other views that share this drawable's
			// state.
			vectorDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			fab.setImageDrawable(vectorDrawable);
			fab.setOnClickListener(view -> {
				// The form's class name is read from a string resource and loaded by reflection,
				// and the intent passes this calendar's key to the form.
				String activityName = mContext.getString(R.string.activity_new_event_form);
				Intent newActivity = null;
				try {
					newActivity = new Intent(getBaseContext(), Class.forName(activityName));
					newActivity.putExtra("dbContext", dbContext);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				startActivity(newActivity);
			});
			fab.show();
		}
		else {
			fab.hide();
		}
	}

	private void getAMCEvents() {
		DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);
		DatabaseReference eventsRef = dbRef.child("amc-events").child("calendars").child(dbContext).child("events");
		listeners.put(eventsRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				events.clear();
				for (final DataSnapshot snap : dataSnapshot.getChildren()) {
					AMCEvent eventModel = snap.getValue(AMCEvent.class);
					if(eventModel != null) {
						// An event is kept when it has no end date or ends at or after
						// currentTime; an all-day event must also have startDate plus
						// endDateDuration at or after currentTime. For example, with currentTime
						// 1000, an all-day event with start 600 and duration 300 gives 900 and is
						// dropped.
						if((eventModel.getEndDate() == null || eventModel.getEndDate() >= currentTime) && (!eventModel.getAllDay() || eventModel.getStartDate() + eventModel.getEndDateDuration() >= currentTime)) {
							// An event stored without an id takes its snapshot key, so every
							// listed event has an id.
							if (eventModel.getId() == null) {
								eventModel.setId(snap.getKey());
							}
							events.add(eventModel);
						}
					}
				}
				// List.sort needs API 24; on older devices the events keep the order the snapshot
				// returned them in.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					events.sort(Comparator.comparing(AMCEvent::getStartDate));
				}

				decrementAndTestAsyncs();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		}), eventsRef);
	}

	public void decrementAndTestAsyncs() {
		// The persistent listeners call this again on later updates. Once the count is at or below
		// zero, each such call rebuilds the adapter with the refreshed collections. The config
		// load is one of the counted loads, so its header setup has already run by the time the
		// list is built.
		if(--totalAsyncs > 0) {
			return;
		}

		RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

		mRecyclerView.setAdapter(new AMCEventsAdapter( mContext, dbContext, events, communityLocations, userFavorites, priorNotificationTime));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches each stored listener from its query so that no callback touches this activity
		// after it is destroyed.
		FirebaseUtils.removeListeners(listeners);
	}
}
