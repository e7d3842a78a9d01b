/*
 * Wraps the fragment_game_level_display layout. It has a RelativeLayout root and eight required
 * children, including a gesture overlay, its text, a progress bar and a container for an exercise
 * view. inflate creates the tree and always delegates to bind. bind looks up the children one
 * after another and builds the binding only when all eight exist. Otherwise it throws a
 * NullPointerException naming the first ID it could not find.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.gesture.GestureOverlayView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;
import ru.dorvatra.rhythmerr.ui.CountInView;

public final class FragmentGameLevelDisplayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView attentionToast;

  @NonNull
  public final CountInView countInView;

  @NonNull
  public final RelativeLayout exerciseViewHolder;

  @NonNull
  public final TextView midiSupportMessage;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Declared as a GestureOverlayView, so the view under this ID must be that class or a subclass,
   * or bind fails when assigning it.
   */
  @NonNull
  public final GestureOverlayView tapPad;

  @NonNull
  public final TextView tapPadText;

  /**
   * Typed as plain View, so any widget under the touchRipple ID is accepted.
   */
  @NonNull
  public final View touchRipple;

  private FragmentGameLevelDisplayBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView attentionToast, @NonNull CountInView countInView,
      @NonNull RelativeLayout exerciseViewHolder, @NonNull TextView midiSupportMessage,
      @NonNull ProgressBar progressBar, @NonNull GestureOverlayView tapPad,
      @NonNull TextView tapPadText, @NonNull View touchRipple) {
    this.rootView = rootView;
    this.attentionToast = attentionToast;
    this.countInView = countInView;
    this.exerciseViewHolder = exerciseViewHolder;
    this.midiSupportMessage = midiSupportMessage;
    this.progressBar = progressBar;
    this.tapPad = tapPad;
    this.tapPadText = tapPadText;
    this.touchRipple = touchRipple;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGameLevelDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGameLevelDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root layout parameters from that
    // parent. The next step attaches it only on request, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_game_level_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGameLevelDisplayBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any of the eight checks jump straight to the error path. id always
    // holds the ID being checked, so the exception names the one that failed. For example, a
    // layout without progressBar stops at the fifth check, after the first four succeed.
    missingId: {
      id = R.id.attentionToast;
      TextView attentionToast = ViewBindings.findChildViewById(rootView, id);
      if (attentionToast == null) {
        break missingId;
      }

      id = R.id.countInView;
      CountInView countInView = ViewBindings.findChildViewById(rootView, id);
      if (countInView == null) {
        break missingId;
      }

      id = R.id.exerciseViewHolder;
      // This holder is a RelativeLayout child, distinct from the root. A different view type under
      // this ID throws ClassCastException here.
      RelativeLayout exerciseViewHolder = ViewBindings.findChildViewById(rootView, id);
      if (exerciseViewHolder == null) {
        break missingId;
      }

      id = R.id.midiSupportMessage;
      TextView midiSupportMessage = ViewBindings.findChildViewById(rootView, id);
      if (midiSupportMessage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tapPad;
      GestureOverlayView tapPad = ViewBindings.findChildViewById(rootView, id);
      if (tapPad == null) {
        break missingId;
      }

      id = R.id.tapPadText;
      TextView tapPadText = ViewBindings.findChildViewById(rootView, id);
      if (tapPadText == null) {
        break missingId;
      }

      id = R.id.touchRipple;
      View touchRipple = ViewBindings.findChildViewById(rootView, id);
      if (touchRipple == null) {
        break missingId;
      }

      // The constructor receives the views in the order of its parameters, not the lookup order.
      // Reordering either must keep the arguments matched by type and name.
      return new FragmentGameLevelDisplayBinding((RelativeLayout) rootView, attentionToast,
          countInView, exerciseViewHolder, midiSupportMessage, progressBar, tapPad, tapPadText,
          touchRipple);
    }
    // Reached only through a break, so id is always a real ID that was searched for and not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
