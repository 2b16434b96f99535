/*
 * Gives typed, final references to the views of the article details layout under a
 * ConstraintLayout root, including an ArticleProgressWebView and a PDFView. Both inflate methods
 * end in bind, which looks up all ten children by id and builds the binding only when each one is
 * present. If one is missing, it throws with that view's resource name instead.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;
import com.lanrania.lib_base.view.ArticleProgressWebView;
import com.lanrania.module_custom.R;

/**
 * All fields are set once by the private constructor, which only bind calls, so reading a field
 * never repeats a lookup or returns null.
 */
public final class ActivityArticleDetailsLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnPdfRetry;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ProgressBar pdfLoading;

  @NonNull
  public final LinearLayout pdfStatePanel;

  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvPdfStatus;

  @NonNull
  public final TextView tvReaderMeta;

  @NonNull
  public final TextView tvTitle;

  /**
   * This type comes from another module, so the view declared with this id must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ArticleProgressWebView webView;

  private ActivityArticleDetailsLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnPdfRetry, @NonNull ImageView ivBack, @NonNull ProgressBar pdfLoading,
      @NonNull LinearLayout pdfStatePanel, @NonNull PDFView pdfView, @NonNull LinearLayout topBar,
      @NonNull TextView tvPdfStatus, @NonNull TextView tvReaderMeta, @NonNull TextView tvTitle,
      @NonNull ArticleProgressWebView webView) {
    this.rootView = rootView;
    this.btnPdfRetry = btnPdfRetry;
    this.ivBack = ivBack;
    this.pdfLoading = pdfLoading;
    this.pdfStatePanel = pdfStatePanel;
    this.pdfView = pdfView;
    this.topBar = topBar;
    this.tvPdfStatus = tvPdfStatus;
    this.tvReaderMeta = tvReaderMeta;
    this.tvTitle = tvTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is the only view here not found by id; it is the view passed to bind, cast to
    // ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityArticleDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArticleDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step, so both paths return a binding whose root is the freshly
    // inflated view and not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_article_details_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArticleDetailsLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so the throw below names the first view, in the order
    // listed, that came back null.
    missingId: {
      id = R.id.btnPdfRetry;
      TextView btnPdfRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnPdfRetry == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.pdfLoading;
      ProgressBar pdfLoading = ViewBindings.findChildViewById(rootView, id);
      if (pdfLoading == null) {
        break missingId;
      }

      id = R.id.pdfStatePanel;
      LinearLayout pdfStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (pdfStatePanel == null) {
        break missingId;
      }

      id = R.id.pdfView;
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvPdfStatus;
      TextView tvPdfStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPdfStatus == null) {
        break missingId;
      }

      id = R.id.tvReaderMeta;
      TextView tvReaderMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvReaderMeta == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      ArticleProgressWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast only after all ten children are found, so a root of the wrong type fails
      // here with ClassCastException rather than with the missing-view message.
      return new ActivityArticleDetailsLayoutBinding((ConstraintLayout) rootView, btnPdfRetry,
          ivBack, pdfLoading, pdfStatePanel, pdfView, topBar, tvPdfStatus, tvReaderMeta, tvTitle,
          webView);
    }
    // Turns the failing id into its full resource name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
