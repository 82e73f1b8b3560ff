/*
 * Runs the store checkout screen: it shows the cart and order totals, reads which payment methods
 * are enabled from the location's payment config, and builds a payment form whose fields change
 * with the chosen method. Pressing Pay validates the fields, then either confirms a Stripe card
 * payment, bills the reservation system, or asks the server to check inventory. Each successful
 * path ends in submitOrder, which moves the user's cart into a numbered order record and returns
 * to the main menu. The form, the selected method, the saved-card lists and the progress dialog
 * are activity fields shared by the asynchronous callbacks, so the form must exist before any
 * saved-card result or value change arrives.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.integrations.pms.PMSIntegrationUtils;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ParameterizedRunnable;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementPaymentStripe;
import me.riddhimanadib.formmaster.model.FormElementPickerSingle;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementSwitch;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;
import me.riddhimanadib.formmaster.model.FormHeader;
import me.riddhimanadib.formmaster.model.FormLabel;

/**
 * Holds the checkout state shared across database, callable-function and Stripe callbacks. Form
 * elements are found again by the integer tags below, so every added element that is later read or
 * removed needs a distinct tag.
 */
public class CheckoutActivity extends AppCompatActivity {
    /**
     * Tags 1 to 8 mark the optional fields that resetPaymentMethodForm removes and re-adds
     * whenever the method changes; e-transfer passcode fields use 200 and above so they never
     * collide with these.
     */
    private static final int TAG_SITE = 1;
    private static final int TAG_PIN = 2;
    private static final int TAG_STRIPE = 3;
    private static final int TAG_SAVE_CARD = 4;
    private static final int TAG_EMAIL_RECEIPT = 5;
    private static final int TAG_SAVED_METHOD = 6;
    private static final int TAG_COD_TEXT = 7;
    private static final int TAG_ADDITIONAL_INFO = 8;
    /**
     * Tag of the Pay button, which is also removed and re-added on each reset so it always stays
     * the last element.
     */
    private static final int TAG_PAY = 100;
    private static final int TAG_PAYMENT_METHOD = 101;
    /**
     * Starts true and mirrors the save-card switch; it is sent to the server in getClientSecret
     * and passed to the Stripe confirm parameters for a new card.
     */
    private boolean shouldSaveCard = true;
    private boolean sendEmailRecipet = true;
    /**
     * Enabled methods in the order the config listed them; this order fixes the picker's option
     * order.
     */
    private final List<PaymentMethods> mPaymentMethods = new ArrayList<>();
    /**
     * Config snapshot per enabled method, read later for labels, instructions, passcode fields and
     * the additional-info flag.
     */
    private final Map<PaymentMethods, DataSnapshot> mapPaymentMethods = new HashMap<>();
    private FormBuilder mPaymentMethodForm;
    private PaymentMethods mPaymentMethod;

    private Stripe stripe;

    private double mCartTotal = 0;
    private double mDeliveryFee = 0;
    /**
     * True when the cart is paid in the app's own dollars; it switches config and saved-card
     * lookups to the "system-data" location and skips order creation after a Stripe payment
     * succeeds.
     */
    private boolean isDollars = false;

    /**
     * Formats totals as currency, for example 1234.5 becomes "$1,234.50" and 0 becomes "$0.00".
     */
    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    private String paymentIntentClientSecret;
    /**
     * Stripe account id from the billToStripe config; it is passed to every Stripe instance and is
     * saved across recreation so the payment result can still be handled.
     */
    private String stripeUserId;

    private FirebaseFunctions mFunctions;
    private ProgressDialog dialog;
    private Activity mContext;

    /**
     * Saved cards returned by the server, sorted newest first; empty until getSavedCard completes
     * with at least one card.
     */
    private ArrayList<HashMap<String,Object>> mStripeUserPaymentMethods = new ArrayList<>();
    private boolean mIsSaveCardEnabled = true;
    /**
     * Keeps 1 unless the billToStripe config supplies applicationFeePercentage.
     */
    private int mApplicationFeePercentage = 1;
    /**
     * Display labels and Stripe ids of saved cards kept as parallel lists, so a label's index
     * gives its id; the text list also ends with "Add New Card", which has no id.
     */
    List<String> mUserOptionText = new ArrayList<>();
    List<String> mUserOptionId = new ArrayList<>();
    /**
     * Label of the chosen saved card, or "Add New Card"; empty means nothing chosen yet.
     */
    String mSelectedCard = "";

    // Set once the saved-card lookup has finished (or was not needed)
    private Boolean mCompletedMethodQuery = false;


