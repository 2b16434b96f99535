/*
 * Binds one chat message row with a LinearLayout root. bind looks up two image views, two nested
 * LinearLayouts and three text views by id and keeps them in final fields. The row container is
 * not looked up: bind reuses the root view for layoutAiChatMessage, so that field and getRoot
 * return the same object. Both inflate overloads end in bind, which throws naming the first id it
 * could not find.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class ItemAiAdvisorChatMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAiChatCopy;

  @NonNull
  public final ImageView ivAiChatRefresh;

  @NonNull
  public final LinearLayout layoutAiAssistantBubble;

  @NonNull
  public final LinearLayout layoutAiChatActions;

  /**
   * Same object as rootView, so changing its visibility or padding changes the whole row.
   */
  @NonNull
  public final LinearLayout layoutAiChatMessage;

  @NonNull
  public final TextView tvAiChatMessage;

  @NonNull
  public final TextView tvAiChatProvider;

  @NonNull
  public final TextView tvAiChatRole;

  private ItemAiAdvisorChatMessageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivAiChatCopy, @NonNull ImageView ivAiChatRefresh,
      @NonNull LinearLayout layoutAiAssistantBubble, @NonNull LinearLayout layoutAiChatActions,
      @NonNull LinearLayout layoutAiChatMessage, @NonNull TextView tvAiChatMessage,
      @NonNull TextView tvAiChatProvider, @NonNull TextView tvAiChatRole) {
    this.rootView = rootView;
    this.ivAiChatCopy = ivAiChatCopy;
    this.ivAiChatRefresh = ivAiChatRefresh;
    this.layoutAiAssistantBubble = layoutAiAssistantBubble;
    this.layoutAiChatActions = layoutAiChatActions;
    this.layoutAiChatMessage = layoutAiChatMessage;
    this.tvAiChatMessage = tvAiChatMessage;
    this.tvAiChatProvider = tvAiChatProvider;
    this.tvAiChatRole = tvAiChatRole;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiAdvisorChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiAdvisorChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attach off gives the row layout params of the parent's
    // type, yet inflate still returns the row root itself.
    View root = inflater.inflate(R.layout.item_ai_advisor_chat_message, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when true, and the row is added as the parent's last child before
      // its views are bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiAdvisorChatMessageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivAiChatCopy;
      ImageView ivAiChatCopy = ViewBindings.findChildViewById(rootView, id);
      if (ivAiChatCopy == null) {
        break missingId;
      }

      id = R.id.ivAiChatRefresh;
      ImageView ivAiChatRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ivAiChatRefresh == null) {
        break missingId;
      }

      id = R.id.layoutAiAssistantBubble;
      LinearLayout layoutAiAssistantBubble = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiAssistantBubble == null) {
        break missingId;
      }

      id = R.id.layoutAiChatActions;
      LinearLayout layoutAiChatActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiChatActions == null) {
        break missingId;
      }

      // Taken from the root instead of a lookup, so id is not updated and no break can happen
      // here; if the root is not a LinearLayout, this cast throws ClassCastException before the
      // text views are checked.
      LinearLayout layoutAiChatMessage = (LinearLayout) rootView;

      // Lookups resume after the root step, so a failure here reports R.id.tvAiChatMessage, never
      // an id for the root.
      id = R.id.tvAiChatMessage;
      TextView tvAiChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAiChatMessage == null) {
        break missingId;
      }

      id = R.id.tvAiChatProvider;
      TextView tvAiChatProvider = ViewBindings.findChildViewById(rootView, id);
      if (tvAiChatProvider == null) {
        break missingId;
      }

      id = R.id.tvAiChatRole;
      TextView tvAiChatRole = ViewBindings.findChildViewById(rootView, id);
      if (tvAiChatRole == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so the constructor receives two references to
      // one view.
      return new ItemAiAdvisorChatMessageBinding((LinearLayout) rootView, ivAiChatCopy,
          ivAiChatRefresh, layoutAiAssistantBubble, layoutAiChatActions, layoutAiChatMessage,
          tvAiChatMessage, tvAiChatProvider, tvAiChatRole);
    }
    // Example: if only layoutAiChatActions is missing, the copy, refresh and bubble checks pass,
    // id holds R.id.layoutAiChatActions, and its resource name completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
