/*
 * Wraps one calendar day cell, a FrameLayout root with a single main TextView, made either by
 * inflating R.layout.custom_calendar_day or by binding an existing view.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class CustomCalendarDayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView calendarDayMainText;

  private CustomCalendarDayBinding(@NonNull FrameLayout rootView,
      @NonNull TextView calendarDayMainText) {
    this.rootView = rootView;
    this.calendarDayMainText = calendarDayMainText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomCalendarDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that bind gets the cell root itself; the root is added to parent only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.custom_calendar_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomCalendarDayBinding bind(@NonNull View rootView) {
    int id;
    // If calendar_day_main_text is absent, id still holds it, and the exception below names it by
    // resource name.
    missingId: {
      id = R.id.calendar_day_main_text;
      TextView calendarDayMainText = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayMainText == null) {
        break missingId;
      }

      // The root cast assumes the cell layout's top element is a FrameLayout.
      return new CustomCalendarDayBinding((FrameLayout) rootView, calendarDayMainText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
