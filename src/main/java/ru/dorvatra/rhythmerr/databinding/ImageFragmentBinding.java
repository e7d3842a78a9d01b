/*
 * Wraps the image_fragment layout: an image view and a comment text view under a ScrollView root.
 * inflate creates the tree and passes its root to bind. bind finds both children, image first, and
 * either returns the binding or throws, naming the first ID it could not locate.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class ImageFragmentBinding implements ViewBinding {
  /**
   * Held as ScrollView so getRoot can return that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView imageComment;

  private ImageFragmentBinding(@NonNull ScrollView rootView, @NonNull ImageView image,
      @NonNull TextView imageComment) {
    this.rootView = rootView;
    this.image = image;
    this.imageComment = imageComment;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout parameters without the inflater attaching the view.
    // Attachment happens on the next step only when requested and needs the parent to be non-null.
    View root = inflater.inflate(R.layout.image_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If image is missing, id still equals R.id.image at the break, and the exception names it
      // without checking image_comment.
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The resource ID is image_comment while the field is imageComment. Error messages use the
      // underscore form.
      id = R.id.image_comment;
      TextView imageComment = ViewBindings.findChildViewById(rootView, id);
      if (imageComment == null) {
        break missingId;
      }

      // Casting to ScrollView throws ClassCastException if the layout root is another type.
      return new ImageFragmentBinding((ScrollView) rootView, image, imageComment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
