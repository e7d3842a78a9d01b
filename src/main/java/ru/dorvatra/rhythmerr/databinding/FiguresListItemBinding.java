/*
 * Wraps the figures_list_item layout, whose root is a RelativeLayout holding seven required child
 * views. inflate creates the tree, and bind resolves each child by ID in a fixed order. bind
 * either returns a binding with every field filled or throws on the first child it cannot find.
 * Fields are final and set once in the private constructor, so a binding always refers to the tree
 * it was built from.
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
import ru.dorvatra.rhythmerr.ui.levels.MeasureView;
import ru.dorvatra.rhythmerr.ui.levels.TimeSignatureView;

public final class FiguresListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView exerciseMode;

  @NonNull
  public final TextView figureIndex;

  @NonNull
  public final TextView figureName;

  @NonNull
  public final ImageView figureStatus;

  @NonNull
  public final TextView manyFiguresLabel;

  @NonNull
  public final MeasureView rhythmicFigure;

  @NonNull
  public final TimeSignatureView timeSignature;

  private FiguresListItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView exerciseMode,
      @NonNull TextView figureIndex, @NonNull TextView figureName, @NonNull ImageView figureStatus,
      @NonNull TextView manyFiguresLabel, @NonNull MeasureView rhythmicFigure,
      @NonNull TimeSignatureView timeSignature) {
    this.rootView = rootView;
    this.exerciseMode = exerciseMode;
    this.figureIndex = figureIndex;
    this.figureName = figureName;
    this.figureStatus = figureStatus;
    this.manyFiguresLabel = manyFiguresLabel;
    this.rhythmicFigure = rhythmicFigure;
    this.timeSignature = timeSignature;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout's root gets no layout parameters derived from a container. Callers
   * that add the view to a container themselves may want the three-argument form instead.
   */
  @NonNull
  public static FiguresListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FiguresListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false defers attaching, so bind always receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.figures_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FiguresListItemBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id is set to the ID about to be searched, so on a break it names the
    // first missing child. For example, if both figureName and figureStatus are absent, the search
    // stops at figureName and the exception reports that ID.
    missingId: {
      id = R.id.exerciseMode;
      TextView exerciseMode = ViewBindings.findChildViewById(rootView, id);
      if (exerciseMode == null) {
        break missingId;
      }

      id = R.id.figureIndex;
      TextView figureIndex = ViewBindings.findChildViewById(rootView, id);
      if (figureIndex == null) {
        break missingId;
      }

      id = R.id.figureName;
      TextView figureName = ViewBindings.findChildViewById(rootView, id);
      if (figureName == null) {
        break missingId;
      }

      id = R.id.figureStatus;
      ImageView figureStatus = ViewBindings.findChildViewById(rootView, id);
      if (figureStatus == null) {
        break missingId;
      }

      id = R.id.manyFiguresLabel;
      TextView manyFiguresLabel = ViewBindings.findChildViewById(rootView, id);
      if (manyFiguresLabel == null) {
        break missingId;
      }

      id = R.id.rhythmicFigure;
      // A view with this ID that is not a MeasureView fails with a ClassCastException at this
      // assignment, not with the missing-view exception.
      MeasureView rhythmicFigure = ViewBindings.findChildViewById(rootView, id);
      if (rhythmicFigure == null) {
        break missingId;
      }

      id = R.id.timeSignature;
      TimeSignatureView timeSignature = ViewBindings.findChildViewById(rootView, id);
      if (timeSignature == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout. Any other root type throws ClassCastException
      // here, even after all seven children were found.
      return new FiguresListItemBinding((RelativeLayout) rootView, exerciseMode, figureIndex,
          figureName, figureStatus, manyFiguresLabel, rhythmicFigure, timeSignature);
    }
    // getResourceName returns the full resource name, e.g.
    // "ru.dorvatra.rhythmerr:id/figureStatus", so the message can be read without looking up
    // numeric IDs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
