/*
 * Wraps the fragment_survey_text_question layout: an EditText for the answer and a text view for
 * the question, inside a LinearLayout root. inflate builds the tree and passes it to bind. bind
 * finds the answer field first, then the question text, and throws with the resource name of the
 * first one missing.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class FragmentSurveyTextQuestionBinding implements ViewBinding {
  /**
   * Typed as LinearLayout so getRoot returns that class directly.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText questionAnswer;

  @NonNull
  public final TextView questionText;

  private FragmentSurveyTextQuestionBinding(@NonNull LinearLayout rootView,
      @NonNull EditText questionAnswer, @NonNull TextView questionText) {
    this.rootView = rootView;
    this.questionAnswer = questionAnswer;
    this.questionText = questionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSurveyTextQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSurveyTextQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind always gets this layout's own root; attachment
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_survey_text_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSurveyTextQuestionBinding bind(@NonNull View rootView) {
    int id;
    // On a break, id holds the last ID searched. A missing questionAnswer is therefore reported
    // even if questionText is also absent.
    missingId: {
      id = R.id.questionAnswer;
      // The view under this ID must be an EditText or subclass, or the assignment throws
      // ClassCastException.
      EditText questionAnswer = ViewBindings.findChildViewById(rootView, id);
      if (questionAnswer == null) {
        break missingId;
      }

      id = R.id.questionText;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // The root must be a LinearLayout; a different root type throws ClassCastException at this
      // cast.
      return new FragmentSurveyTextQuestionBinding((LinearLayout) rootView, questionAnswer,
          questionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
