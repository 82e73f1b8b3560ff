package com.galrodor.resortnavigator.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store orders of one resort, newest first: one row per order, followed by a row per cart item.
 * A guest sees their own orders ("users/<uid>/campground-locations/<cLocationId>/orders") with
 * each item's status. Staff (any of the user authorization flags) see the resort's open orders
 * ("user-written/<cLocationId>/orders") and close them with SwipeOrderHistoryController: right
 * completes, left cancels, a whole order or a single item.
 * <p>
 * Opened from the drawer's orders entry, and by StoreAlarmReceiver's "Order Not Verified"
 * notification with the order number, item title and index, confirmation phone and resort id:
 * the resort's orders are shown, the item is scrolled to and, while it is still unconfirmed, a
 * dialog offers to call the confirmation phone.
 */
public class OrderHistoryActivity extends BaseAppCompatActivity
        implements SwipeOrderHistoryController.SwipeOrderHistoryControllerListener {

    private static final int ROW_ORDER = 0;
    private static final int ROW_ITEM = 1;

    private final DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    /**
     * One entry per row: "orderKey" for an order, "orderKey|itemIndex|storeItemKey" for one of its
     * items, the form SwipeOrderHistoryController splits by adapter position. The controller keeps
     * both collections by reference, so they are refilled in place.
     */
    private final List<String> mRows = new ArrayList<>();
    private final Map<String, StoreOrder> mOrders = new HashMap<>();

    private boolean mIsStaff;
    private DatabaseReference mOrdersRef;
    private ValueEventListener mOrdersListener;
    private OrderAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private DateTimeFormatter mTimeFormatter;

    /**
     * The unconfirmed item named by the reminder notification; cleared once handled.
     */
    private String mReminderOrderNumber;
    private int mReminderItemIndex;
    private String mReminderTitle;
    private String mReminderPhone;

    @Override
    protected String getDbContext() {
        // Orders are no database context of their own, so the stored search path stays as it is.
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.orders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the toolbar.
        setContentView(R.layout.activity_order_history);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null && !getIntent().hasExtra("menuName")) {
            getSupportActionBar().setTitle(R.string.orders);
        }
        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground((Toolbar) findViewById(R.id.toolbar));

        SharedPreferences prefs = getSharedPreferences(StringConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        mTimeFormatter = DateTimeFormat.forPattern(getString(R.string.form_date_format) + " " + getString(R.string.default_time_format));
        String timeZone = prefs.getString(StringConstants.CAMPGROUND_TIME_ZONE, "");
        if (!TextUtils.isEmpty(timeZone)) {
            mTimeFormatter = mTimeFormatter.withZone(DateTimeZone.forID(timeZone));
        }

        // The reminder names the resort the order was placed at, which need not be the current
        // one.
        String cLocationId = FirebaseUtils.getCampgroundLocationId(this);
        if (getIntent().hasExtra("ORDER_NUMBER")) {
            mReminderOrderNumber = getIntent().getStringExtra("ORDER_NUMBER");
            mReminderTitle = getIntent().getStringExtra("STORE_ITEM_TITLE");
            mReminderPhone = getIntent().getStringExtra("STORE_ITEM_CONFIRMATION_PHONE");
            mReminderItemIndex = getIntent().getIntExtra("CART_ITEM_INDEX", 0);
            if (getIntent().hasExtra("COMMUNITY_LOCATION")) {
                cLocationId = getIntent().getStringExtra("COMMUNITY_LOCATION");
            }
        }

        mIsStaff = ResortNavigatorUtils.isAuthorized(Arrays.asList(StringConstants.USER_AUTHORIZATION_ITEMS), this);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new OrderAdapter();
        mRecyclerView.setAdapter(mAdapter);

        String uid = FirebaseAuth.getInstance().getUid();
        if (cLocationId == null || uid == null) {
            showOrders();
            return;
        }
        if (mIsStaff) {
            // CheckoutActivity writes every order to both places; staff work on the resort's copy.
            mOrdersRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(cLocationId).child("orders");
            SwipeOrderHistoryController swipeController = new SwipeOrderHistoryController(this, mOrdersRef, this, su);
            swipeController.updateCartData(mRows, mOrders);
            new ItemTouchHelper(swipeController).attachToRecyclerView(mRecyclerView);
        } else {
            mOrdersRef = FirebaseUtils.getUserRef(this).child("campground-locations").child(cLocationId).child("orders");
        }

        mOrdersListener = mOrdersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mRows.clear();
                mOrders.clear();
                List<StoreOrder> orders = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    StoreOrder order = child.getValue(StoreOrder.class);
                    if (order == null || order.getCartItems() == null) {
                        continue;
                    }
                    // The order number is the order's key; it is not stored in the order.
                    order.setOrderNumber(child.getKey());
                    // Staff see only what is still to be done; a swiped order leaves the list,
                    // and comes back when the snackbar's undo clears its status.
                    if (mIsStaff && order.getCompleted() > 0) {
                        continue;
                    }
                    orders.add(order);
                }
                Collections.sort(orders, (o1, o2) -> Long.compare(o2.getCreateTime(), o1.getCreateTime()));
                for (StoreOrder order : orders) {
                    String key = order.getOrderNumber();
                    mOrders.put(key, order);
                    mRows.add(key);
                    for (int i = 0; i < order.getCartItems().size(); i++) {
                        CartItem item = order.getCartItems().get(i);
                        if (item == null || (mIsStaff && item.getCompleted() > 0)) {
                            continue;
                        }
                        mRows.add(key + "|" + i + "|" + item.getStoreItemKey());
                    }
                }
                showOrders();
                showReminder();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    private void showOrders() {
        findViewById(R.id.empty_view).setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Once the orders are in, scrolls to the item the reminder is about and, if it is still not
     * confirmed, says so and offers to call the confirmation phone. Runs once per reminder.
     */
    private void showReminder() {
        if (mReminderOrderNumber == null) {
            return;
        }
        String orderNumber = mReminderOrderNumber;
        mReminderOrderNumber = null;

        String rowPrefix = orderNumber + "|" + mReminderItemIndex + "|";
        for (int position = 0; position < mRows.size(); position++) {
            if (mRows.get(position).startsWith(rowPrefix)) {
                mRecyclerView.scrollToPosition(position);
                break;
            }
        }

        StoreOrder order = mOrders.get(orderNumber);
        if (order == null || mReminderItemIndex >= order.getCartItems().size()) {
            return;
        }
        CartItem item = order.getCartItems().get(mReminderItemIndex);
        if (item == null || item.isConfirmed()) {
            return;
        }
        String title = mReminderTitle != null ? mReminderTitle : item.getStoreItemTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.order_not_verified)
                .setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());
        if (!TextUtils.isEmpty(mReminderPhone)) {
            final String phone = mReminderPhone;
            builder.setMessage(getString(R.string.order_not_verified_call, title, orderNumber, phone))
                    .setPositiveButton(R.string.call, (dialog, which) ->
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        } else {
            builder.setMessage(getString(R.string.order_not_verified_message, title, orderNumber));
        }
        builder.show();
    }

    /**
     * Called when the "Complete/Cancel All" question is dismissed: the swiped row is drawn again in
     * its place.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (position != RecyclerView.NO_POSITION) {
            mAdapter.notifyItemChanged(position);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        if (mOrdersRef != null && mOrdersListener != null) {
            mOrdersRef.removeEventListener(mOrdersListener);
        }
        super.onDestroy();
    }

    /**
     * The text of a status: 1 cancelled, 2 completed, otherwise open.
     */
    private String statusText(int completed) {
        if (completed == 2) {
            return getString(R.string.order_status_completed);
        } else if (completed == 1) {
            return getString(R.string.order_status_cancelled);
        }
        return getString(R.string.order_status_open);
    }

    /**
     * The payment method's display text for its database field, e.g. "Credit Card" for
     * "billToStripe".
     */
    private static String paymentText(String dbField) {
        for (CheckoutActivity.PaymentMethods method : CheckoutActivity.PaymentMethods.values()) {
            if (method.getDbField().equals(dbField)) {
                return method.getText();
            }
        }
        return dbField;
    }

    /**
     * Order rows show the number, time, total and payment; item rows, indented, show what was
     * ordered, when and for whom, and the item's status.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).contains("|") ? ROW_ITEM : ROW_ORDER;
        }

        @NonNull
        @Override
        public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false);
            if (viewType == ROW_ITEM) {
                View row = view.findViewById(R.id.order_row);
                int indent = (int) (32 * getResources().getDisplayMetrics().density);
                row.setPaddingRelative(indent, row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
            }
            return new OrderHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
            String[] parts = mRows.get(position).split("\\|");
            StoreOrder order = mOrders.get(parts[0]);
            if (order == null) {
                return;
            }
            List<String> details = new ArrayList<>();
            String status = null;
            if (parts.length == 1) {
                holder.title.setText(getString(R.string.order_number, order.getOrderNumber()));
                details.add(mTimeFormatter.print(order.getCreateTime()));
                details.add(getString(R.string.order_total, decFormatter.format(order.getTotal())));
                if (!TextUtils.isEmpty(order.getPaymentType())) {
                    details.add(paymentText(order.getPaymentType()));
                }
                if (!TextUtils.isEmpty(order.getSiteNumber())) {
                    details.add(order.getSiteNumber());
                }
                if (!TextUtils.isEmpty(order.getAdditionalInfo())) {
                    details.add(order.getAdditionalInfo());
                }
                if (order.getCompleted() > 0) {
                    status = statusText(order.getCompleted());
                }
            } else {
                CartItem item = order.getCartItems().get(Integer.parseInt(parts[1]));
                holder.title.setText(item.getStoreItemTitle());
                details.add(getString(R.string.cart_item_quantity, item.getQuantity(), item.getPrimaryLabel() != null ? item.getPrimaryLabel() : ""));
                if (!TextUtils.isEmpty(item.getSecondaryLabel())) {
                    details.add(item.getSecondaryLabel());
                }
                if (item.getDeliveryTime() > 0) {
                    details.add(getString(R.string.cart_item_delivery, mTimeFormatter.print(item.getDeliveryTime())));
                }
                // What staff need to deliver: who, where and how to reach them
                for (String value : new String[]{item.getName(), item.getSite(), item.getPhone(), item.getEmail(), item.getAdditionalInfo()}) {
                    if (!TextUtils.isEmpty(value)) {
                        details.add(value);
                    }
                }
                status = statusText(item.getCompleted());
                if (item.getCompleted() == 0 && item.isConfirmed()) {
                    status = getString(R.string.order_status_confirmed);
                }
            }
            holder.details.setText(TextUtils.join("\n", details));
            if (status != null) {
                holder.status.setText(status);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        class OrderHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView details;
            final TextView status;

            OrderHolder(View view) {
                super(view);
                title = view.findViewById(R.id.order_title);
                details = view.findViewById(R.id.order_details);
                status = view.findViewById(R.id.order_status);
            }
        }
    }
}
