/*
 * Collects a recipient's name, e-mail and an amount in a FormMaster form and writes one transfer
 * record to the database. onCreate sets the layout and the login requirement, styles the toolbar,
 * reads the item key, picks the title and calls buildForm. buildForm wires the form's submit
 * button to submitForm. submitForm checks the form, the user and the amount, then builds the
 * record, pushes it, shows a toast and closes the screen.
 */
package com.galrodor.resortnavigator.forms;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.DollarsCartItem;
import com.galrodor.resortnavigator.model.DollarsConfig;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormSubmitListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementSubmit;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

/**
 * Sends resort dollars to someone else, for the "dollars_transfer" and "participant" actions
 * ("itemKey", "actionParams"). The signed-in user names a recipient and an amount; the request
 * is stored like a dollars purchase, as a DollarsCartItem (the user as buyer, the recipient as its
 * one assignee), pushed to "user-written/system-data/dollars-transfer/<itemKey>/<uid>" for the
 * server to carry out. The action's "title" parameter, else the dollars title, names the screen.
 */
public class DollarsTransferActivity extends LoginRequiredActivity {

    /**
     * These tags let submitForm read each field back with getFormElement, so each tag must be
     * different from the others.
     */
    private static final int TAG_NAME = 103;
    private static final int TAG_EMAIL = 104;
    private static final int TAG_AMOUNT = 105;
    private static final int TAG_SUBMIT = 100;

    /**
     * Created in buildForm, before any submit callback can fire, so submitForm always finds it
     * set.
     */
    private FormBuilder mFormBuilder;
    /**
     * May be null or empty, in which case submitForm stores the transfer without this key level.
     */
    private String mItemKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the toolbar; requiresLogin makes
        // it open the login screen for a guest.
        setContentView(R.layout.form);
        requiresLogin = true;
        super.onCreate(savedInstanceState);
        setupMenuItem();
        new StyleUtils(this).setToolbarAndBackground((Toolbar) findViewById(R.id.toolbar));

        mItemKey = getIntent().getStringExtra("itemKey");

        // The title is chosen in order: an action "title" parameter, then the dollars config
        // title, then the default string. For example, config "Resort Bucks" with parameter "Gift
        // dollars" gives "Gift dollars".
        String title = getString(R.string.dollars_transfer_title);
        DollarsConfig dollarsConfig = DollarsConfig.getDollarsConfig(this);
        if (dollarsConfig != null && !TextUtils.isEmpty(dollarsConfig.getDollarsTitle())) {
            title = dollarsConfig.getDollarsTitle();
        }
        ArrayList<DetailButton.DetailActionParams> actionParams = getIntent().getParcelableArrayListExtra(StringConstants.ACTION_PARAMS);
        if (actionParams != null) {
            for (DetailButton.DetailActionParams param : actionParams) {
                // The loop does not break, so when there are several non-empty "title" parameters,
                // the last one wins.
                if ("title".equals(param.getText()) && !TextUtils.isEmpty(param.getValue())) {
                    title = param.getValue();
                }
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        buildForm();
    }

    private void buildForm() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The lambda ignores its argument; submitForm reads every value through the tags instead.
        mFormBuilder = new FormBuilder(this, recyclerView, (OnFormSubmitListener) formSubmit -> submitForm());

        List<BaseFormElement> formItems = new ArrayList<>();
        // All three text fields are required, so the form's validation refuses a submit until each
        // one has a value.
        formItems.add(FormElementTextSingleLine.createInstance().setTag(TAG_NAME).setRequired(true)
                .setTitle(getString(R.string.dollars_transfer_recipient_name))
                .setHint(getString(R.string.dollars_transfer_recipient_name_hint)));
        formItems.add(FormElementTextEmail.createInstance().setTag(TAG_EMAIL).setRequired(true)
                .setTitle(getString(R.string.dollars_transfer_recipient_email))
                .setHint(getString(R.string.dollars_transfer_recipient_email_hint)));
        // Being filled in does not make this value a positive number, so submitForm still parses
        // it and checks it.
        formItems.add(FormElementTextNumber.createInstance().setTag(TAG_AMOUNT).setRequired(true)
                .setTitle(getString(R.string.dollars_transfer_amount))
                .setHint(getString(R.string.dollars_transfer_amount_hint)));
        formItems.add(FormElementSubmit.createInstance().setTag(TAG_SUBMIT).setTitle(getString(R.string.dollars_transfer_submit)));
        mFormBuilder.addFormElements(formItems);
    }

    /**
     * Stores the transfer request and closes the screen. The amount must be a number above zero.
     */
    private void submitForm() {
        if (!mFormBuilder.isValidForm()) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An anonymous account counts as not signed in; it goes through checkForLogin and nothing
        // is written.
        if (user == null || user.isAnonymous()) {
            checkForLogin();
            return;
        }
        double amount = 0;
        try {
            // For example, "25.5" gives 25.5, while "abc" throws and leaves the amount at 0.
            amount = Double.parseDouble(mFormBuilder.getFormElement(TAG_AMOUNT).getValue());
        } catch (NumberFormatException e) {
            // left at 0, refused below
        }
        // Written as !(amount > 0) so that NaN, which parseDouble returns for "NaN", is refused
        // along with 0 and negative amounts, because every comparison with NaN is false.
        if (!(amount > 0)) {
            Toast.makeText(this, R.string.dollars_transfer_amount_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        ResortNavigatorUtils.closeKeyboard(this);

        DollarsCartItem.DollarsAssignees recipient = new DollarsCartItem.DollarsAssignees();
        recipient.setName(mFormBuilder.getFormElement(TAG_NAME).getValue());
        recipient.setEmail(mFormBuilder.getFormElement(TAG_EMAIL).getValue());
        // The only assignee gets the whole sum, so the recipient's amount equals the total.
        recipient.setAmount(amount);

        DollarsCartItem transfer = new DollarsCartItem();
        // The sender's display name and e-mail are stored as the account gives them and may be
        // null.
        transfer.setName(user.getDisplayName());
        transfer.setEmail(user.getEmail());
        transfer.setTotal(amount);
        transfer.setCreateTime(System.currentTimeMillis());
        // Collections.singletonList is fixed-size, so the single recipient is copied into an
        // ArrayList.
        transfer.setAssignees(new ArrayList<>(Collections.singletonList(recipient)));

        // Without an item key the transfer is filed under the user alone.
        DatabaseReference transferRef = FirebaseUtils.getDatabaseRef(this).child("user-written/system-data/dollars-transfer");
        if (!TextUtils.isEmpty(mItemKey)) {
            transferRef = transferRef.child(mItemKey);
        }
        // push() adds a new unique key, so repeated transfers by the same user sit side by side
        // instead of overwriting each other. For example, item "abc" and uid "u1" give
        // .../dollars-transfer/abc/u1/<pushId>. The toast and finish below run without waiting for
        // this write.
        transferRef.child(user.getUid()).push().setValue(transfer);

        Toast.makeText(this, R.string.dollars_transfer_sent, Toast.LENGTH_LONG).show();
        finish();
    }
}
