/*
 * Binds the AI advisor management dialog layout, whose three text buttons are clear history,
 * cancel, and new conversation. The inflate methods create the tree and always finish in bind.
 * bind resolves each button by id under the root, stores them in final fields, and reports the
 * first absent one by resource name.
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

public final class DialogAiAdvisorManagementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAiAdvisorClearHistory;

  @NonNull
  public final TextView btnAiAdvisorManageCancel;

  @NonNull
  public final TextView btnAiAdvisorNewConversation;

  private DialogAiAdvisorManagementBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAiAdvisorClearHistory, @NonNull TextView btnAiAdvisorManageCancel,
      @NonNull TextView btnAiAdvisorNewConversation) {
    this.rootView = rootView;
    this.btnAiAdvisorClearHistory = btnAiAdvisorClearHistory;
    this.btnAiAdvisorManageCancel = btnAiAdvisorManageCancel;
    this.btnAiAdvisorNewConversation = btnAiAdvisorNewConversation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiAdvisorManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiAdvisorManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; the parent only supplies layout params. The addView below
    // performs the attach, so bind gets the root either way. Passing attachToParent as true with a
    // null parent is not allowed.
    View root = inflater.inflate(R.layout.dialog_ai_advisor_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiAdvisorManagementBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field-name order, which fixes which id is reported when several are absent:
      // with only the new-conversation button present, the message names btnAiAdvisorClearHistory.
      id = R.id.btnAiAdvisorClearHistory;
      TextView btnAiAdvisorClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorClearHistory == null) {
        break missingId;
      }

      id = R.id.btnAiAdvisorManageCancel;
      TextView btnAiAdvisorManageCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorManageCancel == null) {
        break missingId;
      }

      id = R.id.btnAiAdvisorNewConversation;
      TextView btnAiAdvisorNewConversation = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorNewConversation == null) {
        break missingId;
      }

      return new DialogAiAdvisorManagementBinding((LinearLayout) rootView,
          btnAiAdvisorClearHistory, btnAiAdvisorManageCancel, btnAiAdvisorNewConversation);
    }
    // getResourceName turns the numeric id into its full resource name; an id unknown to these
    // resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
