/*
 * Shows one store item and lets the user add it to a cart kept in the Firebase database. getModel
 * reads the item, any prefilled quantity and the location from the intent; when no location is
 * passed it reads the location once from the database and rebuilds the buttons. setDescription
 * either lists the rates read-only or builds an order form. Submitting the form validates it,
 * builds a CartItem, checks the delivery time and the inventory, writes the item under the user's
 * cart and increments a cart counter in shared preferences. It then opens the attached custom
 * form, or the cart.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreItemSelection;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPickerDate;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementPickerTime;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormLabel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StoreDetailActivity extends ItemDetailActivity {

    private StoreItem mStoreItem;
    private CampgroundLocation mLocation;
    private Location inCampgroundLocation;
    private FormBuilder mFormBuilder = null;
    private DatabaseReference cartItemRef;
    private SharedPreferences mSharedPreferences;
    /**
     * Formats prices as dollars with grouping and two decimals, e.g. 1234.5 becomes "$1,234.50".
     */
    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    /**
     * Maps each picker tag to a map from the label shown to the user to that rate's key.
     * getOptions fills it while the form is built, and submitForm reads it to turn the chosen
     * label back into a key. Rates whose labels are identical collapse into one entry, and the
     * last rate's key wins.
     */
    private final SparseArray<Map<String, String>> saOptions = new SparseArray<>();
    /**
     * Quantity prefilled from the intent. It is kept only when the extra passes
     * TextUtils.isDigitsOnly; otherwise it stays empty.
     */
    private String quantity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the item and its location on recreation, using the same keys the intent extras
        // use.
        if (savedInstanceState != null) {
            mStoreItem = savedInstanceState.getParcelable("itemDetailParcelable");
            inCampgroundLocation = savedInstanceState.getParcelable("campgroundLocation");
        }
    }

    @Override
    protected Boolean getModel() {
        // This preferences file holds the remembered form values, the time the site value was
        // saved and the count of cart items.
        mSharedPreferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        mLocation = getCampgroundLocation();
        Bundle parameters = getIntent().getExtras();
        if(parameters != null && parameters.containsKey("itemDetailParcelable")) {
            mStoreItem = parameters.getParcelable("itemDetailParcelable");
            if(parameters.containsKey("quantity") && TextUtils.isDigitsOnly(parameters.getString("quantity")))
                quantity = parameters.getString("quantity");
            // A location passed in the intent takes priority. Otherwise, when the item names a
            // resort location, that location is read once from the database.
            if(getIntent().hasExtra("campgroundLocation"))
                inCampgroundLocation = parameters.getParcelable("campgroundLocation");
            else if(mStoreItem.getResortLocationId() != null && !mStoreItem.getResortLocationId().equals("")) {
                FirebaseUtils.getDatabaseLocationRef(this)
                        .child("locations")
                        .child(mStoreItem.getResortLocationId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // If the snapshot has no value, the location stays unset and the buttons
                        // are not rebuilt.
                        if(snapshot.getValue() != null) {
                            inCampgroundLocation = snapshot.getValue(Location.class);
                            // The buttons are rebuilt so the map button can use the location that
                            // just arrived. createButtons clears the bar first, so this second
                            // call adds no duplicates.
                            createButtons();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
        // False tells the caller there is no item to show.
        return mStoreItem != null;
    }

    @Override
    protected void setHeader() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mStoreItem.getTitle());

        ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) findViewById(R.id.ic_search), mContext, mStoreItem.getLocalDrawable(), mStoreItem.getDrawable());
    }

    @Override
    protected void setDescription() {
        // Hours appear only when the item has hours, is not marked always open and has hour
        // display turned on.
        if(!mStoreItem.getHours().isEmpty() && !mStoreItem.getAlways() && mStoreItem.getDisplayHours()) {
            findViewById(R.id.hours_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.hours_container).setVisibility(View.VISIBLE);
            su.buildHoursText(mStoreItem.getHours(), (TextView)findViewById(R.id.hours), (TextView)findViewById(R.id.days), false);
        }
        // When the item is out of inventory and has a sold-out message, that message goes before
        // the description as a heading.
        String message = (mStoreItem.outOfInventory() && !TextUtils.isEmpty(mStoreItem.getSoldOutMessage())) ? "<h1>"+mStoreItem.getSoldOutMessage()+"</h1>" : "";
        message += mStoreItem.getDescription();
        su.htmlToTextView((TextView)findViewById(R.id.description), message);

        boolean deliveryTime = mStoreItem.getRequestedInfo() != null && Boolean.TRUE.equals(mStoreItem.getRequestedInfo().get("deliveryDate"));
        // The read-only rate list is shown when the item is call-only or sold out. It is also
        // shown when the item is not always open, asks for no delivery date and the current time
        // is outside its hours. For example, an item open 9 AM to 5 PM with no delivery date shows
        // only rates at 8 PM. Items that ask for a delivery date stay orderable, and the chosen
        // time is checked at submit.
        if(disabledForm() || (!mStoreItem.getAlways() && !deliveryTime && !isInHours(mStoreItem.getHours())))
            buildRateForm();
        else
            buildForm();
    }

    private void createWaitlistButton(LinearLayout buttonBar) {
        // The waitlist button appears only for sold-out items that name a waitlist form.
        if(mStoreItem.outOfInventory() && !TextUtils.isEmpty(mStoreItem.getWaitlistForm())) {
            View button = su.createButton(getString(R.string.wait_list), getString(R.string.clipboard_check_svg), buttonBar, this);
            button.setOnClickListener(view -> {
                Intent actionIntent = ResortNavigatorUtils.getActionIntent("form", mStoreItem.getWaitlistForm(), mContext);
                mContext.startActivity(actionIntent);
            });
        }
    }

    @Override
    protected void createButtons() {
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        // The bar is cleared because this method can run twice: once normally and again after the
        // location is read.
        buttonBar.removeAllViews();

        createCallButton(mStoreItem.getPhone(), mStoreItem.getTitle(), buttonBar);
        // Relabels the first child of the bar, which is the call button when one was added.
        if(mStoreItem.getCallOnly())
            ((TextView)buttonBar.getChildAt(0)).setText(getString(R.string.call_to_order));
        createMapButton(mStoreItem, inCampgroundLocation, buttonBar);
        createWebsiteButton(mStoreItem.getWebsite(), mStoreItem.getTitle(), buttonBar);

        createWaitlistButton(buttonBar);

        // An empty bar is hidden so it takes no space.
        if(buttonBar.getChildCount() == 0)
            buttonBar.setVisibility(View.GONE);
    }

    @Override
    protected void setRightColumn() {
        findViewById(R.id.right_details).setVisibility(View.GONE);
    }

    private void createFormElement(CartItem.Tags tag, StoreItem storeItem, List<BaseFormElement> elements) {
        // A field is added when its tag has no database field, or when the item's requested info
        // maps that field to true. Tags that save a value are prefilled from "STORE_VALUE_" plus
        // the tag name.
        if(tag.getDbField() == null || (storeItem.getRequestedInfo().containsKey(tag.getDbField()) && Boolean.TRUE.equals(mStoreItem.getRequestedInfo().get(tag.getDbField())))) {
            BaseFormElement storeElement = tag.getFormElement();
            if(tag.getSaveValue())
                storeElement.setValue(mSharedPreferences.getString("STORE_VALUE_" + tag.name(), ""));

            if(tag == CartItem.Tags.SITE) {
                storeElement.setTitle(storeItem.getSiteText() + " *");
                storeElement.setHint("Enter "+storeItem.getSiteText());
                // The saved site value is dropped once it is older than store_save_site_time, in
                // milliseconds. A missing save date reads as 0, so it counts as expired.
                if(System.currentTimeMillis()-mSharedPreferences.getLong("STORE_VALUE_SITE_DATE", 0) > Long.parseLong(getString(R.string.store_save_site_time)))
                    storeElement.setValue(null);
            }
            else if(tag == CartItem.Tags.DELIVERY_DATE) {
                storeElement.setTitle((!TextUtils.isEmpty(storeItem.getDeliveryText()) ? storeItem.getDeliveryText() : "Delivery") + " Date *");
                ((FormElementPickerDate) storeElement).setDateFormat(getString(R.string.form_date_format)).setValue(null);
            }
            else if(tag == CartItem.Tags.DELIVERY_TIME) {
                storeElement.setTitle((!TextUtils.isEmpty(storeItem.getDeliveryText()) ? storeItem.getDeliveryText() : "Delivery") + " Time *");
                FormElementPickerTime timePicker = ((FormElementPickerTime) storeElement);
                timePicker.setTimeFormat(getString(R.string.form_time_format)).setValue(null);
                if(storeItem.getBufferTime() > 0) {
                    Calendar cal = Calendar.getInstance();
                    // The earliest time on offer is now plus the buffer plus five minutes, e.g. a
                    // 30-minute buffer at 2:00 gives 2:35. A time picked at that limit still
                    // clears the buffer check in hasDeliveryTimeError a few minutes later.
                    cal.add(Calendar.MINUTE, (storeItem.getBufferTime() + 5));
                    timePicker.setStartTime(cal);
                }
            }
            else if(tag == CartItem.Tags.QUANTITY) {
                ((FormElementTextNumber) storeElement).setValue(quantity);
            }
            elements.add(storeElement);
        }
    }

    /**
     * Each label is the rate title, plus " - price" when the rate is above zero, plus "/unit" when
     * a unit is set. For example, "Firewood" at 6.5 per "bundle" gives "Firewood - $6.50/bundle".
     * The list keeps the order of the rates, and the map is stored under the tag for submitForm.
     */
    private List<String> getOptions(List<Rate> rates, int tag) {
        List<String> storeOptions = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        for(Rate rate: rates) {
            String combined = rate.getTitle();
            if(rate.getRate() > 0)
                combined += (" - "+decFormatter.format(rate.getRate()));
            if(rate.getUnit() != null && !rate.getUnit().equals(""))
                combined += ("/"+rate.getUnit());
            options.put(combined, rate.getRateKey());
            storeOptions.add(combined);
        }
        saOptions.put(tag, options);
        return storeOptions;
    }

    private BaseFormElement createSelectElement(String title, List<Rate> rates, int tag, boolean required) {
        FormElementPickerSingle primaryElement = FormElementPickerSingle.createInstance();
        primaryElement.setTag(tag);
        // The asterisk is added even when required is false.
        primaryElement.setTitle(title + " *");
        primaryElement.setHint("Select "+title);
        primaryElement.setRequired(required);
        List<String> options = getOptions(rates, tag);
        primaryElement.setOptions(options);
        // A single option is preselected so the user does not have to pick it.
        if(options.size() == 1)
            primaryElement.setValue(options.get(0));
        return primaryElement;
    }

    private void buildRateForm() {
        // This form has no submit callback; it only shows headers and labels, built in the same
        // label format as getOptions.
        mFormBuilder = new FormBuilder(this, (RecyclerView) findViewById(R.id.lower_recycler_view));

        List<BaseFormElement> formElements = new ArrayList<>();
        formElements.add(FormHeader.createInstance(mStoreItem.getRateDescription()));
        for(Rate rate: mStoreItem.getRates()) {
            String title = rate.getTitle();
            if(rate.getRate() > 0)
                title += (" - "+decFormatter.format(rate.getRate()));
            if(rate.getUnit() != null && !rate.getUnit().equals(""))
                title += ("/"+rate.getUnit());
            formElements.add(FormLabel.createInstance(title));
        }

        if(mStoreItem.getSecondaryOptionEnabled() && mStoreItem.getSelections() != null) {
            // Only the first selection group is listed here, while buildForm adds a picker for
            // every group.
            formElements.add(FormHeader.createInstance(mStoreItem.getSelections().get(0).getTitle()));
            for(Rate rate: mStoreItem.getSelections().get(0).getRates()) {
                String title = rate.getTitle();
                if(rate.getRate() > 0)
                    title += (" - "+decFormatter.format(rate.getRate()));
                if(rate.getUnit() != null && !rate.getUnit().equals(""))
                    title += ("/"+rate.getUnit());
                formElements.add(FormLabel.createInstance(title));
            }
        }
        mFormBuilder.addFormElements(formElements);
    }

    private void buildForm() {
        mFormBuilder = new FormBuilder(this, (RecyclerView) findViewById(R.id.lower_recycler_view), submitElement -> submitForm());

        List<BaseFormElement> formElements = new ArrayList<>();
        formElements.add(FormHeader.createInstance("Order Information"));

        createFormElement(CartItem.Tags.QUANTITY, mStoreItem, formElements);
        formElements.add(createSelectElement(mStoreItem.getRateDescription(), mStoreItem.getRates(), CartItem.Tags.PRIMARY_OPTION.getTag(), true));
        if(mStoreItem.getSecondaryOptionEnabled() && mStoreItem.getSelections() != null) {
            // The secondary pickers get tags 1000, 1001 and so on, in selection order. submitForm
            // reads back only tag 1000.
            int tag = 1000;
            for(StoreItemSelection selection: mStoreItem.getSelections()) {
                formElements.add(createSelectElement(selection.getTitle(), selection.getRates(), tag, true));
                ++tag;
            }
        }

        // The requested fields are added in this fixed order, and createFormElement skips each one
        // the item does not ask for.
        if(mStoreItem.getRequestedInfo() != null) {
            createFormElement(CartItem.Tags.NAME, mStoreItem, formElements);
            createFormElement(CartItem.Tags.EMAIL, mStoreItem, formElements);
            createFormElement(CartItem.Tags.PHONE, mStoreItem, formElements);
            createFormElement(CartItem.Tags.SITE, mStoreItem, formElements);
            createFormElement(CartItem.Tags.DELIVERY_DATE, mStoreItem, formElements);
            createFormElement(CartItem.Tags.DELIVERY_TIME, mStoreItem, formElements);
            createFormElement(CartItem.Tags.ADDITIONAL_INFO, mStoreItem, formElements);
        }

        formElements.add(FormElementSubmit.createInstance().setTag(100).setTitle("Add To Cart"));
        mFormBuilder.addFormElements(formElements);
    }

    public void submitForm() {
        // An invalid form only shows a toast; nothing is written.
        if(mFormBuilder.isValidForm()) {
            String primaryRateKey, secondaryRateKey = null, primaryLabel, secondaryLabel = null;
            primaryLabel = mFormBuilder.getFormElement(CartItem.Tags.PRIMARY_OPTION.getTag()).getValue();
            // The chosen label is turned back into a rate key through the map getOptions stored
            // under this tag.
            primaryRateKey = saOptions.get(CartItem.Tags.PRIMARY_OPTION.getTag()).get(primaryLabel);
            if(mFormBuilder.getFormElement(1000) != null) {
                secondaryLabel = mFormBuilder.getFormElement(1000).getValue();
                secondaryRateKey = saOptions.get(1000).get(secondaryLabel);
            }
            // The editor is handed to CartItem. Whatever CartItem puts in it is applied before the
            // checks below, so it persists even when the order is then rejected.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // The date and time formats are joined with a space to make the date-time pattern, and
            // the location's time zone goes with it.
            CartItem cartItem = new CartItem(mFormBuilder,
                    mStoreItem,
                    primaryRateKey,
                    secondaryRateKey,
                    primaryLabel,
                    secondaryLabel,
                    editor,
                    getString(R.string.form_date_format)+" "+getString(R.string.form_time_format),
                    mLocation.getTimeZone());
            editor.apply();
            if(hasDeliveryTimeError(cartItem) || hasInventoryError(cartItem))
                return;
            // The cart lives at user-written/<location id>/cart/<user id>. push() produces a fresh
            // child key for each item.
            DatabaseReference cartRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(mLocation.getID()).child("cart").child(FirebaseAuth.getInstance().getUid());
            String key = cartRef.push().getKey();
            // Without a key, the method stops silently after the preferences were already saved.
            if(key == null)
                return;
            cartRef.child(key).setValue(cartItem);
            // The cart count is kept locally, incremented after each successful write, and drives
            // the badge.
            int cartItemCount = mSharedPreferences.getInt("numberCartItems", 0);
            ++cartItemCount;
            editor.putInt("numberCartItems", cartItemCount).apply();
            FirebaseUtils.logViewItemEvent("store_add", cartItem.getStoreItemKey()+":"+cartItem.getQuantity(), mContext);
            updateCartBadge(cartItemCount);

            // When the item has a form attached, the new item's reference is kept so
            // onActivityResult can link the form entry to it.
            if(mStoreItem.getFormKey() != null && !mStoreItem.getFormKey().equals("")) {
                cartItemRef = cartRef.child(key);
                Intent intent = new Intent(mContext, CustomFormActivity.class);
                intent.putExtra("formId", mStoreItem.getFormKey());
                startActivityForResult(intent, StringConstants.RC_RETURN_FROM_FORM);
            }
            else
                gotoCart();
        }
        else
            Toast.makeText(mContext, "Please complete all required items.", Toast.LENGTH_LONG).show();
    }

    private boolean hasInventoryError(CartItem item) {
        // The order is rejected when it would drive inventory below zero, e.g. 3 available and a
        // quantity of 5 gives -2.
        if(mStoreItem.getManageInventory() && (mStoreItem.getAvailableInventory()-item.getQuantity()) < 0) {
            Toast.makeText(mContext, "There are only "+mStoreItem.getAvailableInventory()+" items available.", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    private boolean hasDeliveryTimeError(CartItem item) {
        // These checks run only when the item asks for a delivery date, in this order: closed day,
        // time in the past, too soon for the buffer, outside hours. The time checks also need the
        // item to ask for a delivery time.
        if(mStoreItem.getRequestedInfo() != null && mStoreItem.getRequestedInfo().containsKey(CartItem.Tags.DELIVERY_DATE.getDbField()) && Boolean.TRUE.equals(mStoreItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_DATE.getDbField()))) {
            if(isClosed(mStoreItem.getHours(), item.getDeliveryTime())) {
                Toast.makeText(mContext, "Delivery is not available the day you requested", Toast.LENGTH_LONG).show();
                return true;
            }
            if(mStoreItem.getRequestedInfo().containsKey(CartItem.Tags.DELIVERY_TIME.getDbField()) && Boolean.TRUE.equals(mStoreItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_TIME.getDbField()))) {
                long currentTime = System.currentTimeMillis();
                int bufferTimeInMillis = 0;
                if(mStoreItem.getBufferTime() > 0)
                    bufferTimeInMillis = (mStoreItem.getBufferTime()*60*1000);
                if(item.getDeliveryTime() < currentTime) {
                    Toast.makeText(mContext, getString(R.string.delivery_time_in_past), Toast.LENGTH_LONG).show();
                    return true;
                }
                // With the time at 2:00, a 30-minute buffer and a request for 2:20, 2:30 is after
                // 2:20, so the request is rejected.
                if(bufferTimeInMillis > 0 && currentTime+bufferTimeInMillis > item.getDeliveryTime()) {
                    String text = getString(R.string.delivery_time_too_early, mStoreItem.getBufferTime());
                    Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                    return true;
                }
                if(!mStoreItem.getAlways() && !isInHours(mStoreItem.getHours(), item.getDeliveryTime())) {
                    Toast.makeText(mContext, "Delivery is not available at the time you requested", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        return false;
    }

    private void gotoCart() {
        Intent intent = new Intent(this, CartListingActivity.class);
        startActivityForResult(intent, 5014);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the cart closes this screen as well.
        if(requestCode == 5014)
            onBackPressed();
        else if(requestCode == StringConstants.RC_RETURN_FROM_FORM) {
            String formRecordKey = null;
            if(data != null && data.hasExtra("formEntryKey"))
                formRecordKey = data.getStringExtra("formEntryKey");
            // If the form was cancelled or returned no entry key, the user is warned and the cart
            // item keeps no form link. The cart opens in either case.
            if(resultCode != Activity.RESULT_OK || formRecordKey == null || formRecordKey.equals(""))
                Toast.makeText(this, "You will be required to complete the requested form before checkout", Toast.LENGTH_LONG).show();
            else if(cartItemRef != null)
                cartItemRef.child("formEntryKey").setValue(formRecordKey);
            gotoCart();
        }
    }

    private boolean disabledForm() {
        return mStoreItem.getCallOnly() || mStoreItem.outOfInventory();
    }

    public boolean isClosed(Map<String, List<Hours>> hours) {
        return isClosed(hours, System.currentTimeMillis());
    }

    /**
     * Missing or empty hours count as open. Otherwise the day is printed in the location's zone
     * with the pattern "EEE" and used as the key. The day is closed when the map has no entry for
     * that key.
     */
    public boolean isClosed(Map<String, List<Hours>> hours, long time) {
        if(hours == null || hours.size() == 0)
            return false;
        DateTimeZone zone = DateTimeZone.forID(mLocation.getTimeZone());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE").withZone(zone);
        String key = formatter.print(time);
        List<Hours> todaysHours = hours.get(key);
        return(todaysHours == null);
    }

    public boolean isInHours(Map<String, List<Hours>> hours) {
        return isInHours(hours, System.currentTimeMillis());
    }

    /**
     * Missing or empty hours count as open. Each range for that day is inclusive at both ends in
     * minutes of the day. For example, 9:00 AM to 5:00 PM is 540 to 1020, so 4:59 PM, which is
     * 1019, is inside. A range whose close is earlier than its open never matches.
     */
    public boolean isInHours(Map<String, List<Hours>> hours, long time) {
        if(hours == null || hours.isEmpty())
            return true;
        DateTimeZone zone = DateTimeZone.forID(mLocation.getTimeZone());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE").withZone(zone);
        DateTime now = new DateTime(time).withZone(zone);
        int minutesNow = now.getMinuteOfDay();
        String key = formatter.print(now);
        List<Hours> todaysHours = hours.get(key);
        boolean openNow = false;
        if(todaysHours != null) {
            for(int i=0;i<todaysHours.size();++i) {
                int closingMinute = getMinuteOfDay(todaysHours.get(i).getClose());
                int openingMinute = getMinuteOfDay(todaysHours.get(i).getOpen());
                if(openingMinute <= minutesNow && minutesNow <= closingMinute) {
                    openNow = true;
                    break;
                }
            }
        }
        return openNow;
    }

    /**
     * Converts "h:mm AM" or "h:mm PM" to minutes since midnight, and "?" to 0. PM adds 720, and an
     * hour of 12 adds no hours. So "12:30 AM" gives 30, "12:15 PM" gives 735 and "5:00 PM" gives
     * 1020.
     */
    public int getMinuteOfDay(String str) {
        if(str.equals("?"))
            return 0;
        String[] split = str.split(" ");
        int minute = 0;
        if(split[1].equals("PM"))
            minute = 720;
        String[] hourMinute = split[0].split(":");
        if(!hourMinute[0].equals("12"))
            minute += (60*Integer.parseInt(hourMinute[0]));
        minute += Integer.parseInt(hourMinute[1]);
        return minute;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's home button behaves like back.
        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
