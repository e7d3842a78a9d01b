/*
 * Wraps the inflated pattern_answer_view layout and holds typed references to its children: the
 * icons, the answer review viewer, the measure view and the tempo block with its label and value
 * texts. inflate builds the view tree and hands it to bind. bind resolves every child once, so
 * callers read the public fields and never search the tree again. A layout that lacks any expected
 * id fails at bind time with the name of that id, not later on first use.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;
import ru.dorvatra.rhythmerr.ui.UserAnswerReviewViewer;
import ru.dorvatra.rhythmerr.ui.levels.MeasureView;

/**
 * Instances are made only through inflate or bind, because the constructor is private, so every
 * field is set and non-null.
 */
public final class PatternAnswerViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView activeRowFrame;

  @NonNull
  public final ImageView answerIcon;

  @NonNull
  public final UserAnswerReviewViewer answerReview;

  @NonNull
  public final ImageView listenIcon;

  /**
   * This is the root RelativeLayout itself, not a child, so it and getRoot() return the same
   * object.
   */
  @NonNull
  public final RelativeLayout patternAnswerView;

  @NonNull
  public final MeasureView patternMeasure;

  @NonNull
  public final RelativeLayout tempoBlock;

  @NonNull
  public final TextView tempoLabel;

  @NonNull
  public final TextView tempoValueView;

  private PatternAnswerViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView activeRowFrame, @NonNull ImageView answerIcon,
      @NonNull UserAnswerReviewViewer answerReview, @NonNull ImageView listenIcon,
      @NonNull RelativeLayout patternAnswerView, @NonNull MeasureView patternMeasure,
      @NonNull RelativeLayout tempoBlock, @NonNull TextView tempoLabel,
      @NonNull TextView tempoValueView) {
    this.rootView = rootView;
    this.activeRowFrame = activeRowFrame;
    this.answerIcon = answerIcon;
    this.answerReview = answerReview;
    this.listenIcon = listenIcon;
    this.patternAnswerView = patternAnswerView;
    this.patternMeasure = patternMeasure;
    this.tempoBlock = tempoBlock;
    this.tempoLabel = tempoLabel;
    this.tempoValueView = tempoValueView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatternAnswerViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root gets no LayoutParams from a container, so the caller must
    // supply them when adding it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatternAnswerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build LayoutParams suited to parent without
    // attaching, and attaching is then decided just below.
    View root = inflater.inflate(R.layout.pattern_answer_view, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatternAnswerViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path, with id still
    // holding the id that was not found.
    missingId: {
      id = R.id.activeRowFrame;
      ImageView activeRowFrame = ViewBindings.findChildViewById(rootView, id);
      if (activeRowFrame == null) {
        break missingId;
      }

      id = R.id.answerIcon;
      ImageView answerIcon = ViewBindings.findChildViewById(rootView, id);
      if (answerIcon == null) {
        break missingId;
      }

      id = R.id.answerReview;
      UserAnswerReviewViewer answerReview = ViewBindings.findChildViewById(rootView, id);
      if (answerReview == null) {
        break missingId;
      }

      id = R.id.listenIcon;
      ImageView listenIcon = ViewBindings.findChildViewById(rootView, id);
      if (listenIcon == null) {
        break missingId;
      }

      // No lookup happens here: the root is cast directly, and a root that is not a RelativeLayout
      // throws ClassCastException.
      RelativeLayout patternAnswerView = (RelativeLayout) rootView;

      id = R.id.patternMeasure;
      MeasureView patternMeasure = ViewBindings.findChildViewById(rootView, id);
      if (patternMeasure == null) {
        break missingId;
      }

      id = R.id.tempoBlock;
      RelativeLayout tempoBlock = ViewBindings.findChildViewById(rootView, id);
      if (tempoBlock == null) {
        break missingId;
      }

      id = R.id.tempoLabel;
      TextView tempoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tempoLabel == null) {
        break missingId;
      }

      id = R.id.tempoValueView;
      TextView tempoValueView = ViewBindings.findChildViewById(rootView, id);
      if (tempoValueView == null) {
        break missingId;
      }

      // Succeeds only if all eight child lookups returned a view.
      return new PatternAnswerViewBinding((RelativeLayout) rootView, activeRowFrame, answerIcon,
          answerReview, listenIcon, patternAnswerView, patternMeasure, tempoBlock, tempoLabel,
          tempoValueView);
    }
    // Reached only through a break, so id is the first missing id in lookup order, e.g. a layout
    // without answerIcon reports answerIcon even if tempoLabel is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
