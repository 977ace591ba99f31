/*
 * Gives typed, final handles to each widget of the dialog_send_message_list layout plus one
 * bindable DialogSendMessageList variable, and offers static factories that create or attach the
 * binding. The class is abstract: a subclass fills the widget fields through the protected
 * constructor and implements setViewmodel, while getViewmodel reads the shared mViewmodel field.
 * Every inflate and bind overload ends in a ViewDataBinding call keyed by
 * R.layout.dialog_send_message_list; the non-deprecated overloads only add
 * DataBindingUtil.getDefaultComponent() and forward to the deprecated ones.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;
import com.draratia.peaceofmind.patient.pages.DialogSendMessageList;

/**
 * Each widget field is assigned once in the constructor and never reassigned, so code holding the
 * binding can keep references to them for the binding's whole life.
 */
@SuppressWarnings("unchecked")
public abstract class DialogSendMessageListBinding extends ViewDataBinding {
  @NonNull
  public final Button activityMessageSendButton;

  @NonNull
  public final AppCompatSpinner activityMessageValueSpinner;

  @NonNull
  public final AppCompatCheckBox batteryMessageChargingCheckBox;

  @NonNull
  public final AppCompatCheckBox batteryMessagePluggedCheckBox;

  @NonNull
  public final Button batteryMessageSendButton;

  @NonNull
  public final EditText batteryMessageValueEditText;

  @NonNull
  public final Button beaconMessageSendButton;

  @NonNull
  public final EditText beaconMessageValueEditText;

  @NonNull
  public final EditText environmentMessageLightEditText;

  @NonNull
  public final EditText environmentMessagePressureEditText;

  @NonNull
  public final Button environmentMessageSendButton;

  @NonNull
  public final Button extremeWeatherMessageSendButton;

  @NonNull
  public final Button fallMessageSendButton;

  @NonNull
  public final EditText fallMessageValueEditText;

  @NonNull
  public final Button fitnessMessageSendButton;

  @NonNull
  public final EditText gpsMessageLatitudeEditText;

  @NonNull
  public final EditText gpsMessageLongitudeEditText;

  @NonNull
  public final Button gpsMessageSendButton;

  @NonNull
  public final EditText inactivityMessageHoursEditText;

  @NonNull
  public final Button inactivityMessageSendButton;

  @NonNull
  public final EditText locationChangeLongitudeEditText;

  @NonNull
  public final EditText locationChangeMessageLatitudeEditText;

  @NonNull
  public final Button locationChangeMessageSendButton;

  @NonNull
  public final Button networkStatusMessageSendButton;

  @NonNull
  public final AppCompatSpinner networkStatusSpinner;

  @NonNull
  public final AppCompatSpinner networkTypeSpinner;

  @NonNull
  public final Button nightMotionMessageSendButton;

  @NonNull
  public final Button poorSleepMessageSendButton;

  @NonNull
  public final EditText poorSleepMessageValueEditText;

  /**
   * Declared as a plain TextView, unlike the input and button fields; the binding attaches no
   * click listener to it.
   */
  @NonNull
  public final TextView sendDialogMainText;

  @NonNull
  public final Button serviceLifecycleMessageSendButton;

  @NonNull
  public final EditText stressMessageLevelEditText;

  @NonNull
  public final Button stressMessageSendButton;

  @NonNull
  public final Button weatherMessageSendButton;

  @NonNull
  public final EditText weatherMessageTemperatureEditText;

  @NonNull
  public final AppCompatCheckBox wornMessageCheckBox;

  @NonNull
  public final Button wornMessageSendButton;

  /**
   * Read by the subclass's click handlers at the moment of each click, not at bind time; it stays
   * null until setViewmodel runs, and while it is null those handlers do nothing.
   */
  @Bindable
  protected DialogSendMessageList mViewmodel;

