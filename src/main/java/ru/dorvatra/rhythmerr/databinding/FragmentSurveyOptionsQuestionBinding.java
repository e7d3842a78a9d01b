/*
 * Wraps the fragment_survey_options_question layout: a ListView for options and a text view for
 * the question, under a RelativeLayout root. inflate creates the view tree and bind resolves both
 * children by ID, options first. bind throws if either child is missing, reporting the first one
 * that fails. The resulting fields are fixed for the binding's lifetime.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class FragmentSurveyOptionsQuestionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView questionOptions;

  @NonNull
  public final TextView questionText;

  private FragmentSurveyOptionsQuestionBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView questionOptions, @NonNull TextView questionText) {
    this.rootView = rootView;
    this.questionOptions = questionOptions;
    this.questionText = questionText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSurveyOptionsQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSurveyOptionsQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false prevents automatic attachment; a given parent still shapes the root's layout
    // parameters, and the view is added below only on request.
    View root = inflater.inflate(R.layout.fragment_survey_options_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSurveyOptionsQuestionBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each search, so the break path reports the first missing child. If
    // both are absent, questionOptions is named, because it is checked first.
    missingId: {
      id = R.id.questionOptions;
      // A view with this ID that is not a ListView fails with ClassCastException here rather than
      // the missing-view exception.
      ListView questionOptions = ViewBindings.findChildViewById(rootView, id);
      if (questionOptions == null) {
        break missingId;
      }

      id = R.id.questionText;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // The root is cast last, so a non-RelativeLayout root throws only after both children were
      // found.
      return new FragmentSurveyOptionsQuestionBinding((RelativeLayout) rootView, questionOptions,
          questionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
