/*
 * Wraps the indicator_layout layout, whose LinearLayout root is also exposed as
 * daimajiaIndicatorWrapper, so getRoot and that field return the same object. inflate builds the
 * layout and hands it to bind, which does no child lookups, only a null check and casts.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galrodor.resortnavigator.R;

public final class IndicatorLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout daimajiaIndicatorWrapper;

  private IndicatorLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout daimajiaIndicatorWrapper) {
    this.rootView = rootView;
    this.daimajiaIndicatorWrapper = daimajiaIndicatorWrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IndicatorLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IndicatorLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.indicator_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IndicatorLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The wrapper is the root itself, not a descendant found by ID, so any LinearLayout passed to
    // bind is accepted whatever it contains.
    LinearLayout daimajiaIndicatorWrapper = (LinearLayout) rootView;

    return new IndicatorLayoutBinding((LinearLayout) rootView, daimajiaIndicatorWrapper);
  }
}
