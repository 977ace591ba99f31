/*
 * Gives typed references to the fragment_daily_summary layout: a TextView and a SummaryCalendar
 * found by id, plus the FrameLayout root, which serves as both rootView and swipeRefreshHistory.
 * Inflation and bind follow the same pattern of ordered lookups, and the first missing id is
 * reported in a NullPointerException.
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
import com.draratia.peaceofmind.patient.views.SummaryCalendar;

public final class FragmentDailySummaryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView calendarInfoTextView;

  @NonNull
  public final SummaryCalendar customSummaryCalendarView;

  /**
   * Always the same object as rootView; bind assigns it from the root instead of looking it up.
   */
  @NonNull
  public final FrameLayout swipeRefreshHistory;

  private FragmentDailySummaryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView calendarInfoTextView, @NonNull SummaryCalendar customSummaryCalendarView,
      @NonNull FrameLayout swipeRefreshHistory) {
    this.rootView = rootView;
    this.calendarInfoTextView = calendarInfoTextView;
    this.customSummaryCalendarView = customSummaryCalendarView;
    this.swipeRefreshHistory = swipeRefreshHistory;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDailySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDailySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_daily_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDailySummaryBinding bind(@NonNull View rootView) {
    int id;
    // Only two views are searched for; if either lookup fails, the code breaks out with id naming
    // that view.
    missingId: {
      id = R.id.calendar_info_text_view;
      TextView calendarInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (calendarInfoTextView == null) {
        break missingId;
      }

      id = R.id.custom_summary_calendar_view;
      SummaryCalendar customSummaryCalendarView = ViewBindings.findChildViewById(rootView, id);
      if (customSummaryCalendarView == null) {
        break missingId;
      }

      // Taken from the root instead of by lookup, because findChildViewById searches only below
      // rootView. The cast means a root that is not a FrameLayout throws ClassCastException,
      // though only after both lookups have passed.
      FrameLayout swipeRefreshHistory = (FrameLayout) rootView;

      return new FragmentDailySummaryBinding((FrameLayout) rootView, calendarInfoTextView,
          customSummaryCalendarView, swipeRefreshHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
