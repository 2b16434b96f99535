/*
 * Binds the repair tool screen layout. The inflate methods build the view tree from the layout
 * resource and always pass its root to bind. bind finds each named child and stores it in a final
 * field, or throws if any child is absent. Callers get typed access to the back and hero images,
 * the hero panel, the title and description text, and the scrolling content area without doing
 * their own id lookups.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class ActivityRepairToolLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and handed out only through getRoot; the same object
   * is also stored in layoutToolPageRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivToolBack;

  @NonNull
  public final ImageView ivToolHero;

  @NonNull
  public final LinearLayout layoutToolContent;

  @NonNull
  public final LinearLayout layoutToolPageRoot;

  @NonNull
  public final NestedScrollView scrollToolContent;

  @NonNull
  public final FrameLayout toolHeroPanel;

  @NonNull
  public final TextView tvToolDesc;

  @NonNull
  public final TextView tvToolTitle;

  private ActivityRepairToolLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivToolBack, @NonNull ImageView ivToolHero,
      @NonNull LinearLayout layoutToolContent, @NonNull LinearLayout layoutToolPageRoot,
      @NonNull NestedScrollView scrollToolContent, @NonNull FrameLayout toolHeroPanel,
      @NonNull TextView tvToolDesc, @NonNull TextView tvToolTitle) {
    this.rootView = rootView;
    this.ivToolBack = ivToolBack;
    this.ivToolHero = ivToolHero;
    this.layoutToolContent = layoutToolContent;
    this.layoutToolPageRoot = layoutToolPageRoot;
    this.scrollToolContent = scrollToolContent;
    this.toolHeroPanel = toolHeroPanel;
    this.tvToolDesc = tvToolDesc;
    this.tvToolTitle = tvToolTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRepairToolLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRepairToolLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. Passing parent only lets the inflater build layout params
    // for the root, and the attach is done by hand below, so bind always receives the layout's own
    // root. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_repair_tool_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRepairToolLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivToolBack;
      ImageView ivToolBack = ViewBindings.findChildViewById(rootView, id);
      if (ivToolBack == null) {
        break missingId;
      }

      id = R.id.ivToolHero;
      ImageView ivToolHero = ViewBindings.findChildViewById(rootView, id);
      if (ivToolHero == null) {
        break missingId;
      }

      id = R.id.layoutToolContent;
      LinearLayout layoutToolContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutToolContent == null) {
        break missingId;
      }

      // The page root field is the root view itself, taken by cast rather than searched, so it
      // never leaves id pointing at a missing view; a root that is not a LinearLayout fails here
      // with ClassCastException.
      LinearLayout layoutToolPageRoot = (LinearLayout) rootView;

      id = R.id.scrollToolContent;
      NestedScrollView scrollToolContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollToolContent == null) {
        break missingId;
      }

      id = R.id.toolHeroPanel;
      FrameLayout toolHeroPanel = ViewBindings.findChildViewById(rootView, id);
      if (toolHeroPanel == null) {
        break missingId;
      }

      id = R.id.tvToolDesc;
      TextView tvToolDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvToolDesc == null) {
        break missingId;
      }

      id = R.id.tvToolTitle;
      TextView tvToolTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvToolTitle == null) {
        break missingId;
      }

      return new ActivityRepairToolLayoutBinding((LinearLayout) rootView, ivToolBack, ivToolHero,
          layoutToolContent, layoutToolPageRoot, scrollToolContent, toolHeroPanel, tvToolDesc,
          tvToolTitle);
    }
    // Example: if ivToolBack is found but ivToolHero is not, id still holds R.id.ivToolHero, and
    // getResourceName turns it into its full package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
