/*
 * Shows a booking page from an online scheduling site in a WebView. It then records the
 * appointments that result in Firebase and runs the booking's follow-up action. onCreate reads the
 * intent extras and makes sure a campground location is present, then calls openBookingView.
 * openBookingView loads the Booking record and may check the user's agenda for earlier matching
 * bookings before createWebView loads the prefilled URL. The WebViewClient watches navigation for
 * the confirmation URL and routes it through displayQuantity or completeAcuityScheduling. That
 * path calls the "acuityConnector" cloud function, whose result completeBookingEntry stores before
 * finishing. The callbacks share the fields mBooking, mCLocation, isReschedule and firstTime.
 */
package com.galrodor.resortnavigator.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.model.BookingAcuity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Booking screen that needs a logged-in user; every database and network step runs in asynchronous
 * callbacks, so fields such as mBooking are only filled once the matching callback has fired.
 */
public class BookingWebActivity extends LoginRequiredActivity {
    /**
     * Makes the loading panel appear only on the first page start; displayQuantity sets it back to
     * true when the user rebooks.
     */
    boolean firstTime = true;
    /**
     * bookingKey is the child name under "bookings" and comes from either the grid item's unique
     * id or the "itemKey" extra; when bookingTitle stays empty, the toolbar title is taken from
     * the loaded Booking.
     */
    private String bookingKey, bookingTitle;
    private RelativeLayout loadingPanel;
    private Booking mBooking;
    private CampgroundLocation mCLocation;
    /**
     * Posts the delayed reload check from onPageFinished; openBookingView replaces it each time it
     * runs.
     */
    private Handler buggyWebViewHandler;
    private Context mContext;
    /**
     * Set only when the "action" extra equals "reschedule"; it changes where the URL comes from,
     * skips the quantity prompt and skips the post-booking action.
     */
    private boolean isReschedule = false;
    /**
     * True only when opened with "itemKey"; it makes the toolbar home button behave as back.
     */
    private boolean comingFromButton = false;
    private StyleUtils su;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);
        mContext = this;

        // get extras from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // grab grid menu item from extra if it exists
            if (extras.containsKey("gridMenuItem")) {
                // A grid menu item takes precedence over "itemKey"; because it also fills
                // bookingTitle, the title from the loaded Booking is never applied in this case.
                GridMenuItem item = extras.getParcelable("gridMenuItem");
                if (item != null) {
                    this.bookingKey = item.getUniqueId();
                    this.bookingTitle = item.getName();
                    this.getSupportActionBar().setTitle(item.getName());
                }
            } else if (extras.containsKey("itemKey")){
                this.bookingKey = extras.getString("itemKey");
                comingFromButton = true;
            }

            // get currentLocation if it exits
            if (extras.containsKey("currentLocationParcel")) {
                mCLocation = extras.getParcelable("currentLocationParcel");
            }

            if (extras.containsKey("action")) {
                String action = extras.getString("action");
                if ("reschedule".equals(action)) {
                    this.isReschedule = true;
                }
            }
        }

        this.checkForLogin();

        // When no location was passed, the stored location id is looked up and its record fetched;
        // the id is set on the object from the database child name, and the booking view is opened
        // again once the location is known.
        if (mCLocation == null) {
            // check to see if campground location is available
            final String cLocationId = FirebaseUtils.getCampgroundLocationId(this);
            if (cLocationId != null) {
                FirebaseUtils
                        .getDatabaseRef(this)
                        .child("campground-locations").child(cLocationId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mCLocation = dataSnapshot.getValue(CampgroundLocation.class);
                        mCLocation.setID(cLocationId);
                        openBookingView();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }

        // open web location
        openBookingView();
    }

    /**
     * Fetches the Booking by bookingKey, builds its URL, and decides whether to load the page
     * directly or first ask about earlier bookings; it runs again whenever the location arrives or
     * the user rebooks.
     */
    private void openBookingView() {
        // setup web view
        this.buggyWebViewHandler = new Handler();
        final WebView webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(su.getColorBackground());

        // Kept so the listener can reach the support action bar to set the title.
        final BookingWebActivity activity = this;

        // get booking
        FirebaseUtils
                .getDatabaseLocationRef(this)
                .child("bookings").child(this.bookingKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The key is not part of the stored value, so it is copied from bookingKey; later
                // agenda matching and booking entries depend on it.
                BookingWebActivity.this.mBooking = dataSnapshot.getValue(Booking.class);
                BookingWebActivity.this.mBooking.setKey(BookingWebActivity.this.bookingKey);
                if (TextUtils.isEmpty(BookingWebActivity.this.bookingTitle))
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(BookingWebActivity.this.mBooking.getTitle());

                // Built only after the Booking loads, because the URL needs its owner and calendar
                // id.
                final String bookingUrl = buildBookingURLAcuity();
                final String campgroundId = FirebaseUtils.getCampgroundLocationId(mContext);
                final DatabaseReference mDatabaseRef = FirebaseUtils.getUserRef(mContext);

                // The page is only created when both a stored campground id and a user reference
                // exist; otherwise the WebView stays empty.
                if (campgroundId != null && mDatabaseRef != null) {
                    // The duplicate check applies only to the post-booking actions "store" and
                    // "form"; every other booking loads straight away.
                    if (mBooking.getPostBookingAction() != null && (mBooking.getPostBookingAction().equals("store") || mBooking.getPostBookingAction().equals("form"))) {
                        // The preference key joins the action and the post-booking key, e.g.
                        // "store" plus "abc" gives "storeabc"; the default of 0 makes every
                        // matching agenda item count as newer.
                        long postBookingCompleteTime = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getLong(mBooking.getPostBookingAction()+mBooking.getPostBookingKey(), 0);
                        mDatabaseRef.child("campground-locations").child(campgroundId).child("agenda").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (!dataSnapshot.hasChildren()) {
                                    createWebView(webView, bookingUrl); // no dupes
                                }
                                // Gathers agenda keys whose booking key matches this booking and
                                // whose create time is later than the stored time; with a stored
                                // 1000, items at 1500 are collected, items at 900 are skipped, and
                                // items with no create time are ignored.
                                ArrayList<String> possibleDupes = new ArrayList<>();
                                for(DataSnapshot agendaItemSnapshot : dataSnapshot.getChildren()) {
                                    AgendaItem agendaItem = agendaItemSnapshot.getValue(AgendaItem.class);
                                    if (agendaItem != null) {
                                        if (mBooking.getKey().equals(agendaItem.getBookingKey())) {
                                            if (agendaItem.getCreateTime() != null) {
                                                // check to see if it was created AFTER last visit
                                                if (postBookingCompleteTime < agendaItem.getCreateTime()) {
                                                    possibleDupes.add(agendaItem.getKey());
                                                }
                                            }
                                        }
                                    }
                                }

                                // With nothing collected the page opens directly; otherwise the
                                // user chooses between cancelling those bookings and starting
                                // again, or leaving.
                                if (possibleDupes.isEmpty()) {
                                    createWebView(webView, bookingUrl);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.CustomDialog)
                                            .setTitle("Open Bookings")
                                            .setMessage("Message");
                                    // Restart cancels the collected appointments with the note
                                    // "Rebooking" before loading a fresh page; Cancel closes the
                                    // activity without loading anything.
                                    builder.setPositiveButton("Restart", (dialog, which) -> {
                                        dialog.dismiss();
                                        BookingWebActivity.removeBooking(mContext, "Rebooking", possibleDupes, campgroundId);
                                        createWebView(webView, bookingUrl);
                                    }).setNegativeButton("Cancel", (dialog, which) -> {
                                        dialog.dismiss();
                                        finish();
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } else {
                        createWebView(webView, bookingUrl);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Configures the WebView and its client, which notices the confirmation page, then loads
     * bookingUrl.
     */
    private void createWebView(WebView webView, String bookingUrl) {
        this.loadingPanel = findViewById(R.id.loadingPanel);

        webView.setWebChromeClient(new WebChromeClient());

        // enable javascript and DOM storage
        final WebSettings mWebSettings = webView.getSettings();
        // JavaScript and DOM storage are switched on so the scheduling page's scripts and local
        // storage work inside the view.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);

        // show url instead of launching web browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // show loading screen on first load of page
                if (firstTime) {
                    loadingPanel.setVisibility(View.VISIBLE);
                    firstTime = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in the same view, and returning true tells the WebView the
                // app handled it, so no external browser opens.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // A confirmed appointment is recognised by a schedule.php URL on the scheduling
                // host that carries "action=appt".
                if (url.contains(".acuityscheduling.com/schedule.php") && url.contains("action=appt")) {

                    StyleUtils.debugText("url", url);
                    // While rescheduling, only confirmation URLs that also contain "admin=0" are
                    // acted on.
                    if (!isReschedule || url.contains("admin=0")) {
                        // The split has at most two parts when the encoded "id[]" marker appears
                        // once or not at all. For example, "...&id%5B%5D=5" splits into 2 parts
                        // and prompts, while two ids give 3 parts and complete directly.
                        if (!isReschedule && mBooking.getExpectMultiple() && !TextUtils.isEmpty(mBooking.getExpectMultipleText()) && url.split("id%5B%5D").length <= 2) {
                            displayQuantity(url);
                        } else {
                            completeAcuityScheduling(url);
                        }

                        // hide webview if actually booking; leave it otherwise
                        if (!isReschedule && !TextUtils.isEmpty(mBooking.getPostBookingAction()))
                        {
                            webView.setVisibility(View.GONE);
                            loadingPanel.setVisibility(View.VISIBLE);
                            findViewById(R.id.please_wait).setVisibility(View.VISIBLE);
                        } else {
                            super.doUpdateVisitedHistory(view, url, isReload);
                        }
                    }
                } else {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Hides the loading panel as soon as the new page is first drawn.
                loadingPanel.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, final String finishedUrl) {
                super.onPageFinished(view, finishedUrl);
                // 2500 ms after a page finishes, a loading panel that is still visible causes the
                // same URL to be loaded again.
                BookingWebActivity.this.buggyWebViewHandler.postDelayed(new Runnable() {
                    public void run() {
                        // loading panel still visible
                        if (loadingPanel.getVisibility() == View.VISIBLE) {
                            // reload the web view
                            webView.loadUrl(finishedUrl);
                        }
                    }
                }, 2500);
            }
        });

        webView.loadUrl(bookingUrl);
    }

    /**
     * Asks whether a single booked quantity is intended. "Continue with 1" completes the booking
     * as is. "Rebook" cancels the appointment named by the URL's apptId with the note "Incorrect
     * Quantity", reloads a fresh booking URL and shows the view again.
     */
    private void displayQuantity(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog)
                .setTitle("Selected Quantity 1")
                .setMessage(mBooking.getExpectMultipleText());
        builder.setPositiveButton("Continue with 1", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                completeAcuityScheduling(url);
            }
        }).setNegativeButton("Rebook", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openBookingView();
                // The fresh URL is built from the already loaded mBooking before the cancel call,
                // so it does not wait on the new fetch.
                final String bookingUrl = buildBookingURLAcuity();
                try {
                    Map<String, String> params = splitQuery(new URL(url));
                    ArrayList<String> bookingIds = new ArrayList<>();
                    bookingIds.add(params.get("apptId"));
                    // Only the one apptId from this URL is cancelled, and the current location id
                    // is used as the campground.
                    removeBooking(mContext, "Incorrect Quantity", bookingIds, mCLocation.getID());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                WebView wv = findViewById(R.id.web_view);
                wv.loadUrl(bookingUrl);
                wv.setVisibility(View.VISIBLE);
                // Resetting the flag lets the loading panel show again on the reloaded page.
                firstTime = true;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Returns the URL passed in the intent unchanged when rescheduling. Otherwise it builds a
     * schedule.php URL from the booking's owner and calendar id, plus an optional start time and
     * the signed-in user's details.
     */
    private String buildBookingURLAcuity() {
        String bookingUrl;// check to see if already set
        if (isReschedule && getIntent().hasExtra("bookingRescheduleURL"))
        {
            return getIntent().getStringExtra("bookingRescheduleURL");
        }
        bookingUrl = "https://app.acuityscheduling.com/schedule.php?owner=";
        bookingUrl += this.mBooking.getOwner();
        bookingUrl += "&calendarID=" + this.mBooking.getCalendarId();

        // The "dateTime" extra is in milliseconds and is sent as whole seconds after "@", e.g.
        // 5000 becomes "&datetime=@5"; values of 0 or less are left out.
        if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("dateTime")) {
            long dateTime = this.getIntent().getLongExtra("dateTime", 0);
            if (dateTime > 0) {
                bookingUrl += "&datetime=@" + dateTime / 1000;
            }
        }

        // fill in name info from firebase
        FirebaseUser curUser = FirebaseAuth.getInstance().getCurrentUser();
        // Anonymous users get no personal fields. The display name is split on single spaces, so
        // "A B C" gives firstName=A and lastName=B, and later words are dropped.
        if (curUser != null && !curUser.isAnonymous()) {
            if (curUser.getDisplayName() != null) {
                String[] names = curUser.getDisplayName().split(" ");
                if (names.length > 0)
                    bookingUrl += "&firstName=" + names[0];
                if (names.length > 1)
                    bookingUrl += "&lastName=" + names[1];
            }
            bookingUrl += "&email=" + curUser.getEmail();
        }

        return bookingUrl;
    }

    /**
     * Returns the asset manager from the activity's resources instead of the inherited lookup.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Shows the booking's toast, then reads apptId and the "id[]" confirmation id from the final
     * URL. When rescheduling, apptId is replaced by the "bookingRescheduleKey" extra. With both
     * present, it asks the cloud function for the appointment details and hands them to
     * completeBookingEntry.
     */
    private void completeAcuityScheduling(String acuityFinalUrl) {
        try {
            if (!TextUtils.isEmpty(mBooking.getToastMessage()))
                Toast.makeText(this, mBooking.getToastMessage(), Toast.LENGTH_LONG).show();
            // get acuity booking id from url parameters
            Map<String, String> params = splitQuery(new URL(acuityFinalUrl));
            String acuityId = params.get("apptId");
            if (this.isReschedule && getIntent().hasExtra("bookingRescheduleKey"))
            {
                acuityId = getIntent().getStringExtra("bookingRescheduleKey");
            }
            // splitQuery decodes "id%5B%5D" to "id[]" and joins repeated ids with commas, so
            // several booked slots arrive as one value such as "5,6".
            String acuityConfirmationId = params.get("id[]");

            if (acuityId != null && acuityConfirmationId != null) {

                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                Map<String, Object> mParams = new HashMap<>();
                mParams.put("action", "get");
                mParams.put("cLocationId", mCLocation.getID());
                mParams.put("apptId", acuityId);
                mParams.put("confirmationId", acuityConfirmationId);
                mFunctions
                        .getHttpsCallable("acuityConnector")
                        .call(mParams)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) {
                                // A failed call shows the page again with a message, not the
                                // loading panel.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(BookingWebActivity.this, "The booking could not be completed. Please try again.", Toast.LENGTH_LONG).show();
                                    loadingPanel.setVisibility(View.GONE);
                                    findViewById(R.id.web_view).setVisibility(View.VISIBLE);
                                    return null;
                                }
                                // A missing result or data ends the continuation without storing
                                // anything; the continuation runs on the main thread, so
                                // completeBookingEntry can start activities.
                                if (task.getResult() == null || task.getResult().getData() == null)
                                    return null;
                                completeBookingEntry((ArrayList<HashMap<String, Object>>) task.getResult().getData());
                                return task.getResult().getData().toString();
                            }
                        });
            }
        } catch (Exception e) {
            // Any failure while parsing or calling is printed and dropped, leaving the screen as
            // it is.
            e.printStackTrace();
        }
    }

    /**
     * Writes each returned appointment under the user's bookings for this location and adds a
     * matching agenda item. It then schedules a reminder, runs the post-booking action unless
     * rescheduling, and finishes the activity.
     */
    private void completeBookingEntry(ArrayList<HashMap<String, Object>> appointments) {
        try {
            String itemDetailPath = null;
            String itemType = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("itemDetailPath")) itemDetailPath = extras.getString("itemDetailPath");
                if (extras.containsKey("itemType")) itemType = extras.getString("itemType");
            }

            DatabaseReference mUserBookingRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(mCLocation.getID()).child("bookings").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            DatabaseReference mAgendaRef = FirebaseUtils.getUserLocationRef(this);
            // Starts as the current time and ends as the last appointment's time, which is the
            // value the reminder uses; an empty list keeps the current time.
            DateTime dateTime = new DateTime();
            ArrayList<String> apptIds = new ArrayList<>();
            for(HashMap<String, Object> appointmentData : appointments) {
                BookingAcuity booking = new BookingAcuity(appointmentData);
                dateTime = new DateTime(booking.getDatetime());
                // The appointment id becomes both the database child name and the entry in
                // apptIds.
                String key = String.valueOf(booking.getId());

                apptIds.add(key);

                booking.setItemType(itemType);
                booking.setItemDetailPath(itemDetailPath);
                booking.setBookingKey(bookingKey);

                mUserBookingRef.child(key).setValue(booking);

                // adjust agenda
                if (mAgendaRef != null) {
                    AgendaItem agendaItem = new AgendaItem(booking, mBooking);
                    FirebaseUtils.addAgendaItem(mAgendaRef, agendaItem);
                }
            }

            // set reminder notification for booking
            BookingAlarmReceiver.setNotification(mBooking, dateTime, apptIds, this, mCLocation != null ? mCLocation.getID() : "");

            // "mainMenu" opens a main-menu item by key; any other action becomes an intent, and
            // with pass-quantity set it carries the number of appointments as text, e.g. three
            // appointments give "3".
            if (!isReschedule && mBooking.getPostBookingAction() != null) {
                if ("mainMenu".equals(mBooking.getPostBookingAction())) {
                    ResortNavigatorUtils.openMainMenuItem(this, mBooking.getPostBookingKey(), mCLocation);
                } else {
                    Intent action = ResortNavigatorUtils.getActionIntent(mBooking.getPostBookingAction(), mBooking.getPostBookingKey(), this);
                    if (mBooking.getPassQuantity()) {
                        action.putExtra("quantity", Integer.toString(apptIds.size()));
                    }
                    startActivity(action);
                }
            }

            // Reached only when every step above succeeded; an exception leaves the activity open.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a URL query into a map that keeps first-seen key order. Pairs with no value are
     * skipped, only the text between the first and second "=" is kept, and repeated keys are
     * joined with commas, so "id[]=1&id[]=2" gives "1,2".
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (TextUtils.isEmpty(pair)) continue;
            String[] split = pair.split("=");
            if (split.length > 1) {
                String key = URLDecoder.decode(split[0], "UTF-8");
                String value = URLDecoder.decode(split[1], "UTF-8");
                if (query_pairs.get(key) != null) {
                    value = query_pairs.get(key) + "," + value;
                }
                query_pairs.put(key, value);
            }
        }
        return query_pairs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only screens opened with "itemKey" treat home as back; the rest use the parent handling.
        if (item.getItemId() == android.R.id.home && comingFromButton) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels appointments on the scheduling back end and removes them locally. apptIds must hold
     * at least one id, and only the first id's reminder is removed.
     */
    public static void removeBooking(final Context context, String reason, final ArrayList<String> apptIds, String campgroundId) {
        // remove from alarm service
        BookingAlarmReceiver.removeNotification(context, apptIds.get(0));
        // cancel on back-end
        String ids = apptIds.toString();
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("action", "cancel");
        mParams.put("cancelNote", reason);
        // The list text "[1, 2]" loses its brackets and spaces to become "1,2", the form sent as
        // apptIds.
        mParams.put("apptIds", ids.replace("[", "").replace("]", "").replace(" ", ""));
        mParams.put("cLocationId", campgroundId);
        mFunctions
                .getHttpsCallable("acuityConnector")
                .call(mParams)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {
                        if (task.getResult() == null || task.getResult().getData() == null)
                            return null;
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        return task.getResult().getData().toString();
                    }
                });
        // remove from local storage
        DatabaseReference mUserBookingRef = FirebaseUtils.getDatabaseRef(context).child("user-written").child(campgroundId).child("bookings").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        DatabaseReference mAgendaRef = FirebaseUtils.getUserLocationRef(context);
        // Local removal does not wait for the cancel call. Each id loses its user booking entry
        // and its agenda item, whose key is "acuityBooking-" followed by the id.
        for(String apptId : apptIds) {
            // remove from local storage
            mUserBookingRef.child(apptId).removeValue();
            // remove matching agenda item
            if (mAgendaRef != null)
                FirebaseUtils.removeAgendaItem(mAgendaRef, "acuityBooking-" + apptId);

        }
    }

}
