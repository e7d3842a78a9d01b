/*
 * Typed handle to the views of the splash layout: inflate builds the tree from
 * R.layout.activity_splash and passes it to bind, which finds the three text views, the image and
 * the start button by id and returns them as final fields. If one of them cannot be found, bind
 * throws a NullPointerException naming the first such id.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Root passed to bind and returned by getRoot; the cast in bind means the layout root must be a
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appFocusText;

  @NonNull
  public final TextView appNameText;

  @NonNull
  public final TextView appSummaryText;

  @NonNull
  public final ImageView splashImage;

  @NonNull
  public final Button startButton;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull TextView appFocusText,
      @NonNull TextView appNameText, @NonNull TextView appSummaryText,
      @NonNull ImageView splashImage, @NonNull Button startButton) {
    this.rootView = rootView;
    this.appFocusText = appFocusText;
    this.appNameText = appNameText;
    this.appSummaryText = appSummaryText;
    this.splashImage = splashImage;
    this.startButton = startButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach: the parent only shapes the root's layout
    // parameters, and the root is added by hand below when requested.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      // Calls addView on the parent directly, so attachToParent true with a null parent fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.appFocusText;
      // Lookups run in field order and stop at the first null, so only that one id reaches the
      // message.
      TextView appFocusText = ViewBindings.findChildViewById(rootView, id);
      if (appFocusText == null) {
        break missingId;
      }

      id = R.id.appNameText;
      TextView appNameText = ViewBindings.findChildViewById(rootView, id);
      if (appNameText == null) {
        break missingId;
      }

      id = R.id.appSummaryText;
      TextView appSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (appSummaryText == null) {
        break missingId;
      }

      id = R.id.splashImage;
      ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
      if (splashImage == null) {
        break missingId;
      }

      id = R.id.startButton;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      return new ActivitySplashBinding((RelativeLayout) rootView, appFocusText, appNameText,
          appSummaryText, splashImage, startButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException whose message carries the resource name, not
    // the integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
