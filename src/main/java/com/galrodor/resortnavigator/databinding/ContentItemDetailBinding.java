/*
 * Holds typed references to the views of the content_item_detail layout so callers can reach them
 * without their own lookups. An instance comes from inflate, which builds the layout and passes
 * its root to bind, or from bind called on a view built elsewhere. bind looks up each of the 29
 * child views by ID in a fixed order and builds the binding only when every lookup succeeds. The
 * first lookup that fails ends the search with a NullPointerException naming that ID. The root
 * must be a LinearLayout, and no field changes after construction.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Final, and its only constructor is private, so every instance passes through bind and its
 * checks.
 */
public final class ContentItemDetailBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; getRoot returns it, and the public fields below
   * point at views inside it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is the view that bind found under the root by the matching ID; none can be
   * null, because bind throws before construction if any lookup fails.
   */
  @NonNull
  public final TextView address;

  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final RelativeLayout audienceDetails;

  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final TextView city;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final TextView days;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView eventAudience;

  @NonNull
  public final TextView eventAudienceLabel;

  @NonNull
  public final RelativeLayout eventDetails;

  @NonNull
  public final TextView eventHostedBy;

  @NonNull
  public final TextView eventHostedByLabel;

  @NonNull
  public final TextView eventLocation;

  @NonNull
  public final TextView eventLocationLabel;

  @NonNull
  public final TextView eventTimeDate;

  @NonNull
  public final TextView eventTimeTime;

  @NonNull
  public final LinearLayout favoriteBar;

  @NonNull
  public final TextView hours;

  @NonNull
  public final LinearLayout hoursContainer;

  @NonNull
  public final TextView hoursDetail;

  /**
   * One of three RecyclerViews here, with recyclerView and secondRecyclerView, each found by its
   * own ID; nothing in this class sets an adapter or layout manager on them.
   */
  @NonNull
  public final RecyclerView lowerRecyclerView;

  @NonNull
  public final TextView points;

  @NonNull
  public final TextView pointsLabel;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout rightDetails;

  @NonNull
  public final RecyclerView secondRecyclerView;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView zip;

  private ContentItemDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull RelativeLayout addressContainer, @NonNull RelativeLayout audienceDetails,
      @NonNull LinearLayout buttonBar, @NonNull TextView city, @NonNull RelativeLayout content,
      @NonNull TextView days, @NonNull TextView description, @NonNull TextView eventAudience,
      @NonNull TextView eventAudienceLabel, @NonNull RelativeLayout eventDetails,
      @NonNull TextView eventHostedBy, @NonNull TextView eventHostedByLabel,
      @NonNull TextView eventLocation, @NonNull TextView eventLocationLabel,
      @NonNull TextView eventTimeDate, @NonNull TextView eventTimeTime,
      @NonNull LinearLayout favoriteBar, @NonNull TextView hours,
      @NonNull LinearLayout hoursContainer, @NonNull TextView hoursDetail,
      @NonNull RecyclerView lowerRecyclerView, @NonNull TextView points,
      @NonNull TextView pointsLabel, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout rightDetails, @NonNull RecyclerView secondRecyclerView,
      @NonNull TextView state, @NonNull TextView zip) {
    this.rootView = rootView;
    this.address = address;
    this.addressContainer = addressContainer;
    this.audienceDetails = audienceDetails;
    this.buttonBar = buttonBar;
    this.city = city;
    this.content = content;
    this.days = days;
    this.description = description;
    this.eventAudience = eventAudience;
    this.eventAudienceLabel = eventAudienceLabel;
    this.eventDetails = eventDetails;
    this.eventHostedBy = eventHostedBy;
    this.eventHostedByLabel = eventHostedByLabel;
    this.eventLocation = eventLocation;
    this.eventLocationLabel = eventLocationLabel;
    this.eventTimeDate = eventTimeDate;
    this.eventTimeTime = eventTimeTime;
    this.favoriteBar = favoriteBar;
    this.hours = hours;
    this.hoursContainer = hoursContainer;
    this.hoursDetail = hoursDetail;
    this.lowerRecyclerView = lowerRecyclerView;
    this.points = points;
    this.pointsLabel = pointsLabel;
    this.recyclerView = recyclerView;
    this.rightDetails = rightDetails;
    this.secondRecyclerView = secondRecyclerView;
    this.state = state;
    this.zip = zip;
  }

  /**
   * Returns the same object bind received, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false): no parent supplies layout params, and the view
   * is not attached anywhere.
   */
  @NonNull
  public static ContentItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Parent goes to the inflater only so the root's layout params are resolved against it.
   * Inflation itself never attaches; the root is added afterwards only when attachToParent is
   * true.
   */
  @NonNull
  public static ContentItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_item_detail, parent, false);
    if (attachToParent) {
      // Here parent must be non-null, so the @Nullable parent is optional only when not attaching.
      parent.addView(root);
    }
    // bind runs after the attach, so a missing child view throws with the root already added to
    // parent.
    return bind(root);
  }

  /**
   * Works on any view, not only one from inflate, as long as it is a LinearLayout with all 29 IDs
   * beneath it.
   */
  @NonNull
  public static ContentItemDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID of the lookup
    // that failed.
    int id;
    // A break leaves this block, skips the return and falls through to the error path; the block
    // otherwise ends only by returning the binding.
    missingId: {
      // Each step sets id before its lookup, so this order decides which ID is reported: when
      // several views are missing, only the first in this order is named.
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.address_container;
      RelativeLayout addressContainer = ViewBindings.findChildViewById(rootView, id);
      if (addressContainer == null) {
        break missingId;
      }

      id = R.id.audience_details;
      RelativeLayout audienceDetails = ViewBindings.findChildViewById(rootView, id);
      if (audienceDetails == null) {
        break missingId;
      }

      id = R.id.button_bar;
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.city;
      // For example, if address through buttonBar are found but no city view exists, id equals
      // R.id.city at the break, and the exception message names the city ID.
      TextView city = ViewBindings.findChildViewById(rootView, id);
      if (city == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.days;
      TextView days = ViewBindings.findChildViewById(rootView, id);
      if (days == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.event_audience;
      TextView eventAudience = ViewBindings.findChildViewById(rootView, id);
      if (eventAudience == null) {
        break missingId;
      }

      id = R.id.event_audience_label;
      TextView eventAudienceLabel = ViewBindings.findChildViewById(rootView, id);
      if (eventAudienceLabel == null) {
        break missingId;
      }

      id = R.id.event_details;
      RelativeLayout eventDetails = ViewBindings.findChildViewById(rootView, id);
      if (eventDetails == null) {
        break missingId;
      }

      id = R.id.event_hosted_by;
      TextView eventHostedBy = ViewBindings.findChildViewById(rootView, id);
      if (eventHostedBy == null) {
        break missingId;
      }

      id = R.id.event_hosted_by_label;
      TextView eventHostedByLabel = ViewBindings.findChildViewById(rootView, id);
      if (eventHostedByLabel == null) {
        break missingId;
      }

      id = R.id.event_location;
      TextView eventLocation = ViewBindings.findChildViewById(rootView, id);
      if (eventLocation == null) {
        break missingId;
      }

      id = R.id.event_location_label;
      TextView eventLocationLabel = ViewBindings.findChildViewById(rootView, id);
      if (eventLocationLabel == null) {
        break missingId;
      }

      id = R.id.event_time_date;
      TextView eventTimeDate = ViewBindings.findChildViewById(rootView, id);
      if (eventTimeDate == null) {
        break missingId;
      }

      id = R.id.event_time_time;
      TextView eventTimeTime = ViewBindings.findChildViewById(rootView, id);
      if (eventTimeTime == null) {
        break missingId;
      }

      id = R.id.favorite_bar;
      LinearLayout favoriteBar = ViewBindings.findChildViewById(rootView, id);
      if (favoriteBar == null) {
        break missingId;
      }

      id = R.id.hours;
      TextView hours = ViewBindings.findChildViewById(rootView, id);
      if (hours == null) {
        break missingId;
      }

      id = R.id.hours_container;
      LinearLayout hoursContainer = ViewBindings.findChildViewById(rootView, id);
      if (hoursContainer == null) {
        break missingId;
      }

      id = R.id.hours_detail;
      TextView hoursDetail = ViewBindings.findChildViewById(rootView, id);
      if (hoursDetail == null) {
        break missingId;
      }

      id = R.id.lower_recycler_view;
      RecyclerView lowerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (lowerRecyclerView == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.points_label;
      TextView pointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (pointsLabel == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.right_details;
      LinearLayout rightDetails = ViewBindings.findChildViewById(rootView, id);
      if (rightDetails == null) {
        break missingId;
      }

      id = R.id.second_recycler_view;
      RecyclerView secondRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (secondRecyclerView == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.zip;
      TextView zip = ViewBindings.findChildViewById(rootView, id);
      if (zip == null) {
        break missingId;
      }

      // Reached only after all 29 lookups succeed. The root's type is checked only by this cast,
      // which throws ClassCastException for a root that is not a LinearLayout.
      return new ContentItemDetailBinding((LinearLayout) rootView, address, addressContainer,
          audienceDetails, buttonBar, city, content, days, description, eventAudience,
          eventAudienceLabel, eventDetails, eventHostedBy, eventHostedByLabel, eventLocation,
          eventLocationLabel, eventTimeDate, eventTimeTime, favoriteBar, hours, hoursContainer,
          hoursDetail, lowerRecyclerView, points, pointsLabel, recyclerView, rightDetails,
          secondRecyclerView, state, zip);
    }
    // Turns the numeric ID into its full resource name, of the form package:id/entry. This String
    // shares the label's name, which Java allows because labels and local variables live in
    // separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need not declare it; a layout without a required view fails at bind
    // time instead of at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
