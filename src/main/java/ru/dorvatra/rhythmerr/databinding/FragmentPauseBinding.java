/*
 * Wraps the fragment_pause layout: three buttons and a hint text view under a RelativeLayout root.
 * inflate creates the tree and always hands it to bind. bind checks the four children in a fixed
 * order and either returns the binding or throws, naming the first missing ID. Every field is
 * final and set only by the private constructor.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class FragmentPauseBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonRestart;

  @NonNull
  public final Button buttonResume;

  @NonNull
  public final TextView hintTextView;

  @NonNull
  public final Button sendFeedbackButton;

  private FragmentPauseBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonRestart,
      @NonNull Button buttonResume, @NonNull TextView hintTextView,
      @NonNull Button sendFeedbackButton) {
    this.rootView = rootView;
    this.buttonRestart = buttonRestart;
    this.buttonResume = buttonResume;
    this.hintTextView = hintTextView;
    this.sendFeedbackButton = sendFeedbackButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPauseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPauseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, shapes layout parameters, but the view is attached only when
    // attachToParent is true. Attaching then requires the parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_pause, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPauseBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break leaves id on the view that was missing.
    // For example, a layout lacking hint_text_view passes both button checks and reports
    // hint_text_view.
    missingId: {
      // Resource IDs here mix styles: button_restart, button_resume and hint_text_view use
      // underscores, while sendFeedbackButton does not. Fields are camelCase, so error messages
      // may spell a name differently from its field.
      id = R.id.button_restart;
      Button buttonRestart = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestart == null) {
        break missingId;
      }

      id = R.id.button_resume;
      Button buttonResume = ViewBindings.findChildViewById(rootView, id);
      if (buttonResume == null) {
        break missingId;
      }

      id = R.id.hint_text_view;
      TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
      if (hintTextView == null) {
        break missingId;
      }

      id = R.id.sendFeedbackButton;
      Button sendFeedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (sendFeedbackButton == null) {
        break missingId;
      }

      // Cast to RelativeLayout only after all four children are found, so a wrong root type
      // surfaces as ClassCastException rather than a missing-view error.
      return new FragmentPauseBinding((RelativeLayout) rootView, buttonRestart, buttonResume,
          hintTextView, sendFeedbackButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix to the full resource name, e.g.
    // "ru.dorvatra.rhythmerr:id/button_resume".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
