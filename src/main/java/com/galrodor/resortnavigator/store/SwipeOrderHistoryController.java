/*
 * Handles left and right swipes on order-history rows. While a row moves it draws a green check or
 * red cancel backdrop, and when the swipe ends it writes a completion status to the orders
 * database. Each row is a string: the part before the first "|" is an order key into the map
 * passed to updateCartData, and when there are more than two parts, the second is a cart-item
 * index. A right swipe writes status 2 and a left swipe writes status 1. A whole-order row with
 * several items first asks for confirmation in a dialog, and each write is followed by a snackbar
 * whose undo removes the written completed values.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Attached to an ItemTouchHelper, it gets drawing callbacks while a row is swiped and onSwiped
 * once the swipe ends.
 */
public class SwipeOrderHistoryController extends ItemTouchHelper.Callback {

    private Activity mContext;
    private DatabaseReference dbRef;
    /**
     * When set, convertToAbsoluteDirection reports no direction once and then clears the flag, so
     * that gesture does not finish as a swipe.
     */
    private boolean swipeBack;
    private SwipeOrderHistoryControllerListener listener;
    /**
     * Row strings are looked up by adapter position in onSwiped, so their order must match the
     * adapter's rows.
     */
    private List<String> orderCartArray = new ArrayList<>();
    private Map<String, StoreOrder> storeOrderMap = new HashMap<>();
    private StyleUtils su;

