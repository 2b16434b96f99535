/*
 * Gives typed, final references to the nineteen child views of the repair center layout under a
 * ConstraintLayout root. The children are text, edit, image and progress views, a RecyclerView, a
 * NestedScrollView and several LinearLayout containers. Both inflate methods inflate the layout
 * and pass the root to bind, which can also be called directly with a root inflated elsewhere.
 * bind checks each child by id in a fixed order, and the first null sends control to one exit that
 * throws with that view's resource name. The constructor runs only after every lookup has passed.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

/**
 * Only bind calls the private constructor, and only after every lookup has passed, so every field
 * holds a non-null view for the life of the instance.
 */
public final class ActivityRepairCenterLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Only this container is checked; any views placed inside it have no fields here and must be
   * reached through it.
   */
  @NonNull
  public final LinearLayout alphabetIndexContainer;

  @NonNull
  public final TextView btnBackLevel;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final EditText etKeyword;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout layoutCodeDetailContent;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final RecyclerView rvContent;

  /**
   * NestedScrollView is the AndroidX class, not a framework one, so the view declared with this id
   * must be of that class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final NestedScrollView scrollCodeDetail;

  @NonNull
  public final LinearLayout searchPanel;

  @NonNull
  public final LinearLayout statePanel;

  @NonNull
  public final TextView tabCode;

  @NonNull
  public final TextView tabDocument;

  @NonNull
  public final LinearLayout tabPanel;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvSceneHint;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  /**
   * The parameters follow the field order, and bind's single call passes its locals in exactly
   * that order.
   */
  private ActivityRepairCenterLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout alphabetIndexContainer, @NonNull TextView btnBackLevel,
      @NonNull TextView btnRetry, @NonNull TextView btnSearch, @NonNull EditText etKeyword,
      @NonNull ImageView ivBack, @NonNull LinearLayout layoutCodeDetailContent,
      @NonNull ProgressBar loading, @NonNull RecyclerView rvContent,
      @NonNull NestedScrollView scrollCodeDetail, @NonNull LinearLayout searchPanel,
      @NonNull LinearLayout statePanel, @NonNull TextView tabCode, @NonNull TextView tabDocument,
      @NonNull LinearLayout tabPanel, @NonNull LinearLayout topBar, @NonNull TextView tvSceneHint,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.alphabetIndexContainer = alphabetIndexContainer;
    this.btnBackLevel = btnBackLevel;
    this.btnRetry = btnRetry;
    this.btnSearch = btnSearch;
    this.etKeyword = etKeyword;
    this.ivBack = ivBack;
    this.layoutCodeDetailContent = layoutCodeDetailContent;
    this.loading = loading;
    this.rvContent = rvContent;
    this.scrollCodeDetail = scrollCodeDetail;
    this.searchPanel = searchPanel;
    this.statePanel = statePanel;
    this.tabCode = tabCode;
    this.tabDocument = tabDocument;
    this.tabPanel = tabPanel;
    this.topBar = topBar;
    this.tvSceneHint = tvSceneHint;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that bind received, cast, so it is never a child found by
    // id.
    return rootView;
  }

  @NonNull
  public static ActivityRepairCenterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes have nothing to build layout
    // parameters against until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRepairCenterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so the returned view is always the layout root and
    // bind can look up children under it.
    View root = inflater.inflate(R.layout.activity_repair_center_layout, parent, false);
    // attachToParent may be true only with a non-null parent, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRepairCenterLayoutBinding bind(@NonNull View rootView) {
    // id holds the id of the lookup in progress, so after a break it identifies the missing view
    // for the message.
    int id;
    missingId: {
      // Order matters for the error: if alphabetIndexContainer and tvTitle were both missing, the
      // exception would name alphabetIndexContainer, because the block exits at the first null.
      id = R.id.alphabetIndexContainer;
      LinearLayout alphabetIndexContainer = ViewBindings.findChildViewById(rootView, id);
      if (alphabetIndexContainer == null) {
        break missingId;
      }

      id = R.id.btnBackLevel;
      TextView btnBackLevel = ViewBindings.findChildViewById(rootView, id);
      if (btnBackLevel == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.etKeyword;
      EditText etKeyword = ViewBindings.findChildViewById(rootView, id);
      if (etKeyword == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layoutCodeDetailContent;
      LinearLayout layoutCodeDetailContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutCodeDetailContent == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.scrollCodeDetail;
      NestedScrollView scrollCodeDetail = ViewBindings.findChildViewById(rootView, id);
      if (scrollCodeDetail == null) {
        break missingId;
      }

      id = R.id.searchPanel;
      LinearLayout searchPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchPanel == null) {
        break missingId;
      }

      id = R.id.statePanel;
      LinearLayout statePanel = ViewBindings.findChildViewById(rootView, id);
      if (statePanel == null) {
        break missingId;
      }

      id = R.id.tabCode;
      TextView tabCode = ViewBindings.findChildViewById(rootView, id);
      if (tabCode == null) {
        break missingId;
      }

      id = R.id.tabDocument;
      TextView tabDocument = ViewBindings.findChildViewById(rootView, id);
      if (tabDocument == null) {
        break missingId;
      }

      id = R.id.tabPanel;
      LinearLayout tabPanel = ViewBindings.findChildViewById(rootView, id);
      if (tabPanel == null) {
        break missingId;
      }

      // topBar, ivBack and tvTitle use the same R.id constants as the article details binding, but
      // each bind searches only under its own root, so the shared names do not collide.
      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvSceneHint;
      TextView tvSceneHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSceneHint == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; the root is cast last, so a root of the
      // wrong type throws ClassCastException only once every child has been found.
      return new ActivityRepairCenterLayoutBinding((ConstraintLayout) rootView,
          alphabetIndexContainer, btnBackLevel, btnRetry, btnSearch, etKeyword, ivBack,
          layoutCodeDetailContent, loading, rvContent, scrollCodeDetail, searchPanel, statePanel,
          tabCode, tabDocument, tabPanel, topBar, tvSceneHint, tvStatus, tvTitle);
    }
    // Resolves the id of the failed lookup to its package:type/entry name so the message points at
    // the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's @NonNull return promise for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
