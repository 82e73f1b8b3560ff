/*
 * Holds typed references to the 14 views of the list_item_messages layout, which sit beneath a
 * RelativeLayout root. An instance comes from inflate, which builds the layout and passes its root
 * to bind, or from bind called on an existing view. bind looks up each child by ID in a fixed
 * order and builds the binding only when all are found. The first missing ID ends the search with
 * a NullPointerException naming it. A root that is not a RelativeLayout fails the cast only after
 * all lookups.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrodor.resortnavigator.R;
import com.facebook.drawee.view.SimpleDraweeView;

public final class ListItemMessagesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final LinearLayout chatMessages;

  @NonNull
  public final EditText chatResponse;

  @NonNull
  public final LinearLayout chatResponseLayout;

  @NonNull
  public final Button chatSubmitResponse;

  @NonNull
  public final TextView deliveryDateLabel;

  @NonNull
  public final TextView deliveryDateValue;

  @NonNull
  public final TextView description;

  /**
   * Typed as plain View, so bind accepts any view type under this ID, and callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View divider;

  /**
   * Comes from the imported com.facebook.drawee package. A view of another type under this ID
   * makes bind fail with ClassCastException at the assignment, not with the missing-ID message.
   */
  @NonNull
  public final SimpleDraweeView drawable;

  @NonNull
  public final LinearLayout listBody;

  @NonNull
  public final ImageView listExpandImage;

  @NonNull
  public final LinearLayout listHeader;

  @NonNull
  public final TextView listTitle;

  /**
   * Private and called only from bind once every lookup has returned non-null, so no field is null
   * in any instance. Parameters are positional, so bind's argument order must match this list.
   */
  private ListItemMessagesBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull LinearLayout chatMessages,
      @NonNull EditText chatResponse, @NonNull LinearLayout chatResponseLayout,
      @NonNull Button chatSubmitResponse, @NonNull TextView deliveryDateLabel,
      @NonNull TextView deliveryDateValue, @NonNull TextView description, @NonNull View divider,
      @NonNull SimpleDraweeView drawable, @NonNull LinearLayout listBody,
      @NonNull ImageView listExpandImage, @NonNull LinearLayout listHeader,
      @NonNull TextView listTitle) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.chatMessages = chatMessages;
    this.chatResponse = chatResponse;
    this.chatResponseLayout = chatResponseLayout;
    this.chatSubmitResponse = chatSubmitResponse;
    this.deliveryDateLabel = deliveryDateLabel;
    this.deliveryDateValue = deliveryDateValue;
    this.description = description;
    this.divider = divider;
    this.drawable = drawable;
    this.listBody = listBody;
    this.listExpandImage = listExpandImage;
    this.listHeader = listHeader;
    this.listTitle = listTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no parent supplies layout params, and nothing is
   * attached.
   */
  @NonNull
  public static ListItemMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching even when attachToParent is true, then adds the root by hand.
   * Parent must be non-null in that case. bind runs after the attach, so a missing child throws
   * with the root already added.
   */
  @NonNull
  public static ListItemMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMessagesBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the error path after a break knows which lookup failed.
    int id;
    missingId: {
      // Each step sets id before its lookup, so when several views are missing only the first in
      // this order is reported. For example, with chatResponse missing, the search stops after
      // buttonLayout and chatMessages, and the message names the chat_response ID.
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.chat_messages;
      LinearLayout chatMessages = ViewBindings.findChildViewById(rootView, id);
      if (chatMessages == null) {
        break missingId;
      }

      id = R.id.chat_response;
      EditText chatResponse = ViewBindings.findChildViewById(rootView, id);
      if (chatResponse == null) {
        break missingId;
      }

      id = R.id.chat_response_layout;
      LinearLayout chatResponseLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatResponseLayout == null) {
        break missingId;
      }

      id = R.id.chat_submit_response;
      Button chatSubmitResponse = ViewBindings.findChildViewById(rootView, id);
      if (chatSubmitResponse == null) {
        break missingId;
      }

      id = R.id.delivery_date_label;
      TextView deliveryDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (deliveryDateLabel == null) {
        break missingId;
      }

      id = R.id.delivery_date_value;
      TextView deliveryDateValue = ViewBindings.findChildViewById(rootView, id);
      if (deliveryDateValue == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.drawable;
      SimpleDraweeView drawable = ViewBindings.findChildViewById(rootView, id);
      if (drawable == null) {
        break missingId;
      }

      id = R.id.list_body;
      LinearLayout listBody = ViewBindings.findChildViewById(rootView, id);
      if (listBody == null) {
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

      // Reached only after all 14 lookups succeed; this cast to RelativeLayout is the only check
      // on the root's type.
      return new ListItemMessagesBinding((RelativeLayout) rootView, buttonLayout, chatMessages,
          chatResponse, chatResponseLayout, chatSubmitResponse, deliveryDateLabel, deliveryDateValue,
          description, divider, drawable, listBody, listExpandImage, listHeader, listTitle);
    }
    // Converts the stored ID to its full resource name for the message. This String reuses the
    // label's name, which Java permits because labels and local variables are separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
