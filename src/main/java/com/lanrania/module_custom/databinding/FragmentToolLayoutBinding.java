/*
 * Binds the tool fragment layout, whose root must be a ScrollView, and exposes two LinearLayout
 * descendants found by id. Both inflate overloads hand the new tree to bind. bind checks
 * layoutToolRoot first, then toolContainer, and builds the binding only when both exist.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentToolLayoutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutToolRoot;

  @NonNull
  public final LinearLayout toolContainer;

  private FragmentToolLayoutBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout layoutToolRoot, @NonNull LinearLayout toolContainer) {
    this.rootView = rootView;
    this.layoutToolRoot = layoutToolRoot;
    this.toolContainer = toolContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToolLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true, so the ScrollView itself is returned and
    // then added by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_tool_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToolLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.layoutToolRoot;
      LinearLayout layoutToolRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutToolRoot == null) {
        break missingId;
      }

      id = R.id.toolContainer;
      LinearLayout toolContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolContainer == null) {
        break missingId;
      }

      // Because the cast comes last, a root of another type fails with ClassCastException only
      // after both child lookups have succeeded.
      return new FragmentToolLayoutBinding((ScrollView) rootView, layoutToolRoot, toolContainer);
    }
    // If both views are missing, only layoutToolRoot is named, since the first failed lookup ends
    // the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
