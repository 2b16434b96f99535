/*
 * Binds the automobile fragment layout, a scrolling page with a banner panel, an AI entry row, a
 * keyword field with a search button, three mode tabs, a status row with a retry control, and a
 * content area. inflate creates the tree from the layout resource and always ends in bind. bind
 * resolves eighteen named descendants by id and uses the root itself as scrollAutoContent. It
 * returns a binding whose fields are all final and non-null. If any descendant is missing, nothing
 * is returned and the exception names the first absent id.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentAutomobileLayoutBinding implements ViewBinding {
  /**
   * The root is a NestedScrollView, so getRoot returns that type; the same object is also exposed
   * as scrollAutoContent.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout autoAiEntry;

  @NonNull
  public final FrameLayout autoBannerPanel;

  @NonNull
  public final TextView btnAutoRetry;

  @NonNull
  public final TextView btnAutoSearch;

  /**
   * The search field is typed EditText, so callers can read and edit its text directly; every
   * other text control here is a plain TextView.
   */
  @NonNull
  public final EditText etAutoKeyword;

  @NonNull
  public final LinearLayout layoutAutoContent;

  @NonNull
  public final LinearLayout layoutAutoModeTabs;

  /**
   * Despite its name, this is a descendant found by id, not the root; the root is the
   * NestedScrollView.
   */
  @NonNull
  public final LinearLayout layoutAutoRoot;

  @NonNull
  public final LinearLayout layoutAutoSearch;

  @NonNull
  public final LinearLayout layoutAutoStatus;

  @NonNull
  public final NestedScrollView scrollAutoContent;

  @NonNull
  public final TextView tabAutoKnowledge;

  @NonNull
  public final TextView tabAutoNews;

  @NonNull
  public final TextView tabAutoObd;

  @NonNull
  public final TextView tvAutoBannerDesc;

  @NonNull
  public final TextView tvAutoBannerTitle;

  @NonNull
  public final TextView tvAutoStatus;

  @NonNull
  public final TextView tvAutoSubtitle;

  @NonNull
  public final TextView tvAutoTitle;

  private FragmentAutomobileLayoutBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout autoAiEntry, @NonNull FrameLayout autoBannerPanel,
      @NonNull TextView btnAutoRetry, @NonNull TextView btnAutoSearch,
      @NonNull EditText etAutoKeyword, @NonNull LinearLayout layoutAutoContent,
      @NonNull LinearLayout layoutAutoModeTabs, @NonNull LinearLayout layoutAutoRoot,
      @NonNull LinearLayout layoutAutoSearch, @NonNull LinearLayout layoutAutoStatus,
      @NonNull NestedScrollView scrollAutoContent, @NonNull TextView tabAutoKnowledge,
      @NonNull TextView tabAutoNews, @NonNull TextView tabAutoObd,
      @NonNull TextView tvAutoBannerDesc, @NonNull TextView tvAutoBannerTitle,
      @NonNull TextView tvAutoStatus, @NonNull TextView tvAutoSubtitle,
      @NonNull TextView tvAutoTitle) {
    this.rootView = rootView;
    this.autoAiEntry = autoAiEntry;
    this.autoBannerPanel = autoBannerPanel;
    this.btnAutoRetry = btnAutoRetry;
    this.btnAutoSearch = btnAutoSearch;
    this.etAutoKeyword = etAutoKeyword;
    this.layoutAutoContent = layoutAutoContent;
    this.layoutAutoModeTabs = layoutAutoModeTabs;
    this.layoutAutoRoot = layoutAutoRoot;
    this.layoutAutoSearch = layoutAutoSearch;
    this.layoutAutoStatus = layoutAutoStatus;
    this.scrollAutoContent = scrollAutoContent;
    this.tabAutoKnowledge = tabAutoKnowledge;
    this.tabAutoNews = tabAutoNews;
    this.tabAutoObd = tabAutoObd;
    this.tvAutoBannerDesc = tvAutoBannerDesc;
    this.tvAutoBannerTitle = tvAutoBannerTitle;
    this.tvAutoStatus = tvAutoStatus;
    this.tvAutoSubtitle = tvAutoSubtitle;
    this.tvAutoTitle = tvAutoTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutomobileLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutomobileLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root to parent afterwards only when asked, so bind always
    // receives the layout root itself rather than the parent; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_automobile_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutomobileLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The eighteen lookups run in field-name order, and each overwrites id before searching, so
      // on failure id names exactly the first absent view; views later in the order are never
      // searched.
      id = R.id.autoAiEntry;
      LinearLayout autoAiEntry = ViewBindings.findChildViewById(rootView, id);
      if (autoAiEntry == null) {
        break missingId;
      }

      id = R.id.autoBannerPanel;
      FrameLayout autoBannerPanel = ViewBindings.findChildViewById(rootView, id);
      if (autoBannerPanel == null) {
        break missingId;
      }

      id = R.id.btnAutoRetry;
      TextView btnAutoRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoRetry == null) {
        break missingId;
      }

      id = R.id.btnAutoSearch;
      TextView btnAutoSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoSearch == null) {
        break missingId;
      }

      id = R.id.etAutoKeyword;
      EditText etAutoKeyword = ViewBindings.findChildViewById(rootView, id);
      if (etAutoKeyword == null) {
        break missingId;
      }

      id = R.id.layoutAutoContent;
      LinearLayout layoutAutoContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoContent == null) {
        break missingId;
      }

      id = R.id.layoutAutoModeTabs;
      LinearLayout layoutAutoModeTabs = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoModeTabs == null) {
        break missingId;
      }

      id = R.id.layoutAutoRoot;
      LinearLayout layoutAutoRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoRoot == null) {
        break missingId;
      }

      id = R.id.layoutAutoSearch;
      LinearLayout layoutAutoSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoSearch == null) {
        break missingId;
      }

      id = R.id.layoutAutoStatus;
      LinearLayout layoutAutoStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoStatus == null) {
        break missingId;
      }

      // The scroll content field is the root itself, so it needs no lookup and never sets id. If
      // the root is not a NestedScrollView, the cast throws ClassCastException before any
      // remaining lookup runs.
      NestedScrollView scrollAutoContent = (NestedScrollView) rootView;

      id = R.id.tabAutoKnowledge;
      TextView tabAutoKnowledge = ViewBindings.findChildViewById(rootView, id);
      if (tabAutoKnowledge == null) {
        break missingId;
      }

      id = R.id.tabAutoNews;
      TextView tabAutoNews = ViewBindings.findChildViewById(rootView, id);
      if (tabAutoNews == null) {
        break missingId;
      }

      id = R.id.tabAutoObd;
      TextView tabAutoObd = ViewBindings.findChildViewById(rootView, id);
      if (tabAutoObd == null) {
        break missingId;
      }

      id = R.id.tvAutoBannerDesc;
      TextView tvAutoBannerDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoBannerDesc == null) {
        break missingId;
      }

      id = R.id.tvAutoBannerTitle;
      TextView tvAutoBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvAutoStatus;
      TextView tvAutoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoStatus == null) {
        break missingId;
      }

      id = R.id.tvAutoSubtitle;
      TextView tvAutoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoSubtitle == null) {
        break missingId;
      }

      id = R.id.tvAutoTitle;
      TextView tvAutoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoTitle == null) {
        break missingId;
      }

      // Reaching this line means all eighteen lookups succeeded, so every constructor argument is
      // non-null as the annotations require; the root is passed twice, as rootView and as
      // scrollAutoContent.
      return new FragmentAutomobileLayoutBinding((NestedScrollView) rootView, autoAiEntry,
          autoBannerPanel, btnAutoRetry, btnAutoSearch, etAutoKeyword, layoutAutoContent,
          layoutAutoModeTabs, layoutAutoRoot, layoutAutoSearch, layoutAutoStatus, scrollAutoContent,
          tabAutoKnowledge, tabAutoNews, tabAutoObd, tvAutoBannerDesc, tvAutoBannerTitle,
          tvAutoStatus, tvAutoSubtitle, tvAutoTitle);
    }
    // Example: if the layout lacks tabAutoNews, the lookups up to tabAutoKnowledge succeed and id
    // holds R.id.tabAutoNews. The exception message then ends with its full resource name, the
    // package followed by :id/tabAutoNews.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