    /**
     * Builds the read-only totals header, then either submits a free order at once or loads the
     * payment config and builds the payment form.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        setContentView(R.layout.activity_checkout);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_checkout));
        }
        mContext = this;
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        mFunctions = FirebaseFunctions.getInstance();
        // Restores the Stripe account id so a payment result delivered after recreation can use it
        // before the config listener has run again.
        if (savedInstanceState != null)
            stripeUserId = savedInstanceState.getString("stripeUserId");

        // Get totals passed in from the store cart activity
        Bundle extras = getIntent().getExtras();
        // Totals come only from the launching intent; with no extras both stay 0, which sends the
        // screen down the free-order path below.
        if (extras != null) {
            mCartTotal = getIntent().getDoubleExtra("cartTotal", 0);
            mDeliveryFee = getIntent().getDoubleExtra("cartDeliveryFee", 0);

            isDollars = getIntent().getBooleanExtra("isDollars", false);
        }

        // - Cart Total
        // - Delivery Fee (if any)
        // - Order Total
        // + Payment Information
        FormBuilder formHeader = new FormBuilder(mContext, (RecyclerView) findViewById(R.id.checkout_header));
        // Cart Total
        formHeader.addFormElement (FormElementTextSingleLine.createInstance()
                .setTitle("Cart Total").setHint(decFormatter.format(mCartTotal)).setDisabled(true));
        // Delivery Fee
        if (mDeliveryFee > 0) {
            // The fee row appears only for a positive fee, so a zero fee shows just cart and order
            // totals.
            formHeader.addFormElement (FormElementTextSingleLine.createInstance()
                    .setTitle("Delivery Fee").setHint(decFormatter.format(mDeliveryFee)).setDisabled(true));
        }
        // Order Total
        formHeader.addFormElement (FormElementTextSingleLine.createInstance()
                .setTitle("Order Total").setHint(decFormatter.format(mCartTotal + mDeliveryFee)).setDisabled(true));

        formHeader.addFormElement (FormHeader.createInstance("Payment Information"));

        // A zero order total needs no payment method, so the form is skipped and the order goes
        // straight to inventory check with no method, no form and no config snapshot.
        if (mCartTotal + mDeliveryFee == 0) {
            dialog = StyleUtils.createProgressDialog(this, "Processing", "Processing order. Please Wait...");
            checkInventoryAndSubmit(mContext, 0, null, null, dialog, isDollars, null, "");
            return;
        }

        // Payment config is read once; for dollar carts it comes from the "system-data" location
        // instead of the current one.
        FirebaseUtils.getDatabaseLocationRefWithID(this, isDollars ? "system-data" : null).child("config/payments").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                StyleUtils.debugText ("dataSnapshot", dataSnapshot.getChildrenCount());
                for (DataSnapshot paymentTypeSS : dataSnapshot.getChildren()) {
                    // A method counts only when its node has an "enabled" child set to true;
                    // disabled or unlisted methods never reach the picker.
                    if (paymentTypeSS.hasChild("enabled") && paymentTypeSS.child("enabled").getValue(Boolean.class)) {
                        StyleUtils.debugText ("paymentTypeSS.hasChild(\"enabled\")", paymentTypeSS.hasChild("enabled"));

                        // Matches the config key to an enum by dbField, so config keys with no
                        // matching enum value are ignored.
                        for (PaymentMethods method : PaymentMethods.values()) {
                            if (paymentTypeSS.getKey().equals(method.getDbField())) {
                                if (method == PaymentMethods.BILLTOSTRIPE) {
                                    // Stripe settings are read from the parent snapshot's
                                    // billToStripe node; a missing isSaveCardEnabled means saving
                                    // is allowed and a missing fee keeps the current value.
                                    stripeUserId = dataSnapshot.child("billToStripe/stripeUserId").getValue(String.class);
                                    mIsSaveCardEnabled = dataSnapshot.hasChild("billToStripe/isSaveCardEnabled") ? dataSnapshot.child("billToStripe/isSaveCardEnabled").getValue(Boolean.class) : true;
                                    mApplicationFeePercentage = dataSnapshot.hasChild("billToStripe/applicationFeePercentage") ? dataSnapshot.child("billToStripe/applicationFeePercentage").getValue(Integer.class) : mApplicationFeePercentage;
                                    mPaymentMethods.add(method);
                                    mapPaymentMethods.put(method, paymentTypeSS);
                                } else if (method != PaymentMethods.BILLTOSTRIPE) {
                                    mPaymentMethods.add(method);
                                }
                                mapPaymentMethods.put(method, paymentTypeSS);
                                break;
                            }
                        }
                    }
                }
                // The form is built only after the whole config has been read, so the method list
                // and snapshots are complete when the picker is created.
                createPaymentMethodForm();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Loads the user's saved Stripe cards once: nothing happens when the list already holds cards,
     * so repeated calls from value changes are cheap.
     */
    private void getSavedCard () {
        // Check for Saved cards
        if (mStripeUserPaymentMethods.size() == 0 ) {
            // Dollar carts look up the Stripe customer under "system-data"; other carts use the
            // current location id.
            String cLocationId = isDollars ? "system-data" : FirebaseUtils.getCampgroundLocationId(mContext);
            DatabaseReference scRef = FirebaseUtils.getUserRef(mContext).child ("campground-locations").child(cLocationId).child("stripe-account");
            // The user's stripe-account node shows whether a Stripe customer exists; only then is
            // the server asked for saved cards.
            scRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null){
                        ProgressDialog progressDialog = StyleUtils.createProgressDialog(mContext, "Saved cards", "Retrieving saved cards. Please Wait...");
                        // Results with a failed task, no data or an empty list leave the card list
                        // empty, so the new-card fields are shown instead.
                        getStripeCustomerPaymentMethods(cLocationId).addOnCompleteListener( task -> {
                            if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                                mStripeUserPaymentMethods = task.getResult();
                                // Sorts by the "created" value descending: created 100 and 200
                                // compare as 200 against 100, which is positive, so the newer card
                                // comes first and becomes the default choice.
                                Collections.sort(mStripeUserPaymentMethods, (m1, m2) -> {
                                    if (m1.get("created") != null && m2.get("created") != null) {
                                        Long created1 = Long.valueOf((int) m1.get("created"));
                                        Long created2 = Long.valueOf((int) m2.get("created"));
                                        return created2.compareTo(created1);
                                    }
                                    return -1;
                                });
                                // Having saved cards switches the picker to credit card so the
                                // saved-card selector is shown.
                                mPaymentMethod = PaymentMethods.BILLTOSTRIPE;
                                FormElementPickerSingle baseFormElement = (FormElementPickerSingle) mPaymentMethodForm.getFormElement(TAG_PAYMENT_METHOD);
                                if (baseFormElement != null)
                                    baseFormElement.setValue(mPaymentMethod.getText());
                            }
                            progressDialog.dismiss();
                            // Marks the lookup finished before the reset, since the new-card
                            // fields are shown only after this flag is set.
                            mCompletedMethodQuery = true;
                            resetPaymentMethodForm();
                        });
                    } else {
                        // With no Stripe customer there is nothing to load, so the form is rebuilt
                        // at once with the new-card fields.
                        mCompletedMethodQuery = true;
                        resetPaymentMethodForm();
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }
    }

    /**
     * Builds the payment form and picks the first method: a PMS method is preselected when
     * enabled, otherwise a saved-card lookup may start; a single enabled method always wins.
     */
    private void createPaymentMethodForm () {
        // Set Payment container to visible
        ((RecyclerView) findViewById(R.id.payment_method)).setVisibility(View.VISIBLE);

        // The form's submit action runs submitForm, which reads whichever method-specific fields
        // the last reset added.
        mPaymentMethodForm = new FormBuilder(mContext, (RecyclerView) findViewById(R.id.payment_method), (OnFormSubmitListener) submit -> {
            submitForm();
        });

        // Choosing PMS skips the saved-card lookup, so the flag is set here to let any later
        // Stripe selection show new-card fields.
        if (mPaymentMethod == null && mPaymentMethods.contains(PaymentMethods.BILLTOPMS)) {
            mPaymentMethod = PaymentMethods.BILLTOPMS;
            mCompletedMethodQuery = true;
        } else if (mIsSaveCardEnabled) {
            // Check for saved cards
            if (!TextUtils.isEmpty(stripeUserId))
                getSavedCard();
            else{
                mCompletedMethodQuery = true;
            }
        } else {
            mCompletedMethodQuery = true;
        }

        // A lone method is selected even if PMS or saved cards chose earlier, and the picker is
        // disabled for it.
        if (mPaymentMethods.size() == 1)
            mPaymentMethod = mPaymentMethods.get(0);

        List<String> textArray = new ArrayList<>();
        for (PaymentMethods method : mPaymentMethods) {
            textArray.add (method.getText());
        }
        // Payment Method
        // Disabled when there is only one option to choose
        mPaymentMethodForm.addFormElement (FormElementPickerSingle.createInstance()
                .setTitle("Payment Method")
                .setHint("Select Payment Method")
                .setTag(TAG_PAYMENT_METHOD)
                .setOptions(textArray)
                .setDisabled(mPaymentMethods.size() == 1));

        // Reacts to field edits: a method change or saved-card change rebuilds the dynamic fields,
        // while the switches only update their flags.
        mPaymentMethodForm.setOnFormElementValueChangedListener(baseFormElement -> {
            StyleUtils.debugText("baseFormElement", baseFormElement.getTag());
            switch (baseFormElement.getTag()){
                case TAG_PAYMENT_METHOD :
                    // The picker reports the label, so the method is found by matching getText;
                    // labels must stay unique across the enum.
                    String value = baseFormElement.getValue();
                    for (PaymentMethods method : PaymentMethods.values()) {
                        if (value.equals(method.getText())) {
                            mPaymentMethod = method;
                            break;
                        }
                    }
                    if (mPaymentMethod == PaymentMethods.BILLTOSTRIPE && mIsSaveCardEnabled && !TextUtils.isEmpty(stripeUserId)) {
                        StyleUtils.debugText("mIsSaveCardEnabled", mIsSaveCardEnabled);
                        getSavedCard();
                    }
                    resetPaymentMethodForm();
                    break;
                case TAG_SAVE_CARD :
                    shouldSaveCard = ((FormElementSwitch) baseFormElement).getIsTrue();
                    break;
                case TAG_SAVED_METHOD :
                    // Storing the label drives the reset below, for example "Add New Card" makes
                    // the card entry fields appear.
                    mSelectedCard = baseFormElement.getValue();
                    if (mPaymentMethod == PaymentMethods.BILLTOSTRIPE && mIsSaveCardEnabled && !TextUtils.isEmpty(stripeUserId)) {
                        StyleUtils.debugText("mIsSaveCardEnabled", mIsSaveCardEnabled);
                        getSavedCard();
                    }
                    resetPaymentMethodForm();
                    break;
                case TAG_EMAIL_RECEIPT :
                    sendEmailRecipet = ((FormElementSwitch) baseFormElement).getIsTrue();
                    break;
            }
        });

        // First build of the method-specific fields for whatever method was chosen above.
        resetPaymentMethodForm();

        // Shows the preselected method in the picker; with none chosen the picker keeps its hint.
        FormElementPickerSingle baseFormElement = (FormElementPickerSingle) mPaymentMethodForm.getFormElement(TAG_PAYMENT_METHOD);
        if (baseFormElement != null && mPaymentMethod != null)
            baseFormElement.setValue(mPaymentMethod.getText());
    }


    /**
     * Returns the string child of a method's config, falling back to the default when the snapshot
     * is null, the child is missing, or its value is empty; for example a missing "siteText" gives
     * "Site Number".
     */
    private String getStringFromPaymentMethodSnapshot (DataSnapshot paymentTypeSS, String hasChild, String defaultVal) {
        String returnVal = defaultVal;
        if (paymentTypeSS != null && paymentTypeSS.hasChild (hasChild)) {
            String fromSnapshot = paymentTypeSS.child (hasChild).getValue(String.class);
            returnVal = !TextUtils.isEmpty(fromSnapshot) ? fromSnapshot : defaultVal;
        }
        return returnVal;
    }

    /**
     * Rebuilds every field that depends on the selected method: it removes all tagged dynamic
     * fields first, then adds the fields for the current method, then the e-mail switch and Pay
     * button only if that method added something payable.
     */
    private void resetPaymentMethodForm () {

        boolean shouldIncludeSubmit = false;
        mPaymentMethodForm.removeElementatTag(TAG_SITE);
        mPaymentMethodForm.removeElementatTag(TAG_PIN);
        mPaymentMethodForm.removeElementatTag(TAG_SAVE_CARD);
        mPaymentMethodForm.removeElementatTag(TAG_STRIPE);
        mPaymentMethodForm.removeElementatTag(TAG_EMAIL_RECEIPT);
        mPaymentMethodForm.removeElementatTag(TAG_SAVED_METHOD);
        mPaymentMethodForm.removeElementatTag(TAG_COD_TEXT);
        mPaymentMethodForm.removeElementatTag(TAG_ADDITIONAL_INFO);
        mPaymentMethodForm.removeElementatTag(TAG_PAY);

        // Remove the e-transfer passcode fields, tagged consecutively from 200
        int maxTag = 200;
        while (true) {
            BaseFormElement baseFormElement = mPaymentMethodForm.getFormElement(maxTag);
            if (baseFormElement != null)
                mPaymentMethodForm.removeElementatTag(maxTag);
            else
                break;
            maxTag++;
        }

        // Null when no method is selected, in which case no method branch matches and only nothing
        // or the default elements follow.
        DataSnapshot paymentTypeSS = mapPaymentMethods.get(mPaymentMethod);

        if (mPaymentMethod == PaymentMethods.BILLTOSITE) {
            // Labels come from config, so a site using "Lot" gets the title "Lot *" and the hint
            // "Enter Lot".
            String siteNumber = getStringFromPaymentMethodSnapshot(paymentTypeSS, "siteText", "Site Number");
            String pinCode = getStringFromPaymentMethodSnapshot(paymentTypeSS, "pinText", "Pin Code");

            mPaymentMethodForm.addFormElement (FormElementTextSingleLine.createInstance()
                    .setTitle(siteNumber + " *")
                    .setHint("Enter " + siteNumber)
                    .setTag(TAG_SITE));
            mPaymentMethodForm.addFormElement (FormElementTextSingleLine.createInstance()
                    .setTitle(pinCode + " *")
                    .setHint("Enter " + pinCode)
                    .setTag(TAG_PIN));

            shouldIncludeSubmit = true;
        } else if (mPaymentMethod == PaymentMethods.BILLTOCOD) {
            // The optional delivery note is shown as a label only when config gives non-empty
            // text.
            String codText = getStringFromPaymentMethodSnapshot(paymentTypeSS, "codText", "");
            if (!TextUtils.isEmpty(codText))
                mPaymentMethodForm.addFormElement (FormLabel.createInstance(codText).setTag(TAG_COD_TEXT));

            shouldIncludeSubmit = true;
        } else if (mPaymentMethod == PaymentMethods.BILLTOETRANSFER) {
            // Each child under passcodeBuilder adds one required field whose tag is 200 plus its
            // numeric key; keys "0" and "1" give tags 200 and 201, the order used when the
            // passcode is joined.
            if (paymentTypeSS != null && paymentTypeSS.hasChild("passcodeBuilder")) {
                for (DataSnapshot dataSS : paymentTypeSS.child("passcodeBuilder").getChildren()) {
                    if (dataSS.hasChildren() && dataSS.getKey() != null) {
                        String displayText = dataSS.child("displayText").getValue(String.class);

                        FormElementTextSingleLine textField = FormElementTextSingleLine.createInstance()
                                .setTitle(displayText + " *")
                                .setHint("Enter " + displayText)
                                .setTag(Integer.valueOf(dataSS.getKey()) + 200);

                        mPaymentMethodForm.addFormElement(textField);
                    }
                }
            }
            shouldIncludeSubmit = true;
        } else if (mPaymentMethod == PaymentMethods.BILLTOPMS) {
            // PMS needs no extra input, only the Pay button.
            shouldIncludeSubmit = true;
        } else if (mPaymentMethod == PaymentMethods.BILLTOSTRIPE) {
            BaseFormElement formElement;

            // With saved cards, a picker of labels is shown; the label list is built only once, so
            // later resets reuse the same labels and indexes.
            if (mStripeUserPaymentMethods.size() > 0 ) {
                if (mUserOptionText.size() == 0) {
                    for (HashMap methodMap : mStripeUserPaymentMethods) {
                        String brand = Objects.requireNonNull(methodMap.get("brand")).toString();
                        // Capitalises the brand's first letter, so "visa" with lastFour 1234
                        // becomes "Visa - 1234".
                        brand = brand.substring(0, 1).toUpperCase() + brand.substring(1);
                        String option = brand + " - " + methodMap.get("lastFour");
                        mUserOptionText.add(option);
                        mUserOptionId.add (Objects.requireNonNull(methodMap.get("id")).toString());
                        if (mSelectedCard.equals(""))
                            mSelectedCard = option;
                    }
                    mUserOptionText.add("Add New Card");
                }

                formElement = FormElementPickerSingle.createInstance()
                        .setTitle("Select Saved Card")
                        .setTag(TAG_SAVED_METHOD)
                        .setOptions(mUserOptionText)
                        .setValue(mSelectedCard);
                mPaymentMethodForm.addFormElement (formElement);

                shouldIncludeSubmit = true;
            }

            // New-card entry waits until the saved-card lookup is finished, and then appears when
            // there are no saved cards or "Add New Card" is chosen.
            if (mCompletedMethodQuery && (mStripeUserPaymentMethods.size() == 0 || mSelectedCard.equals("Add New Card"))){
                mPaymentMethodForm.addFormElement (FormElementPaymentStripe.createInstance()
                        .setTitle("Enter Credit Card")
                        .setTag(TAG_STRIPE));

                mPaymentMethodForm.addFormElement (FormElementSwitch.createInstance()
                        .setTitle("Save card for future use")
                        .setTag(TAG_SAVE_CARD)
                        .setIsTrue(shouldSaveCard));

                shouldIncludeSubmit = true;
            }
        }

        // Any method may ask for a comments field through its config's additionalInfo flag.
        if (paymentTypeSS != null && paymentTypeSS.hasChild("additionalInfo") && paymentTypeSS.child("additionalInfo").getValue(Boolean.class)) {
            mPaymentMethodForm.addFormElement (FormElementTextSingleLine.createInstance()
                    .setTitle("Additional Info")
                    .setHint("Enter Comments")
                    .setTag(TAG_ADDITIONAL_INFO));
        }

        // Only display email for options
        if (shouldIncludeSubmit) {
            // The switch reflects the last choice so a rebuild does not reset it.
            mPaymentMethodForm.addFormElement (FormElementSwitch.createInstance()
                    .setTitle("Recieve e-mail receipt")
                    .setTag(TAG_EMAIL_RECEIPT)
                    .setIsTrue(sendEmailRecipet));

            mPaymentMethodForm.addFormElement(FormElementSubmit.createInstance().setTitle("Pay").setTag(TAG_PAY));
        }
    }


    /**
     * Validates the chosen method's fields and starts the matching payment path; every failing
     * check dismisses the progress dialog it opened and shows a toast.
     */
    private void submitForm() {
        StyleUtils.debugText("submitForm");
        dialog = StyleUtils.createProgressDialog(this, "Processing", "Processing payment/order. Please Wait...");
        // Pushes pending edits into the form elements so the values read below are current.
        mPaymentMethodForm.updateForm();

        switch (mPaymentMethod) {
            case BILLTOSTRIPE:
                StyleUtils.debugText("BILLTOSTRIPE");
                // The card widget exists only when the new-card fields are showing.
                CardInputWidget widget = null;
                if (mPaymentMethodForm.getFormElement(TAG_STRIPE) != null)
                    widget = ((FormElementPaymentStripe) mPaymentMethodForm.getFormElement(TAG_STRIPE)).getCard();
                // Stops when no complete card is entered and no saved card is chosen; either one
                // is enough to continue.
                if ((widget == null || widget.getPaymentMethodCard() == null) && (mSelectedCard.equals("") || mSelectedCard.equals("Add New Card"))){
                    dialog.dismiss();
                    Toast.makeText(mContext, "Please complete card details", Toast.LENGTH_LONG).show();
                } else {
                    String savedCard = null;
                    if (mPaymentMethodForm.getFormElement(TAG_SAVED_METHOD) != null) {
                        // A non-null saved label, other than "Add New Card", makes
                        // startStripeCheckout pay with that saved card.
                        savedCard = mPaymentMethodForm.getFormElement(TAG_SAVED_METHOD).getValue();
                    }
                    StyleUtils.debugText("savedCard", savedCard);
                    startStripeCheckout (widget, savedCard);
                }
                break;
            case BILLTOSITE:
                // Both fields exist here because the reset added them for this method.
                String siteNumber = mPaymentMethodForm.getFormElement(TAG_SITE).getValue();
                String pinCode = mPaymentMethodForm.getFormElement(TAG_PIN).getValue();

                if (TextUtils.isEmpty(siteNumber) || TextUtils.isEmpty(pinCode)) {
                    dialog.dismiss();
                    Toast.makeText(mContext, "Please complete all information", Toast.LENGTH_LONG).show();
                } else {
                    // The full order total, cart plus delivery, is what gets recorded on the
                    // order.
                    checkInventoryAndSubmit(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, isDollars, mapPaymentMethods.get(mPaymentMethod), "");
                }

                break;
            case BILLTOETRANSFER:
                String fullPin = "";

                // Joins the passcode fields in tag order, so "AB" at 200 and "12" at 201 give
                // "AB12"; any empty field aborts the whole submission.
                int maxTag = 200;
                while (true) {
                    BaseFormElement baseFormElement = mPaymentMethodForm.getFormElement(maxTag);
                    if (baseFormElement != null) {
                        String text = mPaymentMethodForm.getFormElement(maxTag).getValue();
                        if (TextUtils.isEmpty(text)){
                            dialog.dismiss();
                            Toast.makeText(mContext, "Please complete all information", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            fullPin += text;
                        }
                    } else
                        break;
                    maxTag++;
                }
                checkInventoryAndSubmit(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, isDollars, mapPaymentMethods.get(mPaymentMethod), fullPin);

                break;
            case BILLTOPMS:
                // Adds the total to the guest's reservation first; the callback's first extra is
                // the success flag and the second an optional error message.
                PMSIntegrationUtils.addCartToReservation(mContext, mCartTotal + mDeliveryFee, new ParameterizedRunnable() {
                    @Override
                    protected void run(Object... extra) {
                        StyleUtils.debugText("runnable complete mCartTotal", extra[0]);
                        dialog.dismiss();
                        // The order is written only after the reservation accepted the charge, and
                        // it skips the inventory check.
                        if ((boolean) extra[0])
                            submitOrder(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, mapPaymentMethods.get(mPaymentMethod), "", null);
                        else {
                            // A blank server message falls back to a generic error text.
                            String errMessage = TextUtils.isEmpty((String) extra[1]) ? "There was an error processing this payment, please try again or contact staff." : (String) extra[1];
                            new AlertDialog.Builder(mContext)
                                    .setTitle ("Error")
                                    .setMessage(errMessage)
                                    .setNeutralButton("Dismiss", (dialog, which) -> {})
                                    .create()
                                    .show();
                        }
                    }
                });
                break;
            case BILLTOCOD:
            // Cash on delivery and any other method go through the server inventory check before
            // the order is written.
            default:
                checkInventoryAndSubmit(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, isDollars, mapPaymentMethods.get(mPaymentMethod), "");
                break;
        }
    }

    /**
     * Gets a payment intent secret from the server, then confirms the payment with Stripe either
     * by saved card id or by the card entered in the widget; the outcome is delivered later
     * through onActivityResult.
     */
    private void startStripeCheckout(CardInputWidget widget, String savedCard) {
        getClientSecret().addOnCompleteListener(task -> {
            // A failed call, including one whose result could not be read in getClientSecret, ends
            // here.
            if (!task.isSuccessful()) {
                dialog.dismiss();
                Toast.makeText(mContext, "Couldn't connect to payment system. Please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            paymentIntentClientSecret = task.getResult();
            // A null secret means getClientSecret has already dismissed the dialog and shown the
            // server's message.
            if (paymentIntentClientSecret == null) {
                dialog.dismiss();
                return;
            }
            // Created per checkout with the publishable key and the location's Stripe account id,
            // so the payment is confirmed on that account.
            stripe = new Stripe(
                    getApplicationContext(),
                    getString(R.string.stripe_publishable_key),
                    stripeUserId
            );
            if (savedCard != null && !"Add New Card".equals(savedCard)) {
                // Indexes line up because saved labels and ids were added in the same order and
                // "Add New Card" sits after them.
                int index = mUserOptionText.indexOf(savedCard);
                String id = mUserOptionId.get(index);
                // Pay with the saved payment method id
                try {
                    ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                            .createWithPaymentMethodId(
                                    id,
                                    paymentIntentClientSecret
                            );
                    stripe.confirmPayment(this, confirmParams);
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(mContext, "An error occurred while trying to complete the payment. Please try again.", Toast.LENGTH_LONG).show();
                }
            } else {
                // With no widget or incomplete card parameters nothing is confirmed, and the
                // dialog stays open.
                if (widget != null) {
                    PaymentMethodCreateParams params = widget.getPaymentMethodCreateParams();
                    if (params != null) {
                        try {
                            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                                    .createWithPaymentMethodCreateParams(
                                            params,
                                            paymentIntentClientSecret,
                                            shouldSaveCard
                                    );

                            stripe.confirmPayment(this, confirmParams);
                        } catch (Exception e) {
                            StyleUtils.debugText("e", e.getMessage());
                            dialog.dismiss();
                            Toast.makeText(mContext, "An error occurred while trying to complete the payment. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Calls the "stripeConnector" function with the total, location, save flag, user and dollar
     * flag; a String result is the client secret, and any other result yields null after showing
     * the server's "err" text or a generic toast.
     */
    private Task<String> getClientSecret() {
        Map<String, Object> data = new HashMap<>();
        data.put("total", mCartTotal + mDeliveryFee);
        if (!isDollars)
            data.put("cLocationId", FirebaseUtils.getCampgroundLocationId(mContext));
        data.put("saveCard", shouldSaveCard);
        data.put("uid", FirebaseAuth.getInstance().getUid());
        data.put("isDollars", isDollars);
        return mFunctions
                .getHttpsCallable("stripeConnector")
                .call(data)
                .continueWith(task -> {
                    // A failed call makes getResult throw here, which fails the returned task
                    // instead of returning null.
                    if (!(task.getResult().getData() instanceof String) || ( (String) task.getResult().getData() == null)){
                        JsonObject obj = new Gson().toJsonTree(task.getResult().getData()).getAsJsonObject();
                        dialog.dismiss();
                        if (obj != null && obj.has("err"))
                            Toast.makeText(mContext, obj.get("err").getAsString(), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mContext, "Issues connecting to payment system. Please try again", Toast.LENGTH_SHORT).show();
                        return null;
                    } else
                        return (String) task.getResult().getData();
                });
    }

    /**
     * Asks the "stripeGetPaymentMethods" function for the customer's saved cards at the given
     * location; the result is cast to a list of maps carrying at least brand, lastFour, id and
     * created as read elsewhere in this class.
     */
    private Task<ArrayList<HashMap<String,Object>>> getStripeCustomerPaymentMethods(String cLocationId) {
        Map<String, Object> data = new HashMap<>();
        data.put("cLocationId", cLocationId);

        return mFunctions
                .getHttpsCallable("stripeGetPaymentMethods")
                .call(data)
                .continueWith(task -> (ArrayList<HashMap<String, Object>>) task.getResult().getData());
    }

    /**
     * Receives the result of the Stripe confirmation and hands it to Stripe, which calls back into
     * PaymentResultCallback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen recreated during the card authentication has neither yet.
        if (stripe == null)
            stripe = new Stripe(getApplicationContext(), getString(R.string.stripe_publishable_key), stripeUserId);
        // Rebuilt only so the callback has a dialog to dismiss.
        if (dialog == null)
            dialog = StyleUtils.createProgressDialog(this, "Processing", "Processing payment/order. Please Wait...");

        // The callback keeps the form and credit card config so submitOrder can read the e-mail
        // and comments fields after payment.
        PaymentResultCallback mStripeCallback = new PaymentResultCallback (this, mCartTotal + mDeliveryFee, mPaymentMethodForm, dialog, mapPaymentMethods.get(PaymentMethods.BILLTOSTRIPE), isDollars);
        stripe.onPaymentResult(requestCode, data, mStripeCallback);
    }

    /**
     * Finishes a Stripe payment: on success it writes the order, or for dollar carts goes straight
     * home, and on failure it dismisses the dialog and shows an error. The weak reference lets it
     * do nothing once the activity is gone.
     */
    private static final class PaymentResultCallback implements ApiResultCallback<PaymentIntentResult> {
        @NonNull private final WeakReference<CheckoutActivity> activityRef;
        private final double cartTotal;
        private final FormBuilder mPaymentMethodForm;
        private final ProgressDialog mDialog;
        private final DataSnapshot mPaymentMethodSnapshot;
        private final boolean useDollarsCart;

        PaymentResultCallback(@NonNull CheckoutActivity activity, double cartTotal, FormBuilder mPaymentMethodForm, ProgressDialog mDialog, DataSnapshot mPaymentMethodSnapshot, boolean useDollarsCart) {
            activityRef = new WeakReference<>(activity);
            this.cartTotal = cartTotal;
            this.mPaymentMethodForm = mPaymentMethodForm;
            this.mDialog = mDialog;
            this.mPaymentMethodSnapshot = mPaymentMethodSnapshot;
            this.useDollarsCart = useDollarsCart;
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final CheckoutActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            PaymentIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            StyleUtils.debugText ("status", status);

            // Only Succeeded writes an order; RequiresPaymentMethod shows an error, and any other
            // status leaves the dialog open.
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                if (!useDollarsCart) {
                    // The payment intent is passed so its id is stored on the order.
                    submitOrder(activity, cartTotal, PaymentMethods.BILLTOSTRIPE, mPaymentMethodForm, mDialog, mPaymentMethodSnapshot, "", paymentIntent);
                } else {
                    mDialog.dismiss();
                    // Dollar purchases create no store order, so no delivery alarms are set.
                    setAlarmAndGoHome (false, activity, null, null, null);
                }
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                mDialog.dismiss();
                Toast.makeText(activity, "An error occurred while trying to complete the payment. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError (@NonNull Exception e) {
            StyleUtils.debugText ("onError e", e.getMessage());
            final CheckoutActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            mDialog.dismiss();
            Toast.makeText(activity, "An error occurred while trying to complete the payment. Please try again.", Toast.LENGTH_LONG).show();
            System.out.println("DEBUG: Error: " + e.toString());
        }
    }


    // Check inventory on the server first, then submit the order
    private static void checkInventoryAndSubmit (Activity activity, double cartTotal, PaymentMethods paymentType, FormBuilder mPaymentMethodForm, ProgressDialog dialog, boolean isDollars,
                                                 DataSnapshot paymentMethodSnapshot, String fullPin) {
        StyleUtils.debugText("paymentTypes", paymentType);
        Map<String, Object> data = new HashMap<>();
        // Uses the current location id even for dollar carts, with the dollar flag sent alongside.
        data.put("cLocationId", FirebaseUtils.getCampgroundLocationId(activity));
        data.put("uid", FirebaseAuth.getInstance().getUid());
        data.put ("isDollars", isDollars);
        data.put("action", "checkInventory");
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions
                .getHttpsCallable("storeHelper")
                .call (data)
                .continueWith(task -> {
                    if (!task.isSuccessful()) {
                        dialog.dismiss();
                        Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();
                        return null;
                    }
                    StyleUtils.debugText ("task.getResult().getData()", task.getResult().getData());
                    // The reply is converted to JSON so an "err" message can be read from it.
                    JsonObject obj = new Gson().toJsonTree(task.getResult().getData()).getAsJsonObject();

                    StyleUtils.debugText ("obj", obj);
                    StyleUtils.debugText ("obj.has(\"err\")", obj.has("err"));

                    if (obj != null && obj.has("err")) {
                        dialog.dismiss();
                        Toast.makeText(activity, obj.get("err").getAsString(), Toast.LENGTH_LONG).show();
                        return null;
                    }
                    submitOrder(activity, cartTotal, paymentType, mPaymentMethodForm, dialog, paymentMethodSnapshot, fullPin, null);

                    return null;
                });
    }

    /**
     * Turns the user's cart into an order: it reads the cart once, records item history, takes the
     * next order number by transaction, deletes the cart, writes the order to the user's records,
     * the location's orders and the e-mail queue, then shows e-transfer instructions or goes home.
     */
    private static void submitOrder (final Activity activity, double cartTotal, PaymentMethods paymentType, FormBuilder mPaymentMethodForm, ProgressDialog dialog, DataSnapshot paymentMethodSnapshot, String fullPin, PaymentIntent paymentIntent) {
        StyleUtils.debugText("paymentMethodSnapshot", paymentMethodSnapshot);
        // Ensure we have all the data we need
        String cLocationId = FirebaseUtils.getCampgroundLocationId (activity);
        String uid = FirebaseAuth.getInstance().getUid();
        // Without a location or signed-in user the order cannot be keyed, so the dialog is left
        // open and a toast shown.
        if (TextUtils.isEmpty (cLocationId) || TextUtils.isEmpty (uid)) {
            Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference cartRef = FirebaseUtils.getDatabaseRef(activity).child("user-written").child(cLocationId).child("cart").child(uid);
        cartRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<CartItem> cartItems = new ArrayList<>();
                SharedPreferences.Editor editor = activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();

                // Collect cart items and check whether any has a delivery time
                boolean hasDeliveryTime = false;
                // Any item with a non-zero delivery time makes setAlarmAndGoHome schedule
                // notifications later.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    CartItem item = ds.getValue(CartItem.class);
                    cartItems.add(item);

                    if (item.getDeliveryTime() != 0)
                        hasDeliveryTime = true;

                    //Save history
                    editor.putLong ("store" + item.getStoreItemKey(), System.currentTimeMillis());
                }
                editor.apply();

                // Reset number in the menu label
                activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit().putInt("numberCartItems", 0).apply();

                // Read and increment order number on campground location
                DatabaseReference orderNumberRef = FirebaseUtils.getDatabaseRef(activity).child ("user-written").child(cLocationId);
                boolean finalHasDeliveryTime = hasDeliveryTime;

                // The transaction makes order numbers unique across concurrent checkouts: a
                // missing value becomes 1, and 41 becomes 42.
                orderNumberRef.child("order-number").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        Long mOrderNumber = currentData.getValue(Long.class);
                        currentData.setValue (mOrderNumber != null ? mOrderNumber + 1 : 1);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        // An error or an uncommitted transaction aborts before the cart is
                        // deleted, so the cart is kept for a retry.
                        if (databaseError != null || !b) {
                            dialog.dismiss();
                            Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Delete cart
                        cartRef.removeValue();
                        // Order number
                        String orderNumber = String.valueOf (dataSnapshot.getValue(Integer.class));

                        boolean emailReceipt = false;
                        // The form is null for free orders, so the e-mail receipt flag stays false
                        // and no comments are read.
                        if (mPaymentMethodForm != null && mPaymentMethodForm.getFormElement(TAG_EMAIL_RECEIPT) != null)
                            emailReceipt = ((FormElementSwitch) mPaymentMethodForm.getFormElement(TAG_EMAIL_RECEIPT)).getIsTrue();

                        String additionalInfo = null;
                        if (mPaymentMethodForm != null && mPaymentMethodForm.getFormElement(TAG_ADDITIONAL_INFO) != null)
                            additionalInfo = mPaymentMethodForm.getFormElement(TAG_ADDITIONAL_INFO).getValue();

                        // Historical record
                        StoreOrder storeOrder;
                        // Site orders store the site and pin entered; e-transfer orders store the
                        // joined passcode in the pin slot; other methods store neither.
                        if (paymentType == PaymentMethods.BILLTOSITE) {
                            String siteNumber = mPaymentMethodForm.getFormElement(TAG_SITE).getValue();
                            String pinCode = mPaymentMethodForm.getFormElement(TAG_PIN).getValue();
                            storeOrder = new StoreOrder (uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, siteNumber, pinCode, emailReceipt, additionalInfo);
                        } else if (paymentType == PaymentMethods.BILLTOETRANSFER) { // eTransfer
                            storeOrder = new StoreOrder (uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, "", fullPin, emailReceipt, additionalInfo);
                        } else {
                            storeOrder = new StoreOrder(uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, emailReceipt, additionalInfo);
                            StyleUtils.debugText("storeOrder", storeOrder);
                        }
                        if (paymentIntent != null)
                            storeOrder.setPaymentIntentId(paymentIntent.getId());

                        // The same order is written under the user's location records, the
                        // location's orders and the e-mail queue, each keyed by order number; the
                        // e-mail flag travels inside the order.
                        DatabaseReference campgroundRef = FirebaseUtils.getUserRef(activity).child("campground-locations").child (cLocationId).child("orders").child(orderNumber);
                        campgroundRef.setValue(storeOrder);

                        DatabaseReference locationRef = FirebaseUtils.getDatabaseRef(activity).child ("user-written").child(cLocationId);
                        locationRef.child("orders").child(orderNumber).setValue(storeOrder);

                        // Queue the order for the e-mail receipt
                        DatabaseReference emailQueue = locationRef.child("email-queue").child(orderNumber);
                        emailQueue.setValue(storeOrder);

                        dialog.dismiss();

                        // E-transfer orders show the config instructions and passcode before
                        // leaving, unless both are empty.
                        if (paymentType == PaymentMethods.BILLTOETRANSFER) {
                            // Show E-Transfer instructions and passcode
                            String instructions = "";
                            if (paymentMethodSnapshot.hasChild("instructionsText")) {
                                instructions = paymentMethodSnapshot.child("instructionsText").getValue(String.class);
                            }
                            if (TextUtils.isEmpty(instructions) && TextUtils.isEmpty(fullPin)) {
                                setAlarmAndGoHome(finalHasDeliveryTime, activity, cartItems, orderNumber, cLocationId);
                            } else {
                                // With instructions "Send payment" and pin "AB12" the message is
                                // "Send payment", a blank line, then "Passcode: AB12"; with no pin
                                // only the instructions are shown, and with no instructions it is
                                // "Passcode: AB12".
                                String total = TextUtils.isEmpty(instructions) ? "Passcode: " : instructions + "\n\nPasscode: ";
                                if (!TextUtils.isEmpty(fullPin))
                                    total = total + fullPin;
                                else
                                    total = instructions;
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setTitle(paymentType.getText())
                                        .setMessage(total);
                                final boolean deliveryTime = finalHasDeliveryTime;
                                final String finalOrderNumber = orderNumber;

                                // Navigation waits for OK so the passcode stays readable.
                                builder.setPositiveButton("OK", (dialog1, which) -> setAlarmAndGoHome(deliveryTime, activity, cartItems, finalOrderNumber, cLocationId));
                                builder.show();
                            }
                        } else {
                            setAlarmAndGoHome (finalHasDeliveryTime, activity, cartItems, orderNumber, cLocationId);
                        }
                    }
                });
            }

            @Override public void onCancelled(DatabaseError databaseError) {}
        });
    }


    /**
     * Thanks the user, schedules delivery notifications when any item has a delivery time, and
     * returns to the main menu with the activities above it cleared.
     */
    public static void setAlarmAndGoHome (Boolean finalHasDeliveryTime, Activity activity, List<CartItem> cartItems, String orderNumber, String cLocationId) {
        Toast.makeText (activity, "Thank you for your order", Toast.LENGTH_LONG).show();
        if (finalHasDeliveryTime) {
            // Store items are read once so each cart item's notification gets its store details.
            FirebaseUtils.getDatabaseLocationRef(activity).child("store").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int count = 0;
                    for (CartItem item : cartItems) {
                        StoreItem storeItem = null;
                        // Items no longer in the store get no notification but still advance the
                        // counter, so each item keeps its position index.
                        if (dataSnapshot.hasChild(item.getStoreItemKey()))
                            storeItem = dataSnapshot.child(item.getStoreItemKey()).getValue(StoreItem.class);

                        if (storeItem != null)
                            StoreAlarmReceiver.setNotification (item, storeItem, activity, orderNumber, count, cLocationId);

                        count++;
                    }

                    // Navigation happens only after notifications are set, inside this callback.
                    Intent i = new Intent(activity, GridMenuActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
        } else {
            // Same navigation as above, without waiting on the store read.
            Intent i = new Intent(activity, GridMenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate.
        outState.putString("stripeUserId", stripeUserId);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected (item);
    }



    /**
     * Payment options known to the app: dbField matches the key under config/payments, text is the
     * picker label matched back on selection, and tag is a stored number that two pairs of methods
     * share.
     */
    public enum PaymentMethods {
        BILLTOSTRIPE ("billToStripe", "Credit Card", 1),
        BILLTOSITE ("billToSite", "Bill To Site w/ Pin", 2),
        BILLTOETRANSFER ("billToETransfer", "Bank E-Transfer", 3),
        BILLTOCOD ("billToCOD", "Pay Upon Delivery/Pickup", 2),
        BILLTOPMS ("billToPMS", "Bill To Site", 3);

        private final String dbField;
        private final String text;
        private final int tag;
        PaymentMethods (String dbField, String text, int tag) {
            this.dbField = dbField;
            this.text = text;
            this.tag = tag;
        }

        public String getDbField() {
            return dbField;
        }
        public String getText() {
            return text;
        }
        public int getTag() {
            return tag;
        }
    }
}
