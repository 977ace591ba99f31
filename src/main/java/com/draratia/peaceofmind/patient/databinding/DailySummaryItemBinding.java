/*
 * Wraps one inflated daily_summary_item layout, whose root is a CardView, and keeps its TextView
 * and plain View children as fields so callers do not have to look them up again. Both inflate
 * overloads end in bind. bind resolves each child once and builds the binding only when both are
 * found. Otherwise it throws a NullPointerException that names the first missing id.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class DailySummaryItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView dailySummaryTime;

  @NonNull
  public final View messageColorView;

  private DailySummaryItemBinding(@NonNull CardView rootView,
      @NonNull TextView dailySummaryTime, @NonNull View messageColorView) {
    this.rootView = rootView;
    this.dailySummaryTime = dailySummaryTime;
    this.messageColorView = messageColorView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DailySummaryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no container supplies LayoutParams for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DailySummaryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout's own root rather than the parent; when
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.daily_summary_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DailySummaryItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name after the break.
    int id;
    missingId: {
      id = R.id.daily_summary_time;
      TextView dailySummaryTime = ViewBindings.findChildViewById(rootView, id);
      if (dailySummaryTime == null) {
        break missingId;
      }

      id = R.id.message_color_view;
      View messageColorView = ViewBindings.findChildViewById(rootView, id);
      if (messageColorView == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a CardView; any other class throws
      // ClassCastException here.
      return new DailySummaryItemBinding((CardView) rootView, dailySummaryTime, messageColorView);
    }
    // Reached only by a break, with id holding the id of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
