/*
 * Lets a signed-in user order a campsite delivery described by a CampsiteDelivery passed in the
 * launching intent. onCreate styles the form and reads the current location from shared
 * preferences. It works out today's latest closing time from the delivery's hours, prefills a date
 * and time pushed forward by the minimum lead time, and fills the selection and rate spinners. The
 * date and time pickers write into the shared start fields, and the time picker rejects times
 * after closing or in the past. Submit rebuilds the delivery time from those fields, checks it and
 * the site number, and pushes a UserCampsiteDelivery under the location's campsite-deliveries
 * node.
 */
package com.galrodor.resortnavigator.delivery;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.UserCampsiteDelivery;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.DatePickerFragment;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.TimePickerFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CampsiteDeliveryOrderActivity extends LoginRequiredActivity {

    /**
     * Holds this activity for toasts and string lookups inside the listeners, where this would
     * mean the listener.
     */
    private Activity mContext;

    /**
     * Parsed from the currentLocationJson preference and left null when that preference is absent;
     * its ID picks the database path on submit.
     */
    private CampgroundLocation mLocation;
    /**
     * Start as the prefilled date and time and are set by the pickers; submit builds the delivery
     * time from these.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;

    /**
     * Millis of the prefilled time or of the last accepted picker time; used to seed the time
     * picker dialog.
     */
    private long currentSelectedTime;
    /**
     * Today's latest closing time plus the lead time, or -1 when today has no hours; the time
     * picker applies its after-hours check only when this is above zero.
     */
    private long finalDeliveryTime;
    /**
     * The raw close text of the latest closing entry, shown in the after-hours message; it stays
     * null when today has no hours.
     */
    private String finalTimeString;

    /**
     * Stores the picked date for submit and shows it as month/day/year; the picker's month is
     * zero-based, so month 0, day 5 displays as 1/5/ followed by the year. Changing the date does
     * not re-check the time already chosen.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            TextView startdate = (TextView) findViewById(R.id.startdatetext);
            startYear = year;
            startMonth = month;
            startDay = day;
            startdate.setText((month + 1) + "/" + day + "/" + year);
        }
    };

    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int min) {
            // Built without zero padding and passed to the same helper that converts the closing
            // times, so both sides of the after-hours check come from one conversion.
            String time = hour + ":" + min;
            long timeToCheck = ResortNavigatorUtils.getTodayMillisForTime(time);
            // The same time on the chosen date, for the check against the past.
            Calendar chosen = Calendar.getInstance();
            // Set before hour is reduced for display below, so this Calendar keeps the 24-hour
            // value.
            chosen.set(startYear, startMonth, startDay, hour, min, 0);
            TextView starttime = (TextView) findViewById(R.id.starttimetext);
            String ampm = "AM";
            // Shifts afternoon hours for display, so 15 becomes 3 with PM.
            if (hour > 12) {
                ampm = "PM";
                hour -= 12;
            }
            // The after-hours check runs first and is skipped when finalDeliveryTime is -1; it
            // compares against today's conversion whatever date is chosen.
            if (timeToCheck > finalDeliveryTime && finalDeliveryTime > 0) {
                Toast.makeText(mContext, "Your selected time is after hours. Please select a time prior to " + finalTimeString + " today.", Toast.LENGTH_LONG).show();
            } else if (chosen.getTimeInMillis() < System.currentTimeMillis()) {
                Toast.makeText(mContext, "Your selected delivery time is in the past.", Toast.LENGTH_LONG).show();
            } else {
                currentSelectedTime = timeToCheck;
                // Only an accepted time becomes the time submit uses.
                startHour = chosen.get(Calendar.HOUR_OF_DAY);
                startMinute = min;
                // For example, hour 15 and min 5 display as 3:05 PM.
                starttime.setText(hour + ":" + String.format(Locale.US, "%02d", min) + " " + ampm);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that mContext is set before anything else in this
        // method runs.
        mContext = this;
        // Set before super.onCreate so that the flag is already in place when the base class's
        // onCreate runs.
        requiresLogin = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campsite_delivery_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);
        // This preferences file supplies both the current location and the campground time zone
        // used below.
        SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String thisLocationString = prefs.getString("currentLocationJson", null);
        if (thisLocationString != null) {
            mLocation = new Gson().fromJson(thisLocationString, CampgroundLocation.class);
        }
        // The following steps tint each input, both spinners and the submit button with the accent
        // color; wrapper is reused for three different TextInputLayouts.
        TextInputLayout wrapper = (TextInputLayout) findViewById(R.id.site_number_wrapper);
        StyleUtils.setInputTextLayoutColor(styleUtils.getColorAccent(), wrapper);
        AppCompatEditText siteNumberEditText = (AppCompatEditText) findViewById(R.id.site_number);
        siteNumberEditText.setSupportBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorAccent()));
        Spinner selectionView = (Spinner) findViewById(R.id.selectionSpinner);
        styleUtils.setSpinner(selectionView);
        Spinner rateView = (Spinner) findViewById(R.id.rateSpinner);
        styleUtils.setSpinner(rateView);
        TextInputLayout startdatewrapper = (TextInputLayout) findViewById(R.id.startdate_wrapper);
        StyleUtils.setInputTextLayoutColor(styleUtils.getColorAccent(), startdatewrapper);
        TextInputLayout starttimewrapper = (TextInputLayout) findViewById(R.id.starttime_wrapper);
        StyleUtils.setInputTextLayoutColor(styleUtils.getColorAccent(), starttimewrapper);
        AppCompatEditText startDateEditText = (AppCompatEditText) findViewById(R.id.startdatetext);
        AppCompatEditText startTimeEditText = (AppCompatEditText) findViewById(R.id.starttimetext);
        startDateEditText.setSupportBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorAccent()));
        startTimeEditText.setSupportBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorAccent()));
        AppCompatButton submitOrder = (AppCompatButton) findViewById(R.id.submit);
        ViewCompat.setBackgroundTintList(submitOrder, ColorStateList.valueOf(styleUtils.getColorAccent()));
        wrapper = (TextInputLayout) findViewById(R.id.additionalCommentsWrapper);
        StyleUtils.setInputTextLayoutColor(styleUtils.getColorAccent(), wrapper);
        final AppCompatEditText additionalCommentsEditText = (AppCompatEditText) findViewById(R.id.additionalComments);
        additionalCommentsEditText.setSupportBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorAccent()));
        wrapper = (TextInputLayout) findViewById(R.id.quantitytext_wrapper);
        StyleUtils.setInputTextLayoutColor(styleUtils.getColorAccent(), wrapper);
        final AppCompatEditText quantityEditText = (AppCompatEditText) findViewById(R.id.quantitytext);
        quantityEditText.setSupportBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorAccent()));
        CampsiteDelivery delivery = null;
        // Read as a Parcelable under its class-name key. Without it the form is styled but gets no
        // prefilled time, no picker listeners, no spinner data and no submit listener.
        if (getIntent().getExtras() != null && getIntent().hasExtra("com.galrodor.resortnavigator.model.CampsiteDelivery")) {
            delivery = getIntent().getExtras().getParcelable("com.galrodor.resortnavigator.model.CampsiteDelivery");
        }
        if (delivery != null) {
            getSupportActionBar().setTitle(delivery.getTitle());
            // Prints the short day-of-week name used as the key into the hours map, in the
            // campground's zone when one is saved, so the day matches the campground's rather than
            // the device's.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE");
            String campground_time_zone = prefs.getString("campgroundTimeZone", "");
            if (!campground_time_zone.equals("")) {
                formatter = formatter.withZone(DateTimeZone.forID(campground_time_zone));
            }
            long millis = System.currentTimeMillis();
            // -1 marks that no closing time was found for today.
            long tempFinalDeliveryTime = -1;
            if (delivery.getHours() != null && delivery.getHours().get(formatter.print(millis)) != null) {
                List<Hours> todaysHours = delivery.getHours().get(formatter.print(millis));
                // Keeps the latest close among today's entries; with two entries, the one whose
                // close converts to the larger millis sets both finalTimeString and the limit.
                for (int i = 0; i < todaysHours.size(); i++) {
                    String close = todaysHours.get(i).getClose();
                    long closeMillis = ResortNavigatorUtils.getTodayMillisForTime(close);
                    if (closeMillis > tempFinalDeliveryTime) {
                        finalTimeString = close;
                        tempFinalDeliveryTime = closeMillis;
                    }
                }
            }
            finalDeliveryTime = tempFinalDeliveryTime;
            // The lead time is in minutes, so 30 adds 30 * 60 * 1000 = 1,800,000 ms to both now
            // and the closing limit.
            if (delivery.getMinDeliveryTime() > 0) {
                millis += (delivery.getMinDeliveryTime() * 60 * 1000);
                // Only a real closing time is shifted, so the -1 marker survives.
                if (tempFinalDeliveryTime > 0) {
                    finalDeliveryTime = tempFinalDeliveryTime + (delivery.getMinDeliveryTime() * 60 * 1000);
                }
            }
            currentSelectedTime = millis;
            // The prefilled time is split into the start fields so that submit works even if
            // neither picker is opened.
            Calendar prefilled = Calendar.getInstance();
            prefilled.setTimeInMillis(millis);
            startYear = prefilled.get(Calendar.YEAR);
            startMonth = prefilled.get(Calendar.MONTH);
            startDay = prefilled.get(Calendar.DAY_OF_MONTH);
            startHour = prefilled.get(Calendar.HOUR_OF_DAY);
            startMinute = prefilled.get(Calendar.MINUTE);
            // These two formatters have no zone set, so they print in the device's default zone.
            DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(getString(R.string.default_time_format));
            formatter = DateTimeFormat.forPattern(getString(R.string.written_date_format));
            startDateEditText.setText(formatter.print(millis));
            startDateEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            startTimeEditText.setText(timeFormatter.print(millis));
            startTimeEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker();
                }
            });
            Map<String, List<Rate>> selections = delivery.getSelections();
            TextView selectionLabel = (TextView) findViewById(R.id.selectionLabel);
            // Spinner visibility records whether data exists; submit reads a spinner only when it
            // is visible.
            if (selections == null || selections.isEmpty()) {
                selectionLabel.setVisibility(View.GONE);
                selectionView.setVisibility(View.GONE);
            } else {
                // Only the first entry of the selections map is used, and which entry is first
                // depends on the map's iteration order.
                Map.Entry<String, List<Rate>> entry = selections.entrySet().iterator().next();
                selectionLabel.setText(entry.getKey());
                selectionLabel.setVisibility(View.VISIBLE);
                selectionView.setVisibility(View.VISIBLE);
                SelectionSpinnerAdapter adapter = new SelectionSpinnerAdapter(mContext, R.layout.spinner_location, entry.getValue());
                adapter.setDropDownViewResource(R.layout.spinner_location);
                selectionView.setAdapter(adapter);
            }
            final List<Rate> rates = delivery.getRates();
            TextView rateLabel = (TextView) findViewById(R.id.rateLabel);
            if (rates == null || rates.isEmpty()) {
                rateLabel.setVisibility(View.GONE);
                rateView.setVisibility(View.GONE);
            } else {
                rateLabel.setVisibility(View.VISIBLE);
                rateView.setVisibility(View.VISIBLE);
                SelectionSpinnerAdapter adapter = new SelectionSpinnerAdapter(mContext, R.layout.spinner_location, rates);
                adapter.setDropDownViewResource(R.layout.spinner_location);
                rateView.setAdapter(adapter);
            }
            // Final copies so that the click listener can capture them.
            final CampsiteDelivery finalDelivery = delivery;
            final Spinner finalRateView = rateView;
            final Spinner finalSelectionView = selectionView;
            findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no signed-in user the click does nothing.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        UserCampsiteDelivery userDelivery = new UserCampsiteDelivery();
                        userDelivery.setUid(user.getUid());
                        userDelivery.setSiteNumber(siteNumberEditText.getText().toString());
                        // A blank quantity counts as one.
                        String quantity = quantityEditText.getText().toString();
                        userDelivery.setQuantity(quantity.isEmpty() ? 1 : Integer.parseInt(quantity));
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.set leaves the millisecond field at its current value, so the
                        // stored time can be up to 999 ms past the whole minute.
                        calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
                        userDelivery.setDeliveryTime(calendar.getTimeInMillis());
                        // Checked again at submit time, because time may have passed since
                        // picking.
                        if (userDelivery.getDeliveryTime() < Calendar.getInstance().getTimeInMillis()) {
                            Toast.makeText(mContext, mContext.getString(R.string.time_past), Toast.LENGTH_SHORT).show();
                        } else if (userDelivery.getSiteNumber() == null || userDelivery.getSiteNumber().equals("")) {
                            Toast.makeText(mContext, mContext.getString(R.string.provide_delivery_location), Toast.LENGTH_SHORT).show();
                        } else {
                            userDelivery.setAdditionalComments(additionalCommentsEditText.getText().toString());
                            if (finalSelectionView.getVisibility() == View.VISIBLE) {
                                // The spinner adapters hold Rate items, so the selected item is
                                // cast back to Rate for its title and rate.
                                userDelivery.setSelection(((Rate) finalSelectionView.getSelectedItem()).getTitle());
                                userDelivery.setSelectionPrice(((Rate) finalSelectionView.getSelectedItem()).getRate());
                            }
                            if (finalRateView.getVisibility() == View.VISIBLE) {
                                userDelivery.setPackageLabel(((Rate) finalRateView.getSelectedItem()).getTitle());
                                userDelivery.setPrice(((Rate) finalRateView.getSelectedItem()).getRate());
                            }
                            userDelivery.setCampsiteDeliveryKey(finalDelivery.getKey());
                            // push creates a new child key for each order under user-written, the
                            // location ID and campsite-deliveries. The after-hours limit is not
                            // checked again here, and the toast and screen close follow at once
                            // without waiting for the write to finish.
                            FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(mLocation.getID()).child("campsite-deliveries").push().setValue(userDelivery);
                            Toast.makeText(mContext, mContext.getString(R.string.order_placed), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    }

                }
            });
        }
    }

    /**
     * Seeds the dialog with today's date rather than the date already chosen.
     */
    private void showDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
        date.setCallBack(onDateSetListener);
        date.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Seeds the dialog from currentSelectedTime, the prefilled time or the last accepted one.
     */
    private void showTimePicker() {
        TimePickerFragment time = new TimePickerFragment();
		/**
		 * Set Up Current Time Into dialog
		 */
        Bundle args = new Bundle();
        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(currentSelectedTime);
        args.putInt("hour", calender.get(Calendar.HOUR));
        args.putInt("minute", calender.get(Calendar.MINUTE));
        time.setArguments(args);
		/**
		 * Set Call back to capture selected time
		 */
        time.setCallBack(onTimeSetListener);
        time.show(getSupportFragmentManager(), "Time Picker");
    }

    /**
     * Handles the up arrow enabled in onCreate by going back, the same as the system back action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
