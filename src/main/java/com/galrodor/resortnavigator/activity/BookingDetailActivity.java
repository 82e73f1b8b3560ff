/*
 * Reads the booked appointment with a lasting listener and fills the date, time and confirmation
 * views from it. The booking type's title is then read once and replaces the intent title, and the
 * reschedule button hands the appointment to BookingWebActivity. The listener and its reference
 * are set up together in onCreate and released in onDestroy. su is made before the listener is
 * added because showAppointment builds its button with it.
 */
package com.galrodor.resortnavigator.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.model.BookingAcuity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Shows one booked appointment (action "acuityBooking": "itemKey" is the Acuity appointment id),
 * as BookingWebActivity stored it under user-written/<location>/bookings/<uid>/<id>, and offers to
 * reschedule it on the scheduling site.
 */
public class BookingDetailActivity extends AppCompatActivity {

    /**
     * The Acuity id from "itemKey". It is also the last key of appointmentRef and goes back to
     * BookingWebActivity as "bookingRescheduleKey".
     */
    private String appointmentId;
    private StyleUtils su;
    /**
     * Stays null when onCreate stops early, so onDestroy has no listener to remove.
     */
    private DatabaseReference appointmentRef;
    /**
     * Follows the stored appointment, so a reschedule finished in BookingWebActivity shows here.
     */
    private ValueEventListener appointmentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("title");
        // A missing or empty "title" falls back to the generic detail title. loadBookingTitle may
        // replace it later.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.booking_detail_title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        ((TextView) findViewById(R.id.list_title)).setText(title);
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        appointmentId = getIntent().getStringExtra("itemKey");
        String uid = FirebaseAuth.getInstance().getUid();
        String campgroundId = FirebaseUtils.getCampgroundLocationId(this);
        // Without an appointment id, a signed-in user or a current community there is no node to
        // read. The screen shows not-found and no listener is added.
        if (appointmentId == null || uid == null || campgroundId == null) {
            showNotFound();
            return;
        }

        // For example user-written/<community id>/bookings/<uid>/<appointment id>. This is the
        // same node that BookingWebActivity writes.
        appointmentRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(campgroundId)
                .child("bookings").child(uid).child(appointmentId);
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Runs on every delivery, including later changes, so the panel stays hidden after
                // the first value.
                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                BookingAcuity appointment = dataSnapshot.getValue(BookingAcuity.class);
                if (appointment == null) {
                    // Cancelled or released bookings are removed from the node.
                    showNotFound();
                    return;
                }
                // The appointment's client page on the scheduling site, where it can be moved.
                String rescheduleUrl = dataSnapshot.child("confirmationPage").getValue(String.class);
                showAppointment(appointment, rescheduleUrl);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // The listener is called with the current value and again on each change until onDestroy
        // removes it.
        appointmentRef.addValueEventListener(appointmentListener);
    }

    @Override
    protected void onDestroy() {
        // Guards the early-return case, where no listener was ever added.
        if (appointmentRef != null) {
            appointmentRef.removeEventListener(appointmentListener);
        }
        super.onDestroy();
    }

    private void showNotFound() {
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        TextView description = findViewById(R.id.description);
        description.setText(R.string.booking_not_found);
        description.setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.button_bar)).removeAllViews();
    }

    /**
     * Date and time are shown in the community's time zone, as on the agenda.
     */
    private void showAppointment(BookingAcuity appointment, String rescheduleUrl) {
        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Joda's forID(null) gives the default zone, so the device zone is used when no community
        // zone is stored.
        DateTimeZone zone = DateTimeZone.forID(prefs.getString("campgroundTimeZone", null));
        DateTime start = new DateTime(appointment.getDatetime()).withZone(zone);

        ((TextView) findViewById(R.id.event_time_date)).setText(
                DateTimeFormat.forPattern(getString(R.string.written_date_format)).print(start));
        // A non-empty duration is put after the time in parentheses, worded by the
        // booking_duration string.
        String time = DateTimeFormat.forPattern(getString(R.string.default_time_format)).print(start);
        if (!TextUtils.isEmpty(appointment.getDuration())) {
            time += " (" + getString(R.string.booking_duration, appointment.getDuration()) + ")";
        }
        ((TextView) findViewById(R.id.event_time_time)).setText(time);
        ((TextView) findViewById(R.id.booking_id_detail)).setText(
                getString(R.string.booking_confirmation, String.valueOf(appointment.getId())));

        // This read is separate and may finish after the rest of the page is shown. It replaces
        // the title only when it succeeds.
        loadBookingTitle(appointment.getBookingKey());

        LinearLayout buttonBar = findViewById(R.id.button_bar);
        // Each new delivery rebuilds the bar, so the buttons do not pile up.
        buttonBar.removeAllViews();
        // Both values are needed: the URL is the page to open, and BookingWebActivity is opened
        // with the booking key as "itemKey".
        if (!TextUtils.isEmpty(rescheduleUrl) && appointment.getBookingKey() != null) {
            su.createButton(getString(R.string.booking_reschedule), getString(R.string.edit_note_svg), buttonBar, this)
                    .setOnClickListener(v -> reschedule(appointment, rescheduleUrl));
        }
    }

    /**
     * The title comes from the booking type the appointment was made with (location bookings).
     */
    private void loadBookingTitle(String bookingKey) {
        // An appointment without a booking type keeps the title from the intent or the default
        // title.
        if (bookingKey == null) {
            return;
        }
        // Booking types are read under the current location's database root, not under the user's
        // node.
        FirebaseUtils.getDatabaseLocationRef(this).child("bookings").child(bookingKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Booking booking = dataSnapshot.getValue(Booking.class);
                        // A missing booking or an empty title leaves both title views unchanged.
                        if (booking != null && !TextUtils.isEmpty(booking.getTitle())) {
                            ((TextView) findViewById(R.id.list_title)).setText(booking.getTitle());
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setTitle(booking.getTitle());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Opens the booking screen in reschedule mode on the appointment's page. BookingWebActivity
     * then keeps this appointment id and re-stores the appointment with the same origin.
     */
    private void reschedule(BookingAcuity appointment, String rescheduleUrl) {
        Intent intent = new Intent(this, BookingWebActivity.class);
        // The booking key, URL and appointment id together put BookingWebActivity into reschedule
        // mode for this same appointment. The item path and type carry over the appointment's
        // origin.
        intent.putExtra("itemKey", appointment.getBookingKey());
        intent.putExtra("action", "reschedule");
        intent.putExtra("bookingRescheduleURL", rescheduleUrl);
        intent.putExtra("bookingRescheduleKey", appointmentId);
        intent.putExtra("itemDetailPath", appointment.getItemDetailPath());
        intent.putExtra("itemType", appointment.getItemType());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
