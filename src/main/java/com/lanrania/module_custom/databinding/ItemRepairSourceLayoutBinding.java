/*
 * Binds a repair-source item whose LinearLayout root holds four TextViews found by id. Both
 * inflate overloads finish in bind. bind checks tvAccess, tvMeta, tvTitle and tvType in that order
 * and throws on the first one missing, so every binding it builds holds four non-null views.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class ItemRepairSourceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAccess;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvType;

  /**
   * Private, so instances come only from bind, with arguments passed in field order.
   */
  private ItemRepairSourceLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAccess,
      @NonNull TextView tvMeta, @NonNull TextView tvTitle, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.tvAccess = tvAccess;
    this.tvMeta = tvMeta;
    this.tvTitle = tvTitle;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRepairSourceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRepairSourceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here, and attaching happens afterward, so
    // inflate returns the item root rather than the parent.
    View root = inflater.inflate(R.layout.item_repair_source_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRepairSourceLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Checks follow the field order, which decides the id reported when several views are
      // missing.
      id = R.id.tvAccess;
      TextView tvAccess = ViewBindings.findChildViewById(rootView, id);
      if (tvAccess == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the top view is not a LinearLayout, after all four
      // lookups have passed.
      return new ItemRepairSourceLayoutBinding((LinearLayout) rootView, tvAccess, tvMeta, tvTitle,
          tvType);
    }
    // Example: a layout missing both tvMeta and tvType reports tvMeta, because tvAccess passes and
    // the second lookup ends the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
