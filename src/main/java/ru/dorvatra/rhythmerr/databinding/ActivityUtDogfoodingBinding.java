/*
 * Typed handle to the views of R.layout.activity_ut_dogfooding: inflate creates the view tree and
 * defers to bind, which resolves the discard, isAlreadyRecording and startRecording buttons and
 * the text view by id, then wraps them with the RelativeLayout root. A missing child ends bind
 * with a NullPointerException naming it.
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

public final class ActivityUtDogfoodingBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, unlike the child views, which are public final
   * fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button discard;

  @NonNull
  public final Button isAlreadyRecording;

  @NonNull
  public final Button startRecording;

  @NonNull
  public final TextView text;

  private ActivityUtDogfoodingBinding(@NonNull RelativeLayout rootView, @NonNull Button discard,
      @NonNull Button isAlreadyRecording, @NonNull Button startRecording,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.discard = discard;
    this.isAlreadyRecording = isAlreadyRecording;
    this.startRecording = startRecording;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUtDogfoodingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUtDogfoodingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, then attaches with addView; a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_ut_dogfooding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUtDogfoodingBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.discard;
      // Searches only descendants of rootView; the checks run discard, isAlreadyRecording,
      // startRecording, text, and the first null ends the block.
      Button discard = ViewBindings.findChildViewById(rootView, id);
      if (discard == null) {
        break missingId;
      }

      id = R.id.isAlreadyRecording;
      Button isAlreadyRecording = ViewBindings.findChildViewById(rootView, id);
      if (isAlreadyRecording == null) {
        break missingId;
      }

      id = R.id.startRecording;
      Button startRecording = ViewBindings.findChildViewById(rootView, id);
      if (startRecording == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The cast is checked only at runtime: a root of any other class throws ClassCastException
      // here.
      return new ActivityUtDogfoodingBinding((RelativeLayout) rootView, discard, isAlreadyRecording,
          startRecording, text);
    }
    // Turns the failing id into its full resource name for the message; an id unknown to the
    // resources would itself throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
