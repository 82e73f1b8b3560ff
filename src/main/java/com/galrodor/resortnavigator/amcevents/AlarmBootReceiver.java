/*
 * On device boot, schedules notification alarms again for the user's favorite events that have not
 * yet ended. It reads the favorites, and for each favorite that is true and has an eventContext it
 * loads that calendar's unfinished events from the location given by cLocationId. It then passes
 * the matching event to createAlarm. Calendar snapshots are cached per eventContext in a map that
 * belongs to one read of the favorites.
 */
package com.galrodor.resortnavigator.amcevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrodor.resortnavigator.events.EventAlarmReceiver;
import com.galrodor.resortnavigator.model.AMCEvent;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class AlarmBootReceiver extends BroadcastReceiver {

	private DatabaseReference dbUserLocationRef;
	private DatabaseReference dbLocationRef;

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			mContext = context;
			// This is null when no user is available, and in that case getFavoriteList returns
			// without reading anything.
			dbUserLocationRef = FirebaseUtils.getUserRef(context);
			getFavoriteList();
		}
	}

	private void getFavoriteList() {

		final Map<String, DataSnapshot> eventsMap = new HashMap<>();
		if(dbUserLocationRef == null) {
			return;
		}

		dbUserLocationRef.child("amc-events-favorites").orderByChild("endDate").startAt(System.currentTimeMillis()).addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				for (final DataSnapshot snap : dataSnapshot.getChildren()) {
					Boolean val = snap.child("favorite").getValue(Boolean.class);
					final String eventContext = snap.child("eventContext").getValue(String.class);
					// A favorite is skipped unless its flag is exactly true and it has both an
					// eventContext and a key.
					if(eventContext == null || !Boolean.TRUE.equals(val) || snap.getKey() == null) {
						continue;
					}

					final String location = snap.child("location").getValue(String.class);
					Integer priorTimeValue = snap.child("priorTime").getValue(Integer.class);
					final String cLocationId = snap.child("cLocationId").getValue(String.class);
					// Lead time passed to the alarm, defaulting to 15 when the favorite stores
					// none.
					final int priorTime = priorTimeValue != null ? priorTimeValue : 15;

					// A snapshot is reused only if that calendar's callback has already stored it;
					// other favorites in the same pass that come before that callback start their
					// own query.
					if(eventsMap.containsKey(eventContext)) {
						DataSnapshot eventsSnapshot  = eventsMap.get(eventContext);
						createAlarm(mContext, eventsSnapshot, snap, location,priorTime, eventContext, cLocationId);
					}
					else {
						final DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRefWithID(mContext, cLocationId);
						Query eventsRef = dbRef.child("amc-events").child("calendars").child(eventContext).child("events").orderByChild("endDate").startAt(System.currentTimeMillis());
						eventsRef.addValueEventListener(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								eventsMap.put(eventContext, dataSnapshot);

								createAlarm(mContext, dataSnapshot, snap, location, priorTime, eventContext, cLocationId);
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}

						});
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	private static void createAlarm(Context context, DataSnapshot dataSnapshot, DataSnapshot snap, String location, int minutesToAdd, String eventContext, String dbContext) {
		// Nothing is scheduled unless the calendar snapshot has a child under the favorite's key,
		// so a favorite whose event has ended or was removed gets no alarm.
		if(snap.getKey() != null && dataSnapshot != null && dataSnapshot.hasChild(snap.getKey())) {
			AMCEvent model = dataSnapshot.child(snap.getKey()).getValue(AMCEvent.class);
			if(model != null) {
				// The calendar node holds neither the id nor the favourite flag that scheduleAlarm
				// parcels; both come from the favourite.
				model.setId(snap.getKey());
				model.setFavorite(true);
				// The dbContext argument here receives the favorite's cLocationId, and
				// eventContext names the calendar.
				EventAlarmReceiver.scheduleAlarm(context, model, minutesToAdd, location, eventContext, dbContext);
			}
		}
	}
}
