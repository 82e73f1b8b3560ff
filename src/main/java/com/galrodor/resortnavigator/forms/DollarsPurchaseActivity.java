/*
 * Builds a purchase form for resort dollars, stores the filled cart under the signed-in user and
 * opens checkout. onCreate fills a single cart item with the user as buyer and sole assignee. It
 * then loads the dollars config from a saved copy or from the database before building the form.
 * The form is rebuilt from the cart item whenever the buyer switch flips, and a value-changed
 * listener copies each field back into the cart by tag. submitForm writes the cart and passes its
 * total to CheckoutActivity.
 */
package com.galrodor.resortnavigator.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.DollarsCartItem;
import com.galrodor.resortnavigator.model.DollarsConfig;
import com.galrodor.resortnavigator.store.CheckoutActivity;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementSwitch;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

public class DollarsPurchaseActivity extends LoginRequiredActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and mContext are set before super.onCreate, so they are already in place when
        // the base class's onCreate runs.
        setContentView(R.layout.form);
        mContext = this;
        super.onCreate(savedInstanceState);
        checkForLogin();
        setupMenuItem();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no user the screen waits for the login, which starts it again.
        if (firebaseUser == null)
            return;
        // A config saved on an earlier visit skips the database read.
        mDollarsConfig = DollarsConfig.getDollarsConfig(mContext);

        dollarsCartItem.setName(firebaseUser.getDisplayName());
        dollarsCartItem.setEmail(firebaseUser.getEmail());

        DollarsCartItem.DollarsAssignees dollarsAssignees = new DollarsCartItem.DollarsAssignees();
        dollarsAssignees.setName(firebaseUser.getDisplayName());
        dollarsAssignees.setEmail(firebaseUser.getEmail());
        // The form code below reads and writes only index 0 of this one-entry list, so the list
        // must keep this single assignee.
        dollarsCartItem.setAssignees(new ArrayList<>(Collections.singletonList(dollarsAssignees)));

        if (mDollarsConfig != null) {
            postGetConfig();
        } else {
            DatabaseReference ref = FirebaseUtils.getDatabaseRef(this)
                    .child("amc-dollars").child("config");
            // A persistent listener: each change to the config node saves it again and rebuilds
            // the form with the new titles and texts.
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mDollarsConfig = dataSnapshot.getValue(DollarsConfig.class);
                    DollarsConfig.saveDollarsConfig(mContext, mDollarsConfig);

                    postGetConfig();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // no-op
                }
            });
        }
    }

    private void postGetConfig() {
        getSupportActionBar().setTitle(mDollarsConfig.getDollarsTitle());
        buildForm();
    }

    /**
     * Called again on every buyer switch, so each field takes its value from dollarsCartItem
     * rather than from the old form. A fresh FormBuilder replaces the previous one on the same
     * RecyclerView.
     */
    private void buildForm() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        mFormBuilder = new FormBuilder(this, recyclerView, (OnFormSubmitListener) formSubmit -> submitForm());

        List<BaseFormElement> formItems = new ArrayList<>();

        // Tags link form elements to the cases in the value-changed listener: 101 buyer switch,
        // 103 recipient name, 104 recipient email, 105 amount, 100 submit.
        FormElementSwitch switchForOthers = FormElementSwitch.createInstance()
                .setTag(101)
                .setTitle("Purchase for")
                .setSwitchTexts("Someone Else", "Myself")
                .setIsTrue(forOthers);

        formItems.add(switchForOthers);

        // Recipient fields appear only when buying for someone else. Buying for oneself keeps the
        // user's own name and email already in the assignee.
        if (forOthers) {
            FormElementTextSingleLine formElementSingleLine = FormElementTextSingleLine.createInstance().setTag(103).setRequired(true);
            formElementSingleLine.setTitle("Recipient Name").setHint("Enter Name")
                    .setValue(dollarsCartItem.getAssignees().get(0).getName());
            formItems.add(formElementSingleLine);

            FormElementTextEmail formElementEmail = FormElementTextEmail.createInstance().setTag(104).setRequired(true);
            formElementEmail.setTitle("Recipient Email").setHint("Enter Email")
                    .setValue(dollarsCartItem.getAssignees().get(0).getEmail());
            formItems.add(formElementEmail);
        }

        // A zero total shows an empty field with its hint instead of 0; a total of 25.0 shows as
        // 25.0.
        FormElementTextNumber formElementAmount = FormElementTextNumber.createInstance().setTag(105).setRequired(true)
                .setValue(dollarsCartItem.getTotal() > 0 ? String.valueOf(dollarsCartItem.getTotal()) : null);
        // The amount's title and hint come from the config's form map under purchaseText and
        // purchaseHint.
        formElementAmount.setTitle((String) mDollarsConfig.getDollarsForm().get("purchaseText"))
                .setHint((String) mDollarsConfig.getDollarsForm().get("purchaseHint"));
        formItems.add(formElementAmount);

        formItems.add(FormElementSubmit.createInstance().setTag(100).setTitle("Complete Purchase"));

        mFormBuilder.addFormElements(formItems);

        mFormBuilder.setOnFormElementValueChangedListener(formItem -> {
            switch (formItem.getTag()) {
                case 101:
                    // The flag is flipped on each switch event rather than read from the element's
                    // value.
                    forOthers = !forOthers;

                    // purchasing for someone else starts with an empty recipient
                    if (forOthers) {
                        dollarsCartItem.getAssignees().get(0).setName("");
                        dollarsCartItem.getAssignees().get(0).setEmail("");
                    } else {
                        dollarsCartItem.getAssignees().get(0).setName(firebaseUser.getDisplayName());
                        dollarsCartItem.getAssignees().get(0).setEmail(firebaseUser.getEmail());
                    }

                    // Rebuilds the form to add or drop the recipient fields.
                    buildForm();
                    break;
                case 103:
                    dollarsCartItem.getAssignees().get(0).setName(formItem.getValue());
                    break;
                case 104:
                    dollarsCartItem.getAssignees().get(0).setEmail(formItem.getValue());
                    break;
                case 105:
                    // An empty field leaves valueFloat null, so the amount and the total both
                    // reset to 0; a parsed NaN resets them the same way. Typing 12.5 sets both the
                    // assignee amount and the cart total to 12.5.
                    Float valueFloat = null;
                    if (!TextUtils.isEmpty(formItem.getValue())) {
                        valueFloat = Float.parseFloat(formItem.getValue());
                    }

                    if (valueFloat == null || Float.isNaN(valueFloat)) {
                        dollarsCartItem.getAssignees().get(0).setAmount(0);
                        dollarsCartItem.setTotal(0);
                    } else {
                        dollarsCartItem.getAssignees().get(0).setAmount(valueFloat);
                        dollarsCartItem.setTotal(valueFloat);
                    }
                    break;
            }
        });
    }

    /**
     * Back from the login screen, the screen starts again for the user who signed in, as the cart
     * is kept under that user and names them as the buyer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StringConstants.RC_LOGIN && !isFinishing())
            recreate();
    }

    public void submitForm() {
        // Nothing happens until every required field passes the form's validation.
        if (mFormBuilder.isValidForm()) {
            ResortNavigatorUtils.closeKeyboard(mContext);
            dollarsCartItem.setCreateTime(System.currentTimeMillis());

            // setValue on this per-user node replaces everything under it, so only the newest cart
            // stays there, keyed by a fresh push() key.
            DatabaseReference mDollarsCartRef = FirebaseUtils.getDatabaseRef(this).child("user-written/system-data/dollars-cart").child(firebaseUser.getUid());
            Map<String, DollarsCartItem> map = new HashMap<>();
            String userId = mDollarsCartRef.push().getKey();
            map.put(userId, dollarsCartItem);
            mDollarsCartRef.setValue(map);

            // Checkout starts right after setValue is issued, without waiting for the write to
            // finish. It receives the total and a flag marking a dollars purchase.
            Intent intent = new Intent(mContext, CheckoutActivity.class);
            intent.putExtra("cartTotal", dollarsCartItem.getTotal());
            intent.putExtra("isDollars", true);
            mContext.startActivity(intent);
        }
    }

    /**
     * Set in onCreate before super.onCreate; used as the Activity for config storage, closing the
     * keyboard and starting checkout.
     */
    private Activity mContext;

    /**
     * Null until the form is first built; submitForm validates through the latest builder.
     */
    private FormBuilder mFormBuilder = null;
    private DollarsConfig mDollarsConfig;

    private FirebaseUser firebaseUser;

    /**
     * One cart per screen instance: the form reads from it on every rebuild, and the listener
     * writes into it.
     */
    private final DollarsCartItem dollarsCartItem = new DollarsCartItem();
    /**
     * False means buying for oneself. The value survives form rebuilds because only the switch
     * case of the listener changes it.
     */
    private boolean forOthers = false;
}
