/*
 * Declares the data-binding wrapper for the dialog_disable_providers layout. It holds public final
 * references to the layout's twenty-one checkboxes, four buttons, two TextViews and a guideline,
 * plus a bindable DialogDisableProviders viewmodel. The class is abstract: a concrete subclass
 * supplies setViewmodel, and instances come from the static inflate and bind methods. Those pass
 * the layout id to ViewDataBinding's inflateInternal or bind and cast the result. Overloads
 * without a component argument pass DataBindingUtil.getDefaultComponent(), so every path ends in
 * the deprecated component-taking variants.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;
import com.draratia.peaceofmind.patient.pages.DialogDisableProviders;

public abstract class DialogDisableProvidersBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkboxActivityMessage;

  @NonNull
  public final CheckBox checkboxBatteryMessage;

  @NonNull
  public final CheckBox checkboxBeaconMessage;

  @NonNull
  public final CheckBox checkboxDisableLocationReader;

  @NonNull
  public final CheckBox checkboxEnvironmentMessage;

  @NonNull
  public final CheckBox checkboxExtremeWeatherMessage;

  @NonNull
  public final CheckBox checkboxFallMessage;

  @NonNull
  public final CheckBox checkboxFitnessMessage;

  @NonNull
  public final CheckBox checkboxGPSMessage;

  @NonNull
  public final CheckBox checkboxHeartbeatMessage;

  @NonNull
  public final CheckBox checkboxInactivityMessage;

  @NonNull
  public final CheckBox checkboxLocationChangeMessage;

  @NonNull
  public final CheckBox checkboxNetworkStatusMessage;

  @NonNull
  public final CheckBox checkboxNightMotionMessage;

  @NonNull
  public final CheckBox checkboxPoorSleepMessage;

  @NonNull
  public final CheckBox checkboxServiceLifecycleMessage;

  @NonNull
  public final CheckBox checkboxStressMessage;

  @NonNull
  public final CheckBox checkboxSystemInfoMessage;

  @NonNull
  public final CheckBox checkboxSystemStatusMessage;

  @NonNull
  public final CheckBox checkboxWeatherMessage;

  @NonNull
  public final CheckBox checkboxWornMessage;

  @NonNull
  public final Button debugCheckAllButton;

  @NonNull
  public final Button debugClearAllButton;

  @NonNull
  public final TextView disableReadersText;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TextView mainTextDisableProvider;

  @NonNull
  public final Button messageSentCloseButton;

  @NonNull
  public final Button messageSentShareButton;

  @Bindable
  protected DialogDisableProviders mViewmodel;

  /**
   * Receives views that were already found; the constructor only stores them, and it does not
   * check them for null.
   */
  protected DialogDisableProvidersBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox checkboxActivityMessage, CheckBox checkboxBatteryMessage,
      CheckBox checkboxBeaconMessage, CheckBox checkboxDisableLocationReader,
      CheckBox checkboxEnvironmentMessage, CheckBox checkboxExtremeWeatherMessage,
      CheckBox checkboxFallMessage, CheckBox checkboxFitnessMessage, CheckBox checkboxGPSMessage,
      CheckBox checkboxHeartbeatMessage, CheckBox checkboxInactivityMessage,
      CheckBox checkboxLocationChangeMessage, CheckBox checkboxNetworkStatusMessage,
      CheckBox checkboxNightMotionMessage, CheckBox checkboxPoorSleepMessage,
      CheckBox checkboxServiceLifecycleMessage, CheckBox checkboxStressMessage,
      CheckBox checkboxSystemInfoMessage, CheckBox checkboxSystemStatusMessage,
      CheckBox checkboxWeatherMessage, CheckBox checkboxWornMessage, Button debugCheckAllButton,
      Button debugClearAllButton, TextView disableReadersText, Guideline guideline,
      TextView mainTextDisableProvider, Button messageSentCloseButton,
      Button messageSentShareButton) {
    // _localFieldCount is forwarded unchanged; ViewDataBinding keeps one observer slot per local
    // field. The root view is also held by ViewDataBinding, whose getRoot returns it, so this
    // class keeps no root field of its own.
    super(_bindingComponent, _root, _localFieldCount);
    this.checkboxActivityMessage = checkboxActivityMessage;
    this.checkboxBatteryMessage = checkboxBatteryMessage;
    this.checkboxBeaconMessage = checkboxBeaconMessage;
    this.checkboxDisableLocationReader = checkboxDisableLocationReader;
    this.checkboxEnvironmentMessage = checkboxEnvironmentMessage;
    this.checkboxExtremeWeatherMessage = checkboxExtremeWeatherMessage;
    this.checkboxFallMessage = checkboxFallMessage;
    this.checkboxFitnessMessage = checkboxFitnessMessage;
    this.checkboxGPSMessage = checkboxGPSMessage;
    this.checkboxHeartbeatMessage = checkboxHeartbeatMessage;
    this.checkboxInactivityMessage = checkboxInactivityMessage;
    this.checkboxLocationChangeMessage = checkboxLocationChangeMessage;
    this.checkboxNetworkStatusMessage = checkboxNetworkStatusMessage;
    this.checkboxNightMotionMessage = checkboxNightMotionMessage;
    this.checkboxPoorSleepMessage = checkboxPoorSleepMessage;
    this.checkboxServiceLifecycleMessage = checkboxServiceLifecycleMessage;
    this.checkboxStressMessage = checkboxStressMessage;
    this.checkboxSystemInfoMessage = checkboxSystemInfoMessage;
    this.checkboxSystemStatusMessage = checkboxSystemStatusMessage;
    this.checkboxWeatherMessage = checkboxWeatherMessage;
    this.checkboxWornMessage = checkboxWornMessage;
    this.debugCheckAllButton = debugCheckAllButton;
    this.debugClearAllButton = debugClearAllButton;
    this.disableReadersText = disableReadersText;
    this.guideline = guideline;
    this.mainTextDisableProvider = mainTextDisableProvider;
    this.messageSentCloseButton = messageSentCloseButton;
    this.messageSentShareButton = messageSentShareButton;
  }

  /**
   * Abstract, so whatever happens when a viewmodel is assigned is defined only by a concrete
   * subclass.
   */
  public abstract void setViewmodel(@Nullable DialogDisableProviders viewmodel);

  @Nullable
  public DialogDisableProviders getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static DialogDisableProvidersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default DataBindingComponent, which stays null unless one was set
    // through DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogDisableProvidersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The explicit type argument fixes the generic return type. inflateInternal inflates the
    // layout and creates the binding that belongs to this layout id.
    return ViewDataBinding.<DialogDisableProvidersBinding>inflateInternal(inflater, R.layout.dialog_disable_providers, root, attachToRoot, component);
  }

  @NonNull
  public static DialogDisableProvidersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogDisableProvidersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the parent-taking overload, but with a null root and no attachment, so the returned
    // view is detached and gets no container LayoutParams.
    return ViewDataBinding.<DialogDisableProvidersBinding>inflateInternal(inflater, R.layout.dialog_disable_providers, null, false, component);
  }

  public static DialogDisableProvidersBinding bind(@NonNull View view) {
    // Binds an existing view that was already inflated from this layout, using the default
    // component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogDisableProvidersBinding bind(@NonNull View view, @Nullable Object component) {
    // The static ViewDataBinding.bind returns the general binding type. The cast here holds only
    // when the view belongs to dialog_disable_providers.
    return (DialogDisableProvidersBinding)bind(component, view, R.layout.dialog_disable_providers);
  }
}
