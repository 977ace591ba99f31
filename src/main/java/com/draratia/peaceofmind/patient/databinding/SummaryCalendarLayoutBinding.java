/*
 * Holds typed references to the calendar summary layout: its ConstraintLayout root, the grid, two
 * header containers, previous and next buttons, and the date display. Both inflate overloads reach
 * bind, which looks up seven children in a fixed order. bind then either returns a binding or
 * throws a NullPointerException naming the first id that was not found. All fields are final, so a
 * binding keeps the same views for its lifetime.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class SummaryCalendarLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GridView calendarGrid;

  @NonNull
  public final LinearLayout calendarHeader;

  @NonNull
  public final RelativeLayout calendarHeaderLayout;

  @NonNull
  public final ImageButton calendarNextButton;

  @NonNull
  public final ImageButton calendarPrevButton;

  @NonNull
  public final LinearLayout dateDisplay;

  @NonNull
  public final TextView dateDisplayDate;

  /**
   * Private, so instances come only from bind once all seven children are found; each argument is
   * stored as given.
   */
  private SummaryCalendarLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull GridView calendarGrid, @NonNull LinearLayout calendarHeader,
      @NonNull RelativeLayout calendarHeaderLayout, @NonNull ImageButton calendarNextButton,
      @NonNull ImageButton calendarPrevButton, @NonNull LinearLayout dateDisplay,
      @NonNull TextView dateDisplayDate) {
    this.rootView = rootView;
    this.calendarGrid = calendarGrid;
    this.calendarHeader = calendarHeader;
    this.calendarHeaderLayout = calendarHeaderLayout;
    this.calendarNextButton = calendarNextButton;
    this.calendarPrevButton = calendarPrevButton;
    this.dateDisplay = dateDisplay;
    this.dateDisplayDate = dateDisplayDate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryCalendarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SummaryCalendarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives suitable layout params while returning the layout root
    // itself, which bind can wrap.
    View root = inflater.inflate(R.layout.summary_calendar_layout, parent, false);
    // attachToParent true requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryCalendarLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.calendar_grid;
      GridView calendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (calendarGrid == null) {
        break missingId;
      }

      id = R.id.calendar_header;
      LinearLayout calendarHeader = ViewBindings.findChildViewById(rootView, id);
      if (calendarHeader == null) {
        break missingId;
      }

      id = R.id.calendar_header_layout;
      RelativeLayout calendarHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (calendarHeaderLayout == null) {
        break missingId;
      }

      id = R.id.calendar_next_button;
      ImageButton calendarNextButton = ViewBindings.findChildViewById(rootView, id);
      if (calendarNextButton == null) {
        break missingId;
      }

      id = R.id.calendar_prev_button;
      ImageButton calendarPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (calendarPrevButton == null) {
        break missingId;
      }

      id = R.id.date_display;
      LinearLayout dateDisplay = ViewBindings.findChildViewById(rootView, id);
      if (dateDisplay == null) {
        break missingId;
      }

      id = R.id.date_display_date;
      TextView dateDisplayDate = ViewBindings.findChildViewById(rootView, id);
      if (dateDisplayDate == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast requires a ConstraintLayout at the
      // top of the layout.
      return new SummaryCalendarLayoutBinding((ConstraintLayout) rootView, calendarGrid,
          calendarHeader, calendarHeaderLayout, calendarNextButton, calendarPrevButton, dateDisplay,
          dateDisplayDate);
    }
    // The search stops at the first miss, so if both the grid and the header are absent, id still
    // holds calendar_grid and only that id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
