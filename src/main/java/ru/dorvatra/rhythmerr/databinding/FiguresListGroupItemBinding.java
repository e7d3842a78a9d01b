/*
 * Wraps the figures_list_group_item layout. inflate builds the view tree and hands its root to
 * bind, which finds the figureName text view and pairs it with the RelativeLayout root. The
 * constructor is private, so every instance comes from bind.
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

public final class FiguresListGroupItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView figureName;

  private FiguresListGroupItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView figureName) {
    this.rootView = rootView;
    this.figureName = figureName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FiguresListGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FiguresListGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view while still letting a non-null
    // parent supply layout parameters. When attachToParent is true, the next line attaches the
    // view, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.figures_list_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FiguresListGroupItemBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block and skips the return. id still holds the ID that
    // was not found, and the message below names it.
    missingId: {
      id = R.id.figureName;
      TextView figureName = ViewBindings.findChildViewById(rootView, id);
      if (figureName == null) {
        break missingId;
      }

      return new FiguresListGroupItemBinding((RelativeLayout) rootView, figureName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
