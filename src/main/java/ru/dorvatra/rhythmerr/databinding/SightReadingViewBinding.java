/*
 * Binds the sight_reading_view layout, which holds three MeasureView patterns (passed, current,
 * next) and two answer review viewers (passed and current). inflate creates the view tree and then
 * calls bind. bind looks up each child by id and returns a binding whose public fields reference
 * them. The first child not found makes bind throw with that id's resource name.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;
import ru.dorvatra.rhythmerr.ui.UserAnswerReviewViewer;
import ru.dorvatra.rhythmerr.ui.levels.MeasureView;

/**
 * The private constructor means a binding exists only after bind has found every child, so no
 * public field is ever null.
 */
public final class SightReadingViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final UserAnswerReviewViewer currentAnswerReview;

  @NonNull
  public final MeasureView currentMeasurePattern;

  @NonNull
  public final MeasureView nextMeasurePattern;

  @NonNull
  public final UserAnswerReviewViewer passedAnswerReview;

  @NonNull
  public final MeasureView passedMeasurePattern;

  private SightReadingViewBinding(@NonNull RelativeLayout rootView,
      @NonNull UserAnswerReviewViewer currentAnswerReview,
      @NonNull MeasureView currentMeasurePattern, @NonNull MeasureView nextMeasurePattern,
      @NonNull UserAnswerReviewViewer passedAnswerReview,
      @NonNull MeasureView passedMeasurePattern) {
    this.rootView = rootView;
    this.currentAnswerReview = currentAnswerReview;
    this.currentMeasurePattern = currentMeasurePattern;
    this.nextMeasurePattern = nextMeasurePattern;
    this.passedAnswerReview = passedAnswerReview;
    this.passedMeasurePattern = passedMeasurePattern;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SightReadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller adds the returned root and
    // supplies its layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SightReadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so LayoutParams are generated for it. The attach itself is done by
    // addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sight_reading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SightReadingViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the view that could
    // not be found.
    missingId: {
      id = R.id.currentAnswerReview;
      UserAnswerReviewViewer currentAnswerReview = ViewBindings.findChildViewById(rootView, id);
      if (currentAnswerReview == null) {
        break missingId;
      }

      id = R.id.currentMeasurePattern;
      MeasureView currentMeasurePattern = ViewBindings.findChildViewById(rootView, id);
      if (currentMeasurePattern == null) {
        break missingId;
      }

      id = R.id.nextMeasurePattern;
      MeasureView nextMeasurePattern = ViewBindings.findChildViewById(rootView, id);
      if (nextMeasurePattern == null) {
        break missingId;
      }

      id = R.id.passedAnswerReview;
      UserAnswerReviewViewer passedAnswerReview = ViewBindings.findChildViewById(rootView, id);
      if (passedAnswerReview == null) {
        break missingId;
      }

      id = R.id.passedMeasurePattern;
      MeasureView passedMeasurePattern = ViewBindings.findChildViewById(rootView, id);
      if (passedMeasurePattern == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout here, so binding a view of another type throws
      // ClassCastException after all five lookups succeed.
      return new SightReadingViewBinding((RelativeLayout) rootView, currentAnswerReview,
          currentMeasurePattern, nextMeasurePattern, passedAnswerReview, passedMeasurePattern);
    }
    // getResourceName turns the numeric id into its resource name for the message, and the
    // exception ends binding without a partial object.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