    SwipeOrderHistoryController(Activity activity, DatabaseReference ordersRef,
                                SwipeOrderHistoryControllerListener swipeListener, StyleUtils styleUtils) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        StyleUtils.debugText("Cont orderCartArray", String.valueOf(orderCartArray.size()));
        listener = swipeListener;
        dbRef = ordersRef;
        mContext = activity;
        su = styleUtils;
        icon = ContextCompat.getDrawable(mContext, R.drawable.baseline_check_white_36);
    }

    /**
     * Field initializers run before the constructor body wherever they appear, so the icon set in
     * the constructor is kept. Both fields are replaced on every draw with a non-zero offset.
     */
    private ColorDrawable background = new ColorDrawable(Color.RED);
    private Drawable icon;

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder){
        // Drag flags are 0, so rows cannot be reordered and only horizontal swipes are reported.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning 0 tells the helper the swipe has no direction, so the row settles back instead
        // of being swiped away.
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
       return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20;

        // The icon is centred vertically and set in from the edge by the same margin. For example,
        // a 120 px row with a 96 px icon gives a margin of 12, placing the icon 12 px from the top
        // and from the leading edge.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            icon = ContextCompat.getDrawable(mContext, R.drawable.baseline_check_white_36);
            background = new ColorDrawable(Color.GREEN);
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The fill runs from the left edge to the swipe offset plus 20 px, so it also covers
            // the space under the card's rounded corner.
            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            icon = ContextCompat.getDrawable(mContext, R.drawable.baseline_cancel_white_36);
            background = new ColorDrawable(Color.RED);
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero-size bounds make the background draw nothing when the row is at rest.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(canvas);
        icon.draw(canvas);
    }

    /**
     * The references are kept as given. Call this whenever the adapter's rows change, or a swipe
     * may read the wrong order or an index out of range.
     */
    void updateCartData(List<String> rows, Map<String, StoreOrder> orders){
        orderCartArray = rows;
        storeOrderMap = orders;

    }

    private void createSnackbar(final DatabaseReference dbRef, final StoreOrder storeOrder, final String key, final int count) {
        String title = "Order";
        // A negative count marks an undo for the whole order, so the generic title "Order" is
        // kept.
        if (count >= 0) {
            title = (storeOrder.getCartItems().get(count)).getStoreItemTitle();
        }
        Snackbar snackbar = Snackbar
                .make(mContext.findViewById(R.id.coordinator_layout),
                        title + " removed from cart!", Snackbar.LENGTH_LONG);

        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (count >= 0) {
                    // Undo deletes only the completed values, either for the one swiped item or
                    // for every item of the order.
                    dbRef.child(key).child("cartItems").child(String.valueOf(count)).child("completed").removeValue();
                }
                else {
                    for (int i = 0; i < storeOrder.getCartItems().size(); i++) {
                        dbRef.child(key).child("cartItems").child(String.valueOf(i)).child("completed").removeValue();
                    }
                }
                dbRef.child(key).child("completed").removeValue();
            }
        });
        snackbar.setActionTextColor(su.getColorHighlightedText());
        snackbar.show();
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        int position = viewHolder.getAdapterPosition();
        // A right swipe means completed (2); any other direction means cancelled (1).
        final int status = (direction == ItemTouchHelper.RIGHT) ? 2 : 1;
        int count = 0;

        // For example, "k1|2|x" gives key k1 and item index 2. "k1|x" has two parts, so count
        // stays 0 and the row stands for the whole order.
        String[] parts = orderCartArray.get(position).split("\\|");
        if (parts.length > 2) {
            count = Integer.parseInt(parts[1]);
        }
        final StoreOrder storeOrder = storeOrderMap.get(parts[0]);
        final String key = parts[0];

        // A confirmation dialog appears only for a whole-order row whose order holds more than one
        // item. A single-item order falls to the branch below and writes item 0.
        if (storeOrder != null && parts.length <= 2 && storeOrder.getCartItems().size() > 1) {
            String affirmMode = "Complete";
            String affirmDone = "completed";
            if (status != 2) {
                affirmDone = "cancelled";
                affirmMode = "Cancel";
            }
            // Final copies let the anonymous dialog listeners use these values.
            final StoreOrder finalStoreOrder = storeOrder;
            final int finalStatus = status;
            final RecyclerView.ViewHolder finalViewHolder = viewHolder;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(storeOrder.getOrderNumber())
                    .setMessage("Do you want to mark all " + storeOrder.getCartItems().size() + " items as " + affirmDone + "?")
                    .setPositiveButton(affirmMode.concat(" All"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (int i = 0; i < finalStoreOrder.getCartItems().size(); i++) {
                                        dbRef.child(key).child("cartItems").child(String.valueOf(i)).child("completed").setValue(finalStatus);
                                        dbRef.child(key).child("cartItems").child(String.valueOf(i)).child("confirmed").setValue(true);
                                    }
                                    dbRef.child(key).child("completed").setValue(finalStatus);
                                    // a negative index lets undo revert every item of the order
                                    createSnackbar(dbRef, finalStoreOrder, key, -1);
                                    dialog.dismiss();
                                }})
                    .setNegativeButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    listener.onSwiped(finalViewHolder, direction, finalViewHolder.getAdapterPosition());
                                    dialog.dismiss();
                                }
                            })
                    // Closing the dialog by back or outside restores the row as Dismiss does.
                    .setOnCancelListener(dialog -> listener.onSwiped(finalViewHolder, direction, finalViewHolder.getAdapterPosition()));

            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (storeOrder != null) {

            // This counts items that will be done after the write. For example, with three items
            // where item 0 has completed 2, item 2 has 0, and item 1 is swiped, the count is 2, so
            // the order itself stays open. A cancelled item (1) also counts as done.
            int allDone = 0;
            for (int i = 0; i < storeOrder.getCartItems().size(); i++) {
                if ((storeOrder.getCartItems().get(i)).getCompleted() > 0 || count == i) {
                    allDone++;
                }
            }
            dbRef.child(key).child("cartItems").child(String.valueOf(count)).child("completed").setValue(status);
            dbRef.child(key).child("cartItems").child(String.valueOf(count)).child("confirmed").setValue(true);
            // The order-level completed value takes the status of the last swipe that finished it.
            if (allDone == storeOrder.getCartItems().size()) {
                dbRef.child(key).child("completed").setValue(status);
            }
            createSnackbar(dbRef, storeOrder, key, count);
        }

    }

    /**
     * Called with the holder, its direction and its current adapter position when the whole-order
     * dialog is dismissed or cancelled without writing.
     */
    public interface SwipeOrderHistoryControllerListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

}
