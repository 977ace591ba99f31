/*
 * Wraps the spinner item layout: a FrameLayout root holding one AppCompatSpinner. inflate creates
 * the view and passes it to bind. bind finds the spinner by id and either builds the binding or
 * throws a NullPointerException naming the missing id.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class SpinnerItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatSpinner caregiversDeviceNameSpinner;

  private SpinnerItemBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatSpinner caregiversDeviceNameSpinner) {
    this.rootView = rootView;
    this.caregiversDeviceNameSpinner = caregiversDeviceNameSpinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps root as the layout's own top view, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerItemBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id.
    int id;
    missingId: {
      id = R.id.caregivers_device_name_spinner;
      AppCompatSpinner caregiversDeviceNameSpinner = ViewBindings.findChildViewById(rootView, id);
      if (caregiversDeviceNameSpinner == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout, else ClassCastException.
      return new SpinnerItemBinding((FrameLayout) rootView, caregiversDeviceNameSpinner);
    }
    // For example, when the spinner is absent, the message ends with
    // id/caregivers_device_name_spinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