  /**
   * Parameters follow the field order, and many share a type: there are seventeen Buttons and
   * thirteen EditTexts. Swapping two arguments of the same type still compiles but attaches the
   * wrong widget to a field. _root is the inflated root view and _localFieldCount is passed
   * straight to ViewDataBinding.
   */
  protected DialogSendMessageListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button activityMessageSendButton, AppCompatSpinner activityMessageValueSpinner,
      AppCompatCheckBox batteryMessageChargingCheckBox,
      AppCompatCheckBox batteryMessagePluggedCheckBox, Button batteryMessageSendButton,
      EditText batteryMessageValueEditText, Button beaconMessageSendButton,
      EditText beaconMessageValueEditText, EditText environmentMessageLightEditText,
      EditText environmentMessagePressureEditText, Button environmentMessageSendButton,
      Button extremeWeatherMessageSendButton, Button fallMessageSendButton,
      EditText fallMessageValueEditText, Button fitnessMessageSendButton,
      EditText gpsMessageLatitudeEditText, EditText gpsMessageLongitudeEditText,
      Button gpsMessageSendButton, EditText inactivityMessageHoursEditText,
      Button inactivityMessageSendButton, EditText locationChangeLongitudeEditText,
      EditText locationChangeMessageLatitudeEditText, Button locationChangeMessageSendButton,
      Button networkStatusMessageSendButton, AppCompatSpinner networkStatusSpinner,
      AppCompatSpinner networkTypeSpinner, Button nightMotionMessageSendButton,
      Button poorSleepMessageSendButton, EditText poorSleepMessageValueEditText,
      TextView sendDialogMainText, Button serviceLifecycleMessageSendButton,
      EditText stressMessageLevelEditText, Button stressMessageSendButton,
      Button weatherMessageSendButton, EditText weatherMessageTemperatureEditText,
      AppCompatCheckBox wornMessageCheckBox, Button wornMessageSendButton) {
    // Hands the component, root and observed-field count to ViewDataBinding; the assignments below
    // only store references and change no view state.
    super(_bindingComponent, _root, _localFieldCount);
    this.activityMessageSendButton = activityMessageSendButton;
    this.activityMessageValueSpinner = activityMessageValueSpinner;
    this.batteryMessageChargingCheckBox = batteryMessageChargingCheckBox;
    this.batteryMessagePluggedCheckBox = batteryMessagePluggedCheckBox;
    this.batteryMessageSendButton = batteryMessageSendButton;
    this.batteryMessageValueEditText = batteryMessageValueEditText;
    this.beaconMessageSendButton = beaconMessageSendButton;
    this.beaconMessageValueEditText = beaconMessageValueEditText;
    this.environmentMessageLightEditText = environmentMessageLightEditText;
    this.environmentMessagePressureEditText = environmentMessagePressureEditText;
    this.environmentMessageSendButton = environmentMessageSendButton;
    this.extremeWeatherMessageSendButton = extremeWeatherMessageSendButton;
    this.fallMessageSendButton = fallMessageSendButton;
    this.fallMessageValueEditText = fallMessageValueEditText;
    this.fitnessMessageSendButton = fitnessMessageSendButton;
    this.gpsMessageLatitudeEditText = gpsMessageLatitudeEditText;
    this.gpsMessageLongitudeEditText = gpsMessageLongitudeEditText;
    this.gpsMessageSendButton = gpsMessageSendButton;
    this.inactivityMessageHoursEditText = inactivityMessageHoursEditText;
    this.inactivityMessageSendButton = inactivityMessageSendButton;
    this.locationChangeLongitudeEditText = locationChangeLongitudeEditText;
    this.locationChangeMessageLatitudeEditText = locationChangeMessageLatitudeEditText;
    this.locationChangeMessageSendButton = locationChangeMessageSendButton;
    this.networkStatusMessageSendButton = networkStatusMessageSendButton;
    this.networkStatusSpinner = networkStatusSpinner;
    this.networkTypeSpinner = networkTypeSpinner;
    this.nightMotionMessageSendButton = nightMotionMessageSendButton;
    this.poorSleepMessageSendButton = poorSleepMessageSendButton;
    this.poorSleepMessageValueEditText = poorSleepMessageValueEditText;
    this.sendDialogMainText = sendDialogMainText;
    this.serviceLifecycleMessageSendButton = serviceLifecycleMessageSendButton;
    this.stressMessageLevelEditText = stressMessageLevelEditText;
    this.stressMessageSendButton = stressMessageSendButton;
    this.weatherMessageSendButton = weatherMessageSendButton;
    this.weatherMessageTemperatureEditText = weatherMessageTemperatureEditText;
    this.wornMessageCheckBox = wornMessageCheckBox;
    this.wornMessageSendButton = wornMessageSendButton;
  }

  /**
   * The subclass stores the value in mViewmodel and schedules a rebind; passing null leaves every
   * send-button click with nothing to call.
   */
  public abstract void setViewmodel(DialogSendMessageList viewmodel);

  /**
   * Returns the last value given to setViewmodel, or null if none has been set.
   */
  public DialogSendMessageList getViewmodel() {
    return mViewmodel;
  }

  /**
   * With attachToRoot true the new views are added to root; with false root only supplies layout
   * parameters, and root may be null.
   */
  @NonNull
  public static DialogSendMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogSendMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates by layout id and returns the binding mapped to that layout, so this
    // layout id must be the one this class was made for.
    return ViewDataBinding.<DialogSendMessageListBinding>inflateInternal(inflater, R.layout.dialog_send_message_list, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add the returned root view
   * to a hierarchy itself.
   */
  @NonNull
  public static DialogSendMessageListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogSendMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the four-argument overload with a null root and attachToRoot false.
    return ViewDataBinding.<DialogSendMessageListBinding>inflateInternal(inflater, R.layout.dialog_send_message_list, null, false, component);
  }

  /**
   * Binds an already inflated view tree instead of inflating a new one; view should be the root of
   * a dialog_send_message_list layout.
   */
  public static DialogSendMessageListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogSendMessageListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast to this type relies on the layout id mapping to this binding class.
    return (DialogSendMessageListBinding)bind(component, view, R.layout.dialog_send_message_list);
  }
}
