/*
 * Binds the skill_level_view layout, whose FrameLayout root holds two TextViews for a skill's name
 * and value. inflate creates the views and calls bind, and bind finds both children by id and
 * returns them as fields. A missing child makes bind throw with its resource name.
 */
package ru.dorvatra.rhythmerr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dorvatra.rhythmerr.R;

public final class SkillLevelViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView skillName;

  @NonNull
  public final TextView skillValue;

  private SkillLevelViewBinding(@NonNull FrameLayout rootView, @NonNull TextView skillName,
      @NonNull TextView skillValue) {
    this.rootView = rootView;
    this.skillName = skillName;
    this.skillValue = skillValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkillLevelViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkillLevelViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. Attaching is separate, and a true attachToParent with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.skill_level_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkillLevelViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in order, skillName first, and the first one that returns null breaks out
    // with id still set to it.
    missingId: {
      id = R.id.skillName;
      TextView skillName = ViewBindings.findChildViewById(rootView, id);
      if (skillName == null) {
        break missingId;
      }

      id = R.id.skillValue;
      TextView skillValue = ViewBindings.findChildViewById(rootView, id);
      if (skillValue == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here.
      return new SkillLevelViewBinding((FrameLayout) rootView, skillName, skillValue);
    }
    // Only reachable by break, so id names the missing view, for example skillValue when only
    // skillName exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
