/*
 * Binds the dialog layout with the two clear-history buttons, cancel and confirm. inflate builds
 * the tree from the layout resource, and bind looks up both buttons under the root, keeps them in
 * final fields, and throws if either is absent; the root must be a LinearLayout.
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

public final class DialogAiAdvisorClearHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAiAdvisorClearCancel;

  @NonNull
  public final TextView btnAiAdvisorConfirmClear;

  private DialogAiAdvisorClearHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAiAdvisorClearCancel, @NonNull TextView btnAiAdvisorConfirmClear) {
    this.rootView = rootView;
    this.btnAiAdvisorClearCancel = btnAiAdvisorClearCancel;
    this.btnAiAdvisorConfirmClear = btnAiAdvisorConfirmClear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiAdvisorClearHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiAdvisorClearHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches by hand after inflation, so the returned root is the layout's own root even when a
    // parent is given; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_ai_advisor_clear_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiAdvisorClearHistoryBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The cancel button is checked first, so when both buttons are absent the message names the
      // cancel id.
      id = R.id.btnAiAdvisorClearCancel;
      TextView btnAiAdvisorClearCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorClearCancel == null) {
        break missingId;
      }

      id = R.id.btnAiAdvisorConfirmClear;
      TextView btnAiAdvisorConfirmClear = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorConfirmClear == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout and throws ClassCastException
      // otherwise.
      return new DialogAiAdvisorClearHistoryBinding((LinearLayout) rootView,
          btnAiAdvisorClearCancel, btnAiAdvisorConfirmClear);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
