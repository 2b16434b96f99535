/*
 * Gives typed, final references to the views of the AI advisor chat layout, so screen code reaches
 * them without calling findViewById again. Both inflate methods inflate the layout and then hand
 * the new root to bind, and callers with a root they already inflated can call bind directly. bind
 * looks up each required child by resource id in a fixed order and builds an instance only when
 * every lookup succeeds. Otherwise it throws an exception that names the first view it could not
 * find. After construction the object only holds references, so reading a field never repeats a
 * lookup.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

/**
 * Every public field is final and set only by the private constructor, and only bind calls that
 * constructor after checking each view against null, so no field here is ever null.
 */
public final class ActivityAiAdvisorChatBinding implements ViewBinding {
  /**
   * The layout's outermost view; layoutAiAdvisorRoot refers to this same object, because bind
   * fills that field from the root rather than from a child lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnAiAdvisorBack;

  @NonNull
  public final TextView btnAiAdvisorManage;

  @NonNull
  public final TextView btnAiAdvisorSend;

  @NonNull
  public final TextView chipRepairCode;

  @NonNull
  public final TextView chipRepairCooling;

  @NonNull
  public final TextView chipRepairMaterial;

  @NonNull
  public final TextView chipRepairSafety;

  @NonNull
  public final EditText etAiAdvisorInput;

  @NonNull
  public final ImageView ivAiAdvisorMode;

  @NonNull
  public final LinearLayout layoutAiAdvisorHeader;

  @NonNull
  public final LinearLayout layoutAiAdvisorInputBar;

  @NonNull
  public final HorizontalScrollView layoutAiAdvisorQuickQuestions;

  @NonNull
  public final LinearLayout layoutAiAdvisorRoot;

  @NonNull
  public final RecyclerView rvAiAdvisorChat;

  @NonNull
  public final TextView tvAiAdvisorCaveat;

  @NonNull
  public final TextView tvAiAdvisorChecklist;

  @NonNull
  public final TextView tvAiAdvisorHeader;

  @NonNull
  public final TextView tvAiAdvisorInputTip;

  @NonNull
  public final TextView tvAiAdvisorSummary;

  @NonNull
  public final TextView tvAiAdvisorTitle;

  /**
   * Private, so a binding cannot be built from null or unrelated views; the parameters follow the
   * field order, and bind passes its locals in exactly that order.
   */
  private ActivityAiAdvisorChatBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnAiAdvisorBack, @NonNull TextView btnAiAdvisorManage,
      @NonNull TextView btnAiAdvisorSend, @NonNull TextView chipRepairCode,
      @NonNull TextView chipRepairCooling, @NonNull TextView chipRepairMaterial,
      @NonNull TextView chipRepairSafety, @NonNull EditText etAiAdvisorInput,
      @NonNull ImageView ivAiAdvisorMode, @NonNull LinearLayout layoutAiAdvisorHeader,
      @NonNull LinearLayout layoutAiAdvisorInputBar,
      @NonNull HorizontalScrollView layoutAiAdvisorQuickQuestions,
      @NonNull LinearLayout layoutAiAdvisorRoot, @NonNull RecyclerView rvAiAdvisorChat,
      @NonNull TextView tvAiAdvisorCaveat, @NonNull TextView tvAiAdvisorChecklist,
      @NonNull TextView tvAiAdvisorHeader, @NonNull TextView tvAiAdvisorInputTip,
      @NonNull TextView tvAiAdvisorSummary, @NonNull TextView tvAiAdvisorTitle) {
    this.rootView = rootView;
    this.btnAiAdvisorBack = btnAiAdvisorBack;
    this.btnAiAdvisorManage = btnAiAdvisorManage;
    this.btnAiAdvisorSend = btnAiAdvisorSend;
    this.chipRepairCode = chipRepairCode;
    this.chipRepairCooling = chipRepairCooling;
    this.chipRepairMaterial = chipRepairMaterial;
    this.chipRepairSafety = chipRepairSafety;
    this.etAiAdvisorInput = etAiAdvisorInput;
    this.ivAiAdvisorMode = ivAiAdvisorMode;
    this.layoutAiAdvisorHeader = layoutAiAdvisorHeader;
    this.layoutAiAdvisorInputBar = layoutAiAdvisorInputBar;
    this.layoutAiAdvisorQuickQuestions = layoutAiAdvisorQuickQuestions;
    this.layoutAiAdvisorRoot = layoutAiAdvisorRoot;
    this.rvAiAdvisorChat = rvAiAdvisorChat;
    this.tvAiAdvisorCaveat = tvAiAdvisorCaveat;
    this.tvAiAdvisorChecklist = tvAiAdvisorChecklist;
    this.tvAiAdvisorHeader = tvAiAdvisorHeader;
    this.tvAiAdvisorInputTip = tvAiAdvisorInputTip;
    this.tvAiAdvisorSummary = tvAiAdvisorSummary;
    this.tvAiAdvisorTitle = tvAiAdvisorTitle;
  }

  /**
   * The return type is narrowed to LinearLayout, so callers can use LinearLayout methods on the
   * root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiAdvisorChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout parameters for, so
    // the root's layout attributes take effect only once the view is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiAdvisorChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true; parent is
    // passed only so the root gets layout parameters suited to it, and attaching is done by hand
    // below so the method can still bind and return the inflated root.
    View root = inflater.inflate(R.layout.activity_ai_advisor_chat, parent, false);
    // Passing true with a null parent fails with a NullPointerException here, so attachToParent
    // may be true only when parent is non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional attach, so if a child is missing, the exception is thrown
    // after the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAiAdvisorChatBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so when a check breaks out of the labelled block, id
    // still names the view that came back null.
    int id;
    // The labelled block is the single exit for every failed lookup: leaving it without returning
    // means some view was null, and control falls through to the throw at the end.
    missingId: {
      // Lookups run in this order and stop at the first null, so if both btnAiAdvisorBack and
      // tvAiAdvisorTitle were missing, the error would name btnAiAdvisorBack.
      id = R.id.btnAiAdvisorBack;
      ImageView btnAiAdvisorBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorBack == null) {
        break missingId;
      }

      id = R.id.btnAiAdvisorManage;
      TextView btnAiAdvisorManage = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorManage == null) {
        break missingId;
      }

      id = R.id.btnAiAdvisorSend;
      TextView btnAiAdvisorSend = ViewBindings.findChildViewById(rootView, id);
      if (btnAiAdvisorSend == null) {
        break missingId;
      }

      id = R.id.chipRepairCode;
      TextView chipRepairCode = ViewBindings.findChildViewById(rootView, id);
      if (chipRepairCode == null) {
        break missingId;
      }

      id = R.id.chipRepairCooling;
      TextView chipRepairCooling = ViewBindings.findChildViewById(rootView, id);
      if (chipRepairCooling == null) {
        break missingId;
      }

      id = R.id.chipRepairMaterial;
      TextView chipRepairMaterial = ViewBindings.findChildViewById(rootView, id);
      if (chipRepairMaterial == null) {
        break missingId;
      }

      id = R.id.chipRepairSafety;
      TextView chipRepairSafety = ViewBindings.findChildViewById(rootView, id);
      if (chipRepairSafety == null) {
        break missingId;
      }

      id = R.id.etAiAdvisorInput;
      EditText etAiAdvisorInput = ViewBindings.findChildViewById(rootView, id);
      if (etAiAdvisorInput == null) {
        break missingId;
      }

      id = R.id.ivAiAdvisorMode;
      ImageView ivAiAdvisorMode = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAdvisorMode == null) {
        break missingId;
      }

      id = R.id.layoutAiAdvisorHeader;
      LinearLayout layoutAiAdvisorHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiAdvisorHeader == null) {
        break missingId;
      }

      id = R.id.layoutAiAdvisorInputBar;
      LinearLayout layoutAiAdvisorInputBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiAdvisorInputBar == null) {
        break missingId;
      }

      id = R.id.layoutAiAdvisorQuickQuestions;
      HorizontalScrollView layoutAiAdvisorQuickQuestions = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiAdvisorQuickQuestions == null) {
        break missingId;
      }

      // The root is not looked up by id but cast directly, so if the root is not a LinearLayout a
      // ClassCastException is thrown here, before any of the lookups that follow.
      LinearLayout layoutAiAdvisorRoot = (LinearLayout) rootView;

      id = R.id.rvAiAdvisorChat;
      RecyclerView rvAiAdvisorChat = ViewBindings.findChildViewById(rootView, id);
      if (rvAiAdvisorChat == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorCaveat;
      TextView tvAiAdvisorCaveat = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorCaveat == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorChecklist;
      TextView tvAiAdvisorChecklist = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorChecklist == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorHeader;
      TextView tvAiAdvisorHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorHeader == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorInputTip;
      TextView tvAiAdvisorInputTip = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorInputTip == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorSummary;
      TextView tvAiAdvisorSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorSummary == null) {
        break missingId;
      }

      id = R.id.tvAiAdvisorTitle;
      TextView tvAiAdvisorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvisorTitle == null) {
        break missingId;
      }

      // Reached only when all lookups above found their view, so every argument meets the @NonNull
      // annotations on the fields.
      return new ActivityAiAdvisorChatBinding((LinearLayout) rootView, btnAiAdvisorBack,
          btnAiAdvisorManage, btnAiAdvisorSend, chipRepairCode, chipRepairCooling,
          chipRepairMaterial, chipRepairSafety, etAiAdvisorInput, ivAiAdvisorMode,
          layoutAiAdvisorHeader, layoutAiAdvisorInputBar, layoutAiAdvisorQuickQuestions,
          layoutAiAdvisorRoot, rvAiAdvisorChat, tvAiAdvisorCaveat, tvAiAdvisorChecklist,
          tvAiAdvisorHeader, tvAiAdvisorInputTip, tvAiAdvisorSummary, tvAiAdvisorTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // identifies the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise on bind for every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
