/*
 * Wraps the fragment_survey_option layout: one text view, quetionOptionText, inside a
 * RelativeLayout root. inflate builds the tree and bind finds the text view by ID. bind returns
 * the binding or throws with the ID's resource name if the view is absent.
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

public final class FragmentSurveyOptionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Named exactly as its resource ID, quetionOptionText, so renaming either side breaks the lookup
   * or callers.
   */
  @NonNull
  public final TextView quetionOptionText;

  private FragmentSurveyOptionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView quetionOptionText) {
    this.rootView = rootView;
    this.quetionOptionText = quetionOptionText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSurveyOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSurveyOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout parameters here; attaching happens below when
    // requested and then needs that parent to exist.
    View root = inflater.inflate(R.layout.fragment_survey_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSurveyOptionBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, the break path can only report quetionOptionText.
    missingId: {
      id = R.id.quetionOptionText;
      TextView quetionOptionText = ViewBindings.findChildViewById(rootView, id);
      if (quetionOptionText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
      return new FragmentSurveyOptionBinding((RelativeLayout) rootView, quetionOptionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
