/*
 * Declares the data-binding base type for the new pairing popup: eight final fields for its named
 * children, plus static factories that inflate or bind the popup layout. Every factory goes
 * through ViewDataBinding, which returns a concrete subclass such as NewPairingPopupBindingImpl
 * that fills these fields through the protected constructor. Overloads without a component
 * argument pass DataBindingUtil's default component to the deprecated overloads that take it
 * explicitly.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;

public abstract class NewPairingPopupBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout ViewHideAllElements;

  @NonNull
  public final ImageView mainLogo;

  @NonNull
  public final AppCompatButton newPairingPopupCloseButton;

  @NonNull
  public final AppCompatCheckBox newPairingPopupDoNotShowCheck;

  @NonNull
  public final TextView newPairingPopupTextBody1;

  @NonNull
  public final TextView newPairingPopupTextBody2;

  @NonNull
  public final TextView newPairingPopupTextBody3;

  @NonNull
  public final TextView newPairingPopupTextTitle;

  /**
   * Protected, so only subclasses construct it; the component, root and local field count go
   * unchanged to ViewDataBinding, and each child view is stored once.
   */
  protected NewPairingPopupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout ViewHideAllElements, ImageView mainLogo,
      AppCompatButton newPairingPopupCloseButton, AppCompatCheckBox newPairingPopupDoNotShowCheck,
      TextView newPairingPopupTextBody1, TextView newPairingPopupTextBody2,
      TextView newPairingPopupTextBody3, TextView newPairingPopupTextTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ViewHideAllElements = ViewHideAllElements;
    this.mainLogo = mainLogo;
    this.newPairingPopupCloseButton = newPairingPopupCloseButton;
    this.newPairingPopupDoNotShowCheck = newPairingPopupDoNotShowCheck;
    this.newPairingPopupTextBody1 = newPairingPopupTextBody1;
    this.newPairingPopupTextBody2 = newPairingPopupTextBody2;
    this.newPairingPopupTextBody3 = newPairingPopupTextBody3;
    this.newPairingPopupTextTitle = newPairingPopupTextTitle;
  }

  @NonNull
  public static NewPairingPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NewPairingPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment; the explicit type argument gives back the binding
    // already typed for this layout.
    return ViewDataBinding.<NewPairingPopupBinding>inflateInternal(inflater, R.layout.new_pairing_popup, null, false, component);
  }

  @NonNull
  public static NewPairingPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NewPairingPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, root must be non-null and receives the inflated view.
    return ViewDataBinding.<NewPairingPopupBinding>inflateInternal(inflater, R.layout.new_pairing_popup, root, attachToRoot, component);
  }

  public static NewPairingPopupBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static NewPairingPopupBinding bind(@NonNull View view, @Nullable Object component) {
    // bind is given the popup's layout id to pick the matching binding; the cast succeeds only
    // when view came from new_pairing_popup.
    return (NewPairingPopupBinding)bind(component, view, R.layout.new_pairing_popup);
  }
}
