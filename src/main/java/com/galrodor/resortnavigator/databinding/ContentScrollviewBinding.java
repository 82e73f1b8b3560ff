/*
 * Wraps the content_scrollview layout, whose root is itself the HorizontalScrollView exposed as
 * scrollView, so both fields hold the same object. inflate builds the layout and passes it to
 * bind, which checks for null and casts without any child lookups.
 */
package com.galrodor.resortnavigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galrodor.resortnavigator.R;

public final class ContentScrollviewBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  @NonNull
  public final HorizontalScrollView scrollView;

  private ContentScrollviewBinding(@NonNull HorizontalScrollView rootView,
      @NonNull HorizontalScrollView scrollView) {
    this.rootView = rootView;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentScrollviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentScrollviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_scrollview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentScrollviewBinding bind(@NonNull View rootView) {
    // A cast would let null through and store a null root, so this check makes a null argument
    // fail at once with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No ID lookup: the root view itself is the scroll view, so a root of any other type fails
    // here with ClassCastException.
    HorizontalScrollView scrollView = (HorizontalScrollView) rootView;

    return new ContentScrollviewBinding((HorizontalScrollView) rootView, scrollView);
  }
}
