package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's cart for the current resort ("user-written/<cLocationId>/cart/<uid>", filled by
 * StoreDetailActivity): lists the items, lets the user remove one, shows the total and leads to
 * CheckoutActivity. An item whose store item asks for a form must have it filled in first.
 */
public class CartListingActivity extends BaseAppCompatActivity {

    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    /**
     * The cart entries' database keys and items, in the same order as the rows.
     */
    private final List<String> mKeys = new ArrayList<>();
    private final List<CartItem> mItems = new ArrayList<>();

    private DatabaseReference mCartRef;
    private ValueEventListener mCartListener;
    private CartAdapter mAdapter;
    private SharedPreferences mSharedPreferences;
    private DateTimeFormatter mDeliveryFormatter;

    private double mCartTotal = 0;
    private double mDeliveryFee = 0;

    @Override
    protected String getDbContext() {
        // The cart is no database context of its own, so the stored search path stays as it is.
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.cart);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the toolbar.
        setContentView(R.layout.activity_cart_listing);
        super.onCreate(savedInstanceState);

        // A grid menu entry names the screen itself through "menuName".
        if (getSupportActionBar() != null && !getIntent().hasExtra("menuName")) {
            getSupportActionBar().setTitle(R.string.cart);
        }
        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground((Toolbar) findViewById(R.id.toolbar));

        mSharedPreferences = getSharedPreferences(StringConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Delivery times are shown in the resort's time zone, as they were entered.
        mDeliveryFormatter = DateTimeFormat.forPattern(getString(R.string.form_date_format) + " " + getString(R.string.default_time_format));
        String timeZone = mSharedPreferences.getString(StringConstants.CAMPGROUND_TIME_ZONE, "");
        if (!TextUtils.isEmpty(timeZone)) {
            mDeliveryFormatter = mDeliveryFormatter.withZone(DateTimeZone.forID(timeZone));
        }

        Button checkoutButton = findViewById(R.id.checkout_button);
        ViewCompat.setBackgroundTintList(checkoutButton, ColorStateList.valueOf(su.getColorAccent()));
        checkoutButton.setOnClickListener(view -> checkout());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CartAdapter();
        recyclerView.setAdapter(mAdapter);

        // The cart is kept per resort and per user, where StoreDetailActivity writes it and
        // CheckoutActivity reads it. Without either there is no cart to show.
        String cLocationId = FirebaseUtils.getCampgroundLocationId(this);
        String uid = FirebaseAuth.getInstance().getUid();
        if (cLocationId == null || uid == null) {
            showCart();
            return;
        }
        mCartRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(cLocationId).child("cart").child(uid);
        mCartListener = mCartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mKeys.clear();
                mItems.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    CartItem item = child.getValue(CartItem.class);
                    if (item != null) {
                        mKeys.add(child.getKey());
                        mItems.add(item);
                    }
                }
                showCart();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Totals the items, shows the rows and keeps the badge count in preferences in step with the
     * cart. The delivery fee is charged once per store item, however many lines of it the cart
     * holds.
     */
    private void showCart() {
        mCartTotal = 0;
        Map<String, Double> fees = new HashMap<>();
        for (CartItem item : mItems) {
            mCartTotal += item.getTotal();
            fees.put(item.getStoreItemKey(), item.getDeliveryFee());
        }
        mDeliveryFee = 0;
        for (double fee : fees.values()) {
            mDeliveryFee += fee;
        }

        ((TextView) findViewById(R.id.cart_total)).setText(getString(R.string.cart_total, decFormatter.format(mCartTotal)));
        TextView deliveryFeeView = findViewById(R.id.cart_delivery_fee);
        if (mDeliveryFee > 0) {
            deliveryFeeView.setText(getString(R.string.cart_delivery_fee, decFormatter.format(mDeliveryFee)));
            deliveryFeeView.setVisibility(View.VISIBLE);
        } else {
            deliveryFeeView.setVisibility(View.GONE);
        }
        findViewById(R.id.empty_view).setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.checkout_button).setEnabled(!mItems.isEmpty());
        mAdapter.notifyDataSetChanged();

