/*
 * Typed handle to the views of the main activity layout: inflate builds the view tree from
 * R.layout.activity_main and hands it to bind, which looks up each required child by id and either
 * wraps them all or throws, naming the first one absent. The toolbar, two action buttons, button
 * group, display placeholder and two text views are exposed as final fields, and getRoot returns
 * the RelativeLayout that bind receives.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts it to RelativeLayout, so a layout whose root is
   * another type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Toolbar activityToolbar;

  @NonNull
  public final Button altAction;

  @NonNull
  public final LinearLayout buttonsGroup;

  @NonNull
  public final FrameLayout displayPlaceholder;

  @NonNull
  public final Button mainAction;

  @NonNull
  public final TextView userMessage;

  @NonNull
  public final TextView userPrompt;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull Toolbar activityToolbar, @NonNull Button altAction,
      @NonNull LinearLayout buttonsGroup, @NonNull FrameLayout displayPlaceholder,
      @NonNull Button mainAction, @NonNull TextView userMessage, @NonNull TextView userPrompt) {
    this.rootView = rootView;
    this.activityToolbar = activityToolbar;
    this.altAction = altAction;
    this.buttonsGroup = buttonsGroup;
    this.displayPlaceholder = displayPlaceholder;
    this.mainAction = mainAction;
    this.userMessage = userMessage;
    this.userPrompt = userPrompt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is inflated without parent layout parameters and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root gets layout parameters from it; attaching is left to
    // the explicit addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.activity_toolbar;
      // findChildViewById searches the children of rootView, not rootView itself; the order of
      // these lookups decides which id the error names when several views are absent.
      Toolbar activityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activityToolbar == null) {
        break missingId;
      }

      id = R.id.altAction;
      Button altAction = ViewBindings.findChildViewById(rootView, id);
      if (altAction == null) {
        break missingId;
      }

      id = R.id.buttons_group;
      LinearLayout buttonsGroup = ViewBindings.findChildViewById(rootView, id);
      if (buttonsGroup == null) {
        break missingId;
      }

      id = R.id.displayPlaceholder;
      FrameLayout displayPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (displayPlaceholder == null) {
        break missingId;
      }

      id = R.id.mainAction;
      Button mainAction = ViewBindings.findChildViewById(rootView, id);
      if (mainAction == null) {
        break missingId;
      }

      id = R.id.userMessage;
      TextView userMessage = ViewBindings.findChildViewById(rootView, id);
      if (userMessage == null) {
        break missingId;
      }

      id = R.id.userPrompt;
      TextView userPrompt = ViewBindings.findChildViewById(rootView, id);
      if (userPrompt == null) {
        break missingId;
      }

      return new ActivityMainBinding((RelativeLayout) rootView, activityToolbar, altAction,
          buttonsGroup, displayPlaceholder, mainAction, userMessage, userPrompt);
    }
    // getResourceName yields the full name, such as ru.dorvatra.rhythmerr:id/altAction, which the
    // exception message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
