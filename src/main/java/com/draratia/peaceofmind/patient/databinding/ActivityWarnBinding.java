/*
 * Declares the warning screen's binding: three buttons, a checkbox and two text views as public
 * final fields, plus a bindable view-model reference whose setter a subclass supplies. Every
 * static inflate and bind method goes through ViewDataBinding, using the default binding component
 * unless one is given. The object returned is the concrete binding built for
 * R.layout.activity_warn.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;
import com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity;

public abstract class ActivityWarnBinding extends ViewDataBinding {
  @NonNull
  public final Button BatterySettings;

  @NonNull
  public final Button ButtonContinue;

  @NonNull
  public final Button ButtonLearnHow;

  @NonNull
  public final CheckBox CheckboxConfirm;

  @NonNull
  public final TextView TextCheckbox;

  @NonNull
  public final TextView disableBattery;

  /**
   * Written by the subclass's setViewmodel and returned unchanged by getViewmodel; it stays null
   * until set.
   */
  @Bindable
  protected ViewModelMainActivity mViewmodel;

  /**
   * _localFieldCount tells the base class how many observable fields the subclass will register.
   */
  protected ActivityWarnBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button BatterySettings, Button ButtonContinue, Button ButtonLearnHow,
      CheckBox CheckboxConfirm, TextView TextCheckbox, TextView disableBattery) {
    super(_bindingComponent, _root, _localFieldCount);
    this.BatterySettings = BatterySettings;
    this.ButtonContinue = ButtonContinue;
    this.ButtonLearnHow = ButtonLearnHow;
    this.CheckboxConfirm = CheckboxConfirm;
    this.TextCheckbox = TextCheckbox;
    this.disableBattery = disableBattery;
  }

  public abstract void setViewmodel(@Nullable ViewModelMainActivity viewmodel);

  @Nullable
  public ViewModelMainActivity getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ActivityWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_warn and builds its binding, following root and
    // attachToRoot.
    return ViewDataBinding.<ActivityWarnBinding>inflateInternal(inflater, R.layout.activity_warn, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityWarnBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityWarnBinding>inflateInternal(inflater, R.layout.activity_warn, null, false, component);
  }

  @NonNull
  public static ActivityWarnBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWarnBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view was inflated from R.layout.activity_warn.
    return (ActivityWarnBinding)bind(component, view, R.layout.activity_warn);
  }
}
