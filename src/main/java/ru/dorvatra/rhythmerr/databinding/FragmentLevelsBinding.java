/*
 * Wraps the fragment_levels layout. It holds a ListView found by ID and a RelativeLayout root that
 * is also exposed as levelsBackground. inflate builds the tree and passes it to bind. bind throws
 * if the list is absent or the root is not a RelativeLayout.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class FragmentLevelsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView itemsList;

  /**
   * Refers to the same object as rootView, because bind assigns the root itself here.
   */
  @NonNull
  public final RelativeLayout levelsBackground;

  private FragmentLevelsBinding(@NonNull RelativeLayout rootView, @NonNull ListView itemsList,
      @NonNull RelativeLayout levelsBackground) {
    this.rootView = rootView;
    this.itemsList = itemsList;
    this.levelsBackground = levelsBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLevelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLevelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the view; a non-null parent still supplies layout
    // parameters, and attaching happens below only on request.
    View root = inflater.inflate(R.layout.fragment_levels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLevelsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout ID is items_list, while the field is itemsList. The error message uses the
      // resource name with the underscore.
      id = R.id.items_list;
      ListView itemsList = ViewBindings.findChildViewById(rootView, id);
      if (itemsList == null) {
        break missingId;
      }

      // No lookup is made for the background: it is the root view, so it can never be missing.
      // Only the cast can fail, with ClassCastException if the root is not a RelativeLayout.
      RelativeLayout levelsBackground = (RelativeLayout) rootView;

      return new FragmentLevelsBinding((RelativeLayout) rootView, itemsList, levelsBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
