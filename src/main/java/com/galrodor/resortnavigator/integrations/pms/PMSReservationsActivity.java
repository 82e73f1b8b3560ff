/*
 * Shows the signed-in user's PMS bookings as one list, split into current or upcoming stays and
 * past stays. onResume asks PMSIntegrationUtils.getUserBookings for the bookings, sorts each
 * group, joins the groups behind null header markers and gives the list to PMSReservationsAdapter,
 * which draws the nulls as section headers. A loading dialog covers the fetch, and a dialog offers
 * to log out when no bookings come back.
 */
package com.galrodor.resortnavigator.integrations.pms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.PMSBooking;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.LoadingDialog;
import com.galrodor.resortnavigator.utils.ParameterizedRunnable;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PMSReservationsActivity extends LoginRequiredActivity {

    /**
     * Context key passed to the header setup in onCreate.
     */
    @Override
    protected String getDbContext() {
        return "my-reservations";
    }

    @Override
    protected String getScreenTitle() {
        return "My Reservations";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForLogin();
        // The content_simple_item layout must contain the recycler_view that onResume fills.
        ResortNavigatorUtils.setupActvityWithHeader(PMSReservationsActivity.this, R.layout.content_simple_item, false, getDbContext());

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(getScreenTitle());
        }
    }

    @Override
    protected boolean showSearch() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForLogin();
        // Without a real user the login screen comes first and nothing would load (or close the
        // loading dialog); the stays load when the screen resumes signed in.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) {
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(PMSReservationsActivity.this, "Loading Reservations");
        final Activity mContext = this;
        // The callback runs on the main thread, since the Tasks continuation in getUserBookings
        // has no executor, so it may touch views directly.
        PMSIntegrationUtils.getUserBookings(this, new ParameterizedRunnable() {
        @Override
            protected void run(Object... params) {
            StyleUtils.debugText("params", params);
            // params[0] is the whole reply object from getUserBookings, and its "all" array holds
            // the bookings.
            JsonArray bookingArray = ((JsonObject) params[0]).getAsJsonArray("all");
            StyleUtils.debugText("bookingArray", bookingArray);
            List<PMSBooking> upcomingBookings = new ArrayList<>();
            List<PMSBooking> pastBookings = new ArrayList<>();
            // Departure and now are compared in the same milliseconds. A stay departing now or
            // later counts as upcoming, so a stay still in progress sits in the upcoming group.
            long today = System.currentTimeMillis();
            Gson gson = new Gson();
            for (JsonElement bookingJson : bookingArray) {
                PMSBooking pmsBooking = gson.fromJson(bookingJson.getAsJsonObject(), PMSBooking.class);
                StyleUtils.debugText("pmsBooking", pmsBooking);
                long thisDeparture = pmsBooking.getDeparture();
                if (thisDeparture < today) {
                    pastBookings.add(pmsBooking);
                } else {
                    upcomingBookings.add(pmsBooking);
                }
            }

            // Past bookings: ascending by departure
            Collections.sort(pastBookings, (pmsBooking1, pmsBooking2) ->
                    Long.compare(pmsBooking1.getDeparture(), pmsBooking2.getDeparture()));

            // Current and upcoming bookings: descending by arrival
            Collections.sort(upcomingBookings, (pmsBooking1, pmsBooking2) ->
                    Long.compare(pmsBooking2.getArrival(), pmsBooking1.getArrival()));

            // Null entries mark the section headers
            upcomingBookings.add(0, null);
            // The list now reads header, upcoming stays, header, past stays; with one upcoming and
            // two past bookings it has five entries, with headers at 0 and 2.
            upcomingBookings.add(null);
            upcomingBookings.addAll(pastBookings);

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(layoutManager);

            PMSReservationsAdapter rvAdapter = new PMSReservationsAdapter(mContext, upcomingBookings);
            recyclerView.setAdapter(rvAdapter);
            // Exactly the two markers means neither group had a booking.
            if (upcomingBookings.size() == 2) {
                AlertDialog.Builder notifyDialog = new AlertDialog.Builder(mContext)
                        .setTitle("No Reservations")
                        .setMessage("There at no reservations for the email address: " + FirebaseAuth.getInstance().getCurrentUser().getEmail());
                notifyDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                    loadingDialog.dismissDialog();
                });
                // Starts the login screen with the "logout" extra set to true.
                notifyDialog.setNegativeButton("LOGOUT", (dialog, which) -> {
                    Intent loginIntent = ResortNavigatorUtils.getLoginIntent(mContext);
                    loginIntent.putExtra("logout", true);
                    mContext.startActivity(loginIntent);
                });
                notifyDialog.show();
            }
            StyleUtils.debugText("pmsBookingsUpcoming", upcomingBookings);
            // Runs whether or not bookings were found, so the loading dialog closes before the
            // user answers the empty-list dialog.
            loadingDialog.dismissDialog();
            }
        });

    }
}
