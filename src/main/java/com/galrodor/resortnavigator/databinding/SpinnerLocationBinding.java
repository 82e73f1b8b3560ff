/*
 * Wraps the spinner_location layout, whose root view is itself a single TextView. Because of that,
 * the binding's root and its spinnerTarget field are the same object. inflate builds the view, and
 * bind only checks it for null and casts it, with no child lookup.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galrodor.resortnavigator.R;

public final class SpinnerLocationBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same instance as rootView, not a separate child.
   */
  @NonNull
  public final TextView spinnerTarget;

  private SpinnerLocationBinding(@NonNull TextView rootView, @NonNull TextView spinnerTarget) {
    this.rootView = rootView;
    this.spinnerTarget = spinnerTarget;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spinner_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerLocationBinding bind(@NonNull View rootView) {
    // Checked by hand because no findViewById call would catch a null root; the message names the
    // parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not a TextView throws a ClassCastException here.
    TextView spinnerTarget = (TextView) rootView;

    return new SpinnerLocationBinding((TextView) rootView, spinnerTarget);
  }
}
