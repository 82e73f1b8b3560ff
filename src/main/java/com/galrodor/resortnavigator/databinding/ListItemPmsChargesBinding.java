/*
 * Binds the list_item_pms_charges layout, exposing two TextViews under a LinearLayout root.
 * inflate builds the layout and passes it to bind. bind finds charge_amount, then
 * charge_description, by ID and wraps them. The first one missing ends the search with a
 * NullPointerException naming its ID.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrodor.resortnavigator.R;

public final class ListItemPmsChargesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chargeAmount;

  @NonNull
  public final TextView chargeDescription;

  /**
   * Private and reached only from bind after both lookups succeed, so neither field is ever null.
   */
  private ListItemPmsChargesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chargeAmount, @NonNull TextView chargeDescription) {
    this.rootView = rootView;
    this.chargeAmount = chargeAmount;
    this.chargeDescription = chargeDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemPmsChargesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPmsChargesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_pms_charges, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemPmsChargesBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so after a break it is the one that failed, for example
    // charge_description when only charge_amount was found.
    int id;
    missingId: {
      id = R.id.charge_amount;
      TextView chargeAmount = ViewBindings.findChildViewById(rootView, id);
      if (chargeAmount == null) {
        break missingId;
      }

      id = R.id.charge_description;
      TextView chargeDescription = ViewBindings.findChildViewById(rootView, id);
      if (chargeDescription == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a root of the wrong type fails
      // with ClassCastException rather than the missing-ID message.
      return new ListItemPmsChargesBinding((LinearLayout) rootView, chargeAmount,
          chargeDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
