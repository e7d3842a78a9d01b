/*
 * Typed handle to the views of R.layout.count_in_view: inflate creates the tree and bind finds the
 * beat number text view and the TimeSignatureView by id, returning them with the RelativeLayout
 * root, or throws a NullPointerException naming the first id it cannot find.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;
import ru.dorvatra.rhythmerr.ui.levels.TimeSignatureView;

public final class CountInViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView beatNumberView;

  @NonNull
  public final TimeSignatureView timeSignatureView;

  private CountInViewBinding(@NonNull RelativeLayout rootView, @NonNull TextView beatNumberView,
      @NonNull TimeSignatureView timeSignatureView) {
    this.rootView = rootView;
    this.beatNumberView = beatNumberView;
    this.timeSignatureView = timeSignatureView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CountInViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CountInViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; addView below attaches only when asked and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.count_in_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CountInViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.beatNumberView;
      TextView beatNumberView = ViewBindings.findChildViewById(rootView, id);
      if (beatNumberView == null) {
        break missingId;
      }

      id = R.id.timeSignatureView;
      // The found view is assigned to a TimeSignatureView variable, so an element with this id of
      // another class fails with ClassCastException.
      TimeSignatureView timeSignatureView = ViewBindings.findChildViewById(rootView, id);
      if (timeSignatureView == null) {
        break missingId;
      }

      // Reached only when both views exist; the root must be a RelativeLayout for this cast to
      // succeed.
      return new CountInViewBinding((RelativeLayout) rootView, beatNumberView, timeSignatureView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
