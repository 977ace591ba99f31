/*
 * Wraps the inflated dashboard layout in an object with typed references to its root
 * ConstraintLayout and eleven named child views, so callers reach them without repeated id
 * lookups. Both inflate overloads end in bind, which finds every child by id. It then either
 * builds the object through the private constructor or throws, naming the first id not found. All
 * fields are final and set once, so a binding keeps the same views for as long as it lives.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Top view of the inflated layout; kept private and reached only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bleEnableText;

  @NonNull
  public final AppCompatButton buttonBleEnable;

  @NonNull
  public final ConstraintLayout dashboardFrameForAnimation;

  @NonNull
  public final ImageView dashboardMainImage;

  @NonNull
  public final TextView dashboardTextEncourageInstall;

  @NonNull
  public final TextView dashboardTextExplanation;

  @NonNull
  public final LinearLayout dashboardTextExplanationLayout;

  @NonNull
  public final TextView mainSigninLabel;

  @NonNull
  public final TextView mainSigninName;

  @NonNull
  public final AppCompatButton optimizationDisableButton;

  @NonNull
  public final TextView optimizationDisableText;

  /**
   * Private, so instances come only from bind, after every child has been found; each argument is
   * stored unchanged.
   */
  private FragmentDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bleEnableText, @NonNull AppCompatButton buttonBleEnable,
      @NonNull ConstraintLayout dashboardFrameForAnimation, @NonNull ImageView dashboardMainImage,
      @NonNull TextView dashboardTextEncourageInstall, @NonNull TextView dashboardTextExplanation,
      @NonNull LinearLayout dashboardTextExplanationLayout, @NonNull TextView mainSigninLabel,
      @NonNull TextView mainSigninName, @NonNull AppCompatButton optimizationDisableButton,
      @NonNull TextView optimizationDisableText) {
    this.rootView = rootView;
    this.bleEnableText = bleEnableText;
    this.buttonBleEnable = buttonBleEnable;
    this.dashboardFrameForAnimation = dashboardFrameForAnimation;
    this.dashboardMainImage = dashboardMainImage;
    this.dashboardTextEncourageInstall = dashboardTextEncourageInstall;
    this.dashboardTextExplanation = dashboardTextExplanation;
    this.dashboardTextExplanationLayout = dashboardTextExplanationLayout;
    this.mainSigninLabel = mainSigninLabel;
    this.mainSigninName = mainSigninName;
    this.optimizationDisableButton = optimizationDisableButton;
    this.optimizationDisableText = optimizationDisableText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent while still
    // returning the layout's own root; with true, inflate would return parent instead, which bind
    // could not wrap.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks every required child, so inflating a layout that lacks one fails here the same
    // way a direct bind call would.
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.ble_enable_text;
      // The search runs inside rootView's hierarchy; a null result means the layout in use has no
      // view with this id.
      TextView bleEnableText = ViewBindings.findChildViewById(rootView, id);
      if (bleEnableText == null) {
        break missingId;
      }

      id = R.id.button_ble_enable;
      AppCompatButton buttonBleEnable = ViewBindings.findChildViewById(rootView, id);
      if (buttonBleEnable == null) {
        break missingId;
      }

      id = R.id.dashboard_frame_for_animation;
      ConstraintLayout dashboardFrameForAnimation = ViewBindings.findChildViewById(rootView, id);
      if (dashboardFrameForAnimation == null) {
        break missingId;
      }

      id = R.id.dashboard_main_image;
      ImageView dashboardMainImage = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMainImage == null) {
        break missingId;
      }

      id = R.id.dashboard_text_encourage_install;
      TextView dashboardTextEncourageInstall = ViewBindings.findChildViewById(rootView, id);
      if (dashboardTextEncourageInstall == null) {
        break missingId;
      }

      id = R.id.dashboard_text_explanation;
      TextView dashboardTextExplanation = ViewBindings.findChildViewById(rootView, id);
      if (dashboardTextExplanation == null) {
        break missingId;
      }

      id = R.id.dashboard_text_explanation_layout;
      LinearLayout dashboardTextExplanationLayout = ViewBindings.findChildViewById(rootView, id);
      if (dashboardTextExplanationLayout == null) {
        break missingId;
      }

      id = R.id.main_signin_label;
      TextView mainSigninLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainSigninLabel == null) {
        break missingId;
      }

      id = R.id.main_signin_name;
      TextView mainSigninName = ViewBindings.findChildViewById(rootView, id);
      if (mainSigninName == null) {
        break missingId;
      }

      id = R.id.optimization_disable_button;
      AppCompatButton optimizationDisableButton = ViewBindings.findChildViewById(rootView, id);
      if (optimizationDisableButton == null) {
        break missingId;
      }

      id = R.id.optimization_disable_text;
      TextView optimizationDisableText = ViewBindings.findChildViewById(rootView, id);
      if (optimizationDisableText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast requires the layout's top element
      // to be a ConstraintLayout, else ClassCastException.
      return new FragmentDashboardBinding((ConstraintLayout) rootView, bleEnableText,
          buttonBleEnable, dashboardFrameForAnimation, dashboardMainImage,
          dashboardTextEncourageInstall, dashboardTextExplanation, dashboardTextExplanationLayout,
          mainSigninLabel, mainSigninName, optimizationDisableButton, optimizationDisableText);
    }
    // id still holds the last id tried, so the message names the first child not found. For
    // example, if only the BLE button is absent it reads
    // "...com.draratia.peaceofmind.patient:id/button_ble_enable".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never holds a binding with an absent
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
