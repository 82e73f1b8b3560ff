/*
 * Gives typed access to the views of one reservation list row built from the
 * list_item_pms_reservations layout. The inflate methods build the view tree and pass it to bind.
 * bind looks up each child by ID and hands them to the private constructor, so bind is the only
 * way the fields get set. The root is a LinearLayout, and the other twenty fields are descendants
 * found by ID, among them a nested RecyclerView and a RelativeLayout.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrodor.resortnavigator.R;

/**
 * Callers reach each child view through its public final field instead of calling findViewById,
 * and getRoot returns the row's root LinearLayout.
 */
public final class ListItemPmsReservationsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, so the root can't be swapped after bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrival;

  @NonNull
  public final TextView arrivalLabel;

  @NonNull
  public final TextView bookingId;

  @NonNull
  public final TextView bookingIdDetail;

  @NonNull
  public final TextView bookingIdLabel;

  @NonNull
  public final TextView chargesLabel;

  /**
   * A list nested inside the row; like any RecyclerView, it shows nothing until the caller gives
   * it an adapter and a layout manager.
   */
  @NonNull
  public final RecyclerView chargesRecyclingView;

  @NonNull
  public final TextView checkedIn;

  @NonNull
  public final TextView checkedInLabel;

  @NonNull
  public final TextView checkedOut;

  @NonNull
  public final TextView checkedOutLabel;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final TextView departure;

  @NonNull
  public final TextView departureLabel;

  /**
   * Typed as a plain View, so only View methods are available on it.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView listAmount;

  @NonNull
  public final ImageView listExpandImage;

  @NonNull
  public final LinearLayout listHeader;

  @NonNull
  public final TextView listTitle;

  @NonNull
  public final TextView spacerText;

  /**
   * Private, so instances come only from bind; the argument order must match the single call in
   * bind exactly, since most parameters share the TextView type and a swap would still compile.
   */
  private ListItemPmsReservationsBinding(@NonNull LinearLayout rootView, @NonNull TextView arrival,
      @NonNull TextView arrivalLabel, @NonNull TextView bookingId,
      @NonNull TextView bookingIdDetail, @NonNull TextView bookingIdLabel,
      @NonNull TextView chargesLabel, @NonNull RecyclerView chargesRecyclingView,
      @NonNull TextView checkedIn, @NonNull TextView checkedInLabel, @NonNull TextView checkedOut,
      @NonNull TextView checkedOutLabel, @NonNull RelativeLayout content,
      @NonNull TextView departure, @NonNull TextView departureLabel, @NonNull View divider,
      @NonNull TextView listAmount, @NonNull ImageView listExpandImage,
      @NonNull LinearLayout listHeader, @NonNull TextView listTitle, @NonNull TextView spacerText) {
    this.rootView = rootView;
    this.arrival = arrival;
    this.arrivalLabel = arrivalLabel;
    this.bookingId = bookingId;
    this.bookingIdDetail = bookingIdDetail;
    this.bookingIdLabel = bookingIdLabel;
    this.chargesLabel = chargesLabel;
    this.chargesRecyclingView = chargesRecyclingView;
    this.checkedIn = checkedIn;
    this.checkedInLabel = checkedInLabel;
    this.checkedOut = checkedOut;
    this.checkedOutLabel = checkedOutLabel;
    this.content = content;
    this.departure = departure;
    this.departureLabel = departureLabel;
    this.divider = divider;
    this.listAmount = listAmount;
    this.listExpandImage = listExpandImage;
    this.listHeader = listHeader;
    this.listTitle = listTitle;
    this.spacerText = spacerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_ attributes on the root are not applied and the row is not
   * attached.
   */
  @NonNull
  public static ListItemPmsReservationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPmsReservationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that a non-null parent only supplies layout params;
    // attaching is then done explicitly with addView.
    View root = inflater.inflate(R.layout.list_item_pms_reservations, parent, false);
    // Passing attachToParent true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up all twenty child IDs in a fixed order, and the first one that is missing ends the
   * lookup and raises the error; none of the found views are kept in that case.
   */
  @NonNull
  public static ListItemPmsReservationsBinding bind(@NonNull View rootView) {
    // Declared outside the block so that, after a break, it still holds the ID of the lookup that
    // failed.
    int id;
    // A labeled block: each break jumps past the return to the error path below, which avoids a
    // nested if for each view.
    missingId: {
      id = R.id.arrival;
      // findChildViewById searches the descendants of rootView and yields null when no view has
      // the ID.
      TextView arrival = ViewBindings.findChildViewById(rootView, id);
      if (arrival == null) {
        break missingId;
      }

      id = R.id.arrival_label;
      TextView arrivalLabel = ViewBindings.findChildViewById(rootView, id);
      if (arrivalLabel == null) {
        break missingId;
      }

      id = R.id.booking_id;
      TextView bookingId = ViewBindings.findChildViewById(rootView, id);
      if (bookingId == null) {
        break missingId;
      }

      id = R.id.booking_id_detail;
      TextView bookingIdDetail = ViewBindings.findChildViewById(rootView, id);
      if (bookingIdDetail == null) {
        break missingId;
      }

      id = R.id.booking_id_label;
      TextView bookingIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (bookingIdLabel == null) {
        break missingId;
      }

      id = R.id.charges_label;
      TextView chargesLabel = ViewBindings.findChildViewById(rootView, id);
      if (chargesLabel == null) {
        break missingId;
      }

      id = R.id.charges_recycling_view;
      RecyclerView chargesRecyclingView = ViewBindings.findChildViewById(rootView, id);
      if (chargesRecyclingView == null) {
        break missingId;
      }

      id = R.id.checked_in;
      TextView checkedIn = ViewBindings.findChildViewById(rootView, id);
      if (checkedIn == null) {
        break missingId;
      }

      id = R.id.checked_in_label;
      TextView checkedInLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkedInLabel == null) {
        break missingId;
      }

      id = R.id.checked_out;
      TextView checkedOut = ViewBindings.findChildViewById(rootView, id);
      if (checkedOut == null) {
        break missingId;
      }

      id = R.id.checked_out_label;
      TextView checkedOutLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkedOutLabel == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.departure;
      TextView departure = ViewBindings.findChildViewById(rootView, id);
      if (departure == null) {
        break missingId;
      }

      id = R.id.departure_label;
      TextView departureLabel = ViewBindings.findChildViewById(rootView, id);
      if (departureLabel == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.list_amount;
      TextView listAmount = ViewBindings.findChildViewById(rootView, id);
      if (listAmount == null) {
        break missingId;
      }

      id = R.id.list_expand_image;
      ImageView listExpandImage = ViewBindings.findChildViewById(rootView, id);
      if (listExpandImage == null) {
        break missingId;
      }

      id = R.id.list_header;
      LinearLayout listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      id = R.id.list_title;
      TextView listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.spacer_text;
      TextView spacerText = ViewBindings.findChildViewById(rootView, id);
      if (spacerText == null) {
        break missingId;
      }

      // Casts rootView to LinearLayout, which throws a ClassCastException if the bound view has
      // another type.
      return new ListItemPmsReservationsBinding((LinearLayout) rootView, arrival, arrivalLabel,
          bookingId, bookingIdDetail, bookingIdLabel, chargesLabel, chargesRecyclingView, checkedIn,
          checkedInLabel, checkedOut, checkedOutLabel, content, departure, departureLabel, divider,
          listAmount, listExpandImage, listHeader, listTitle, spacerText);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so a missing
    // R.id.arrival is reported as com.galrodor.resortnavigator:id/arrival.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails loudly instead of returning null, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
