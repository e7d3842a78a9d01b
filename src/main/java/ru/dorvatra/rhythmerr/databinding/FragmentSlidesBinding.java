/*
 * Wraps the fragment_slides layout, a LinearLayout root holding a continue button and a ViewPager.
 * inflate creates the tree and passes its root to bind. bind looks up the button first and the
 * pager second, returning a binding only when both exist and throwing otherwise.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import ru.dorvatra.rhythmerr.R;

public final class FragmentSlidesBinding implements ViewBinding {
  /**
   * Kept as LinearLayout so getRoot can return that type without a cast by callers.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ViewPager pager;

  private FragmentSlidesBinding(@NonNull LinearLayout rootView, @NonNull Button continueButton,
      @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.pager = pager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSlidesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSlidesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives this layout's root; when attachToParent is
    // true, a non-null parent is needed for the addView call.
    View root = inflater.inflate(R.layout.fragment_slides, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSlidesBinding bind(@NonNull View rootView) {
    int id;
    // A missing continueButton is reported before pager is even searched, because id still holds
    // the button's ID at the break.
    missingId: {
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
      return new FragmentSlidesBinding((LinearLayout) rootView, continueButton, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