        mSharedPreferences.edit().putInt(StringConstants.NUMBER_CART_ITEMS, mItems.size()).apply();
        updateCartBadge(mItems.size());
    }

    /**
     * Opens checkout with the cart and delivery totals, unless an item still waits for its form:
     * then that form is opened instead.
     */
    private void checkout() {
        if (mItems.isEmpty()) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            if (needsForm(mItems.get(i))) {
                Toast.makeText(this, getString(R.string.cart_form_required, mItems.get(i).getStoreItemTitle()), Toast.LENGTH_LONG).show();
                openForm(mKeys.get(i), mItems.get(i));
                return;
            }
        }
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra(StringConstants.CART_TOTAL, mCartTotal);
        intent.putExtra(StringConstants.CART_DELIVERY_FEE, mDeliveryFee);
        intent.putExtra(StringConstants.IS_DOLLARS, false);
        startActivity(intent);
    }

    /**
     * True when the store item asks for a form and no filled-in entry is attached yet.
     */
    private static boolean needsForm(CartItem item) {
        return !TextUtils.isEmpty(item.getFormKey()) && TextUtils.isEmpty(item.getFormEntryKey());
    }

    /**
     * CustomFormActivity hands the cart key back with the entry key, so the result can be
     * attached to the right cart item.
     */
    private void openForm(String cartItemKey, CartItem item) {
        Intent intent = new Intent(this, CustomFormActivity.class);
        intent.putExtra("formId", item.getFormKey());
        intent.putExtra("cartItemKey", cartItemKey);
        startActivityForResult(intent, StringConstants.RC_RETURN_FROM_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StringConstants.RC_RETURN_FROM_FORM && resultCode == Activity.RESULT_OK && data != null && mCartRef != null) {
            String formEntryKey = data.getStringExtra("formEntryKey");
            String cartItemKey = data.getStringExtra("cartItemKey");
            if (!TextUtils.isEmpty(formEntryKey) && !TextUtils.isEmpty(cartItemKey)) {
                mCartRef.child(cartItemKey).child("formEntryKey").setValue(formEntryKey);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mCartRef != null && mCartListener != null) {
            mCartRef.removeEventListener(mCartListener);
        }
        super.onDestroy();
    }

    /**
     * One row per cart item; the row's remove button deletes the item from the cart, and a tap on
     * an item that waits for its form opens the form.
     */
    private class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartHolder> {

        @NonNull
        @Override
        public CartHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cart, parent, false);
            return new CartHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CartHolder holder, int position) {
            final CartItem item = mItems.get(position);
            final String key = mKeys.get(position);
            holder.title.setText(item.getStoreItemTitle());
            holder.price.setText(decFormatter.format(item.getTotal()));

            // e.g. "2 × Large - $12.50/day", then the secondary choice and the delivery time
            List<String> details = new ArrayList<>();
            details.add(getString(R.string.cart_item_quantity, item.getQuantity(), item.getPrimaryLabel() != null ? item.getPrimaryLabel() : ""));
            if (!TextUtils.isEmpty(item.getSecondaryLabel())) {
                details.add(item.getSecondaryLabel());
            }
            if (item.getDeliveryTime() > 0) {
                details.add(getString(R.string.cart_item_delivery, mDeliveryFormatter.print(item.getDeliveryTime())));
            }
            if (!TextUtils.isEmpty(item.getSite())) {
                details.add(item.getSite());
            }
            holder.details.setText(TextUtils.join("\n", details));

            if (needsForm(item)) {
                holder.form.setVisibility(View.VISIBLE);
                holder.row.setOnClickListener(view -> openForm(key, item));
            } else {
                holder.form.setVisibility(View.GONE);
                holder.row.setOnClickListener(null);
            }
            holder.remove.setOnClickListener(view -> mCartRef.child(key).removeValue());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class CartHolder extends RecyclerView.ViewHolder {
            final View row;
            final TextView title;
            final TextView details;
            final TextView price;
            final TextView form;
            final View remove;

            CartHolder(View view) {
                super(view);
                row = view.findViewById(R.id.cart_row);
                title = view.findViewById(R.id.cart_item_title);
                details = view.findViewById(R.id.cart_item_details);
                price = view.findViewById(R.id.cart_item_price);
                form = view.findViewById(R.id.cart_item_form);
                remove = view.findViewById(R.id.cart_remove);
            }
        }
    }
}
