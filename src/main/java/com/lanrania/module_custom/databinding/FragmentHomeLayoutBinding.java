/*
 * Binds the home fragment layout, with inflate and bind as the only ways to get an instance.
 * inflate turns the layout resource into a view tree. bind looks up sixteen required child views
 * by id and keeps them in final fields, which callers reach along with getRoot. Both inflate
 * overloads end in bind, so an instance exists only when every listed view was found and the root
 * is a ConstraintLayout. A missing view stops construction with an exception naming the first id
 * that failed, and the lookups run in field order.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentHomeLayoutBinding implements ViewBinding {
  /**
   * The inflated layout's top view, reached only through getRoot, which returns it as a
   * ConstraintLayout rather than a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and set once by the constructor from a lookup that bind has
   * already found non-null, so callers need no null checks.
   */
  @NonNull
  public final LinearLayout aiRepairEntry;

  @NonNull
  public final FrameLayout bannerPanel;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final LinearLayout codeEntry;

  @NonNull
  public final LinearLayout documentEntry;

  @NonNull
  public final EditText etKeyword;

  @NonNull
  public final ImageView ivRepairBanner;

  @NonNull
  public final LinearLayout recentContainer;

  @NonNull
  public final LinearLayout recentPanel;

  @NonNull
  public final LinearLayout searchPanel;

  @NonNull
  public final TextView tvBannerDesc;

  @NonNull
  public final TextView tvBannerTitle;

  @NonNull
  public final TextView tvPageSubtitle;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvRecentEmpty;

  @NonNull
  public final TextView tvSearchIntentHint;

  /**
   * Private, so bind is the only caller, and every argument arrives already checked for null in
   * the same order as the fields.
   */
  private FragmentHomeLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout aiRepairEntry, @NonNull FrameLayout bannerPanel,
      @NonNull TextView btnSearch, @NonNull LinearLayout codeEntry,
      @NonNull LinearLayout documentEntry, @NonNull EditText etKeyword,
      @NonNull ImageView ivRepairBanner, @NonNull LinearLayout recentContainer,
      @NonNull LinearLayout recentPanel, @NonNull LinearLayout searchPanel,
      @NonNull TextView tvBannerDesc, @NonNull TextView tvBannerTitle,
      @NonNull TextView tvPageSubtitle, @NonNull TextView tvPageTitle,
      @NonNull TextView tvRecentEmpty, @NonNull TextView tvSearchIntentHint) {
    this.rootView = rootView;
    this.aiRepairEntry = aiRepairEntry;
    this.bannerPanel = bannerPanel;
    this.btnSearch = btnSearch;
    this.codeEntry = codeEntry;
    this.documentEntry = documentEntry;
    this.etKeyword = etKeyword;
    this.ivRepairBanner = ivRepairBanner;
    this.recentContainer = recentContainer;
    this.recentPanel = recentPanel;
    this.searchPanel = searchPanel;
    this.tvBannerDesc = tvBannerDesc;
    this.tvBannerTitle = tvBannerTitle;
    this.tvPageSubtitle = tvPageSubtitle;
    this.tvPageTitle = tvPageTitle;
    this.tvRecentEmpty = tvRecentEmpty;
    this.tvSearchIntentHint = tvSearchIntentHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params, and the view
    // stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes become params of the parent's
    // type, while attaching waits for the next step so inflate returns the inflated root itself
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home_layout, parent, false);
    // A true flag needs a non-null parent, and the root is appended as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing view throws even though the root has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each step stores the id before the lookup, so a break always leaves id holding the view
      // that was just found missing.
      id = R.id.aiRepairEntry;
      LinearLayout aiRepairEntry = ViewBindings.findChildViewById(rootView, id);
      if (aiRepairEntry == null) {
        break missingId;
      }

      id = R.id.bannerPanel;
      FrameLayout bannerPanel = ViewBindings.findChildViewById(rootView, id);
      if (bannerPanel == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.codeEntry;
      LinearLayout codeEntry = ViewBindings.findChildViewById(rootView, id);
      if (codeEntry == null) {
        break missingId;
      }

      id = R.id.documentEntry;
      LinearLayout documentEntry = ViewBindings.findChildViewById(rootView, id);
      if (documentEntry == null) {
        break missingId;
      }

      id = R.id.etKeyword;
      EditText etKeyword = ViewBindings.findChildViewById(rootView, id);
      if (etKeyword == null) {
        break missingId;
      }

      id = R.id.ivRepairBanner;
      ImageView ivRepairBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivRepairBanner == null) {
        break missingId;
      }

      id = R.id.recentContainer;
      LinearLayout recentContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentContainer == null) {
        break missingId;
      }

      id = R.id.recentPanel;
      LinearLayout recentPanel = ViewBindings.findChildViewById(rootView, id);
      if (recentPanel == null) {
        break missingId;
      }

      id = R.id.searchPanel;
      LinearLayout searchPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchPanel == null) {
        break missingId;
      }

      id = R.id.tvBannerDesc;
      TextView tvBannerDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerDesc == null) {
        break missingId;
      }

      id = R.id.tvBannerTitle;
      TextView tvBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvPageSubtitle;
      TextView tvPageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSubtitle == null) {
        break missingId;
      }

      id = R.id.tvPageTitle;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tvRecentEmpty;
      TextView tvRecentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentEmpty == null) {
        break missingId;
      }

      id = R.id.tvSearchIntentHint;
      TextView tvSearchIntentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchIntentHint == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded, and the cast throws ClassCastException if
      // the root is another view type.
      return new FragmentHomeLayoutBinding((ConstraintLayout) rootView, aiRepairEntry, bannerPanel,
          btnSearch, codeEntry, documentEntry, etKeyword, ivRepairBanner, recentContainer,
          recentPanel, searchPanel, tvBannerDesc, tvBannerTitle, tvPageSubtitle, tvPageTitle,
          tvRecentEmpty, tvSearchIntentHint);
    }
    // Example: if every view is present except tvBannerTitle, the eleven checks before it pass, id
    // holds R.id.tvBannerTitle, and getResourceName yields a name ending in id/tvBannerTitle for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
