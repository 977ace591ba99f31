/*
 * Holds direct references to the thirty-four child views of the dialog_daily_summary layout, whose
 * root is a ConstraintLayout. Callers reach the date text, step count, activity percentage, the
 * time texts, the PatientBarChart and the close button without searching the view tree again. Both
 * inflate overloads end in bind. bind resolves every id in a fixed order and casts each result to
 * its field's declared type. It constructs the binding only when all of them are present; the
 * first absent one stops binding with a NullPointerException carrying that id's resource name.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;
import com.draratia.peaceofmind.patient.chart.PatientBarChart;

public final class DialogDailySummaryBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the inflated root to that class, so getRoot can
   * return it without a further cast by the caller.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView activityAtGlanceTitle;

  @NonNull
  public final View activityHorizontalSeparator;

  @NonNull
  public final View bottomSeparator;

  @NonNull
  public final FrameLayout dailyContentFrame;

  @NonNull
  public final AppCompatButton dailyDetailClose;

  @NonNull
  public final ConstraintLayout dailyDialogBottomFrame;

  @NonNull
  public final CardView dailyFitTodayAtGlance;

  @NonNull
  public final View dailyStepHorizontalSeparator;

  @NonNull
  public final TextView dailySummaryDialogMainDateText;

  @NonNull
  public final TextView stepsAtGlanceTitle;

  /**
   * The only field whose type comes from this app. The view inflated under this id must be a
   * PatientBarChart or a subclass, or the implicit cast in bind fails.
   */
  @NonNull
  public final PatientBarChart summary24HourChart;

  @NonNull
  public final CardView summaryActivityCard;

  @NonNull
  public final TextView summaryActivityPercent;

  @NonNull
  public final TextView summaryActivityPercentLabel;

  @NonNull
  public final CardView summaryCardHourlySteps;

  @NonNull
  public final ConstraintLayout summaryDialogTitleFrame;

  @NonNull
  public final ImageView summaryFitnessArrow;

  @NonNull
  public final FrameLayout summaryFitnessArrowFrame;

  @NonNull
  public final ImageView summaryFitnessImage;

  @NonNull
  public final FrameLayout summaryFitnessImageFrame;

  @NonNull
  public final TextView summaryHourlyStepsTitle;

  @NonNull
  public final TextView summaryMainText;

  @NonNull
  public final ImageView summaryOutdoorImage;

  @NonNull
  public final FrameLayout summaryOutdoorImageFrame;

  @NonNull
  public final TextView summaryOutsideSpentTime;

  @NonNull
  public final ImageView summaryScreenTimeImage;

  @NonNull
  public final FrameLayout summaryScreenTimeImageFrame;

  @NonNull
  public final TextView summaryScreenTimeText;

  @NonNull
  public final TextView summaryStepCount;

  @NonNull
  public final ImageView summaryVehicleTimeImage;

  @NonNull
  public final FrameLayout summaryVehicleTimeImageFrame;

  @NonNull
  public final TextView summaryVehicleTimeText;

  @NonNull
  public final View todayHorizontalSeparator;

  @NonNull
  public final View todayVerticalSeparator;

  /**
   * Private, so all construction goes through bind, which passes only views it has already found;
   * every field is therefore non-null for the binding's whole life.
   */
  private DialogDailySummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView activityAtGlanceTitle, @NonNull View activityHorizontalSeparator,
      @NonNull View bottomSeparator, @NonNull FrameLayout dailyContentFrame,
      @NonNull AppCompatButton dailyDetailClose,
      @NonNull ConstraintLayout dailyDialogBottomFrame, @NonNull CardView dailyFitTodayAtGlance,
      @NonNull View dailyStepHorizontalSeparator, @NonNull TextView dailySummaryDialogMainDateText,
      @NonNull TextView stepsAtGlanceTitle, @NonNull PatientBarChart summary24HourChart,
      @NonNull CardView summaryActivityCard, @NonNull TextView summaryActivityPercent,
      @NonNull TextView summaryActivityPercentLabel, @NonNull CardView summaryCardHourlySteps,
      @NonNull ConstraintLayout summaryDialogTitleFrame, @NonNull ImageView summaryFitnessArrow,
      @NonNull FrameLayout summaryFitnessArrowFrame, @NonNull ImageView summaryFitnessImage,
      @NonNull FrameLayout summaryFitnessImageFrame, @NonNull TextView summaryHourlyStepsTitle,
      @NonNull TextView summaryMainText, @NonNull ImageView summaryOutdoorImage,
      @NonNull FrameLayout summaryOutdoorImageFrame, @NonNull TextView summaryOutsideSpentTime,
      @NonNull ImageView summaryScreenTimeImage,
      @NonNull FrameLayout summaryScreenTimeImageFrame, @NonNull TextView summaryScreenTimeText,
      @NonNull TextView summaryStepCount, @NonNull ImageView summaryVehicleTimeImage,
      @NonNull FrameLayout summaryVehicleTimeImageFrame,
      @NonNull TextView summaryVehicleTimeText, @NonNull View todayHorizontalSeparator,
      @NonNull View todayVerticalSeparator) {
    this.rootView = rootView;
    this.activityAtGlanceTitle = activityAtGlanceTitle;
    this.activityHorizontalSeparator = activityHorizontalSeparator;
    this.bottomSeparator = bottomSeparator;
    this.dailyContentFrame = dailyContentFrame;
    this.dailyDetailClose = dailyDetailClose;
    this.dailyDialogBottomFrame = dailyDialogBottomFrame;
    this.dailyFitTodayAtGlance = dailyFitTodayAtGlance;
    this.dailyStepHorizontalSeparator = dailyStepHorizontalSeparator;
    this.dailySummaryDialogMainDateText = dailySummaryDialogMainDateText;
    this.stepsAtGlanceTitle = stepsAtGlanceTitle;
    this.summary24HourChart = summary24HourChart;
    this.summaryActivityCard = summaryActivityCard;
    this.summaryActivityPercent = summaryActivityPercent;
    this.summaryActivityPercentLabel = summaryActivityPercentLabel;
    this.summaryCardHourlySteps = summaryCardHourlySteps;
    this.summaryDialogTitleFrame = summaryDialogTitleFrame;
    this.summaryFitnessArrow = summaryFitnessArrow;
    this.summaryFitnessArrowFrame = summaryFitnessArrowFrame;
    this.summaryFitnessImage = summaryFitnessImage;
    this.summaryFitnessImageFrame = summaryFitnessImageFrame;
    this.summaryHourlyStepsTitle = summaryHourlyStepsTitle;
    this.summaryMainText = summaryMainText;
    this.summaryOutdoorImage = summaryOutdoorImage;
    this.summaryOutdoorImageFrame = summaryOutdoorImageFrame;
    this.summaryOutsideSpentTime = summaryOutsideSpentTime;
    this.summaryScreenTimeImage = summaryScreenTimeImage;
    this.summaryScreenTimeImageFrame = summaryScreenTimeImageFrame;
    this.summaryScreenTimeText = summaryScreenTimeText;
    this.summaryStepCount = summaryStepCount;
    this.summaryVehicleTimeImage = summaryVehicleTimeImage;
    this.summaryVehicleTimeImageFrame = summaryVehicleTimeImageFrame;
    this.summaryVehicleTimeText = summaryVehicleTimeText;
    this.todayHorizontalSeparator = todayHorizontalSeparator;
    this.todayVerticalSeparator = todayVerticalSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root instance on every call; the binding never re-inflates or swaps its
    // views.
    return rootView;
  }

  @NonNull
  public static DialogDailySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes get no LayoutParams from a
    // container and the view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDailySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build LayoutParams from it. attachToRoot stays
    // false so that inflate returns the layout's own root, which bind needs, instead of the
    // parent.
    View root = inflater.inflate(R.layout.dialog_daily_summary, parent, false);
    if (attachToParent) {
      // Runs only when the caller asked for attachment, and then parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDailySummaryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name after the break.
    int id;
    // Labeled block: any failed lookup jumps past the return to the reporting code below, so the
    // thirty-four checks need no nesting or flags.
    missingId: {
      id = R.id.activity_at_glance_title;
      // findChildViewById is generic in its return type, so the cast to TextView happens at this
      // assignment. A view of another class under this id throws ClassCastException instead of
      // breaking out.
      TextView activityAtGlanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityAtGlanceTitle == null) {
        break missingId;
      }

      id = R.id.activity_horizontal_separator;
      // Separators are held as plain View, so any view class satisfies this lookup and only
      // absence fails it.
      View activityHorizontalSeparator = ViewBindings.findChildViewById(rootView, id);
      if (activityHorizontalSeparator == null) {
        break missingId;
      }

      id = R.id.bottom_separator;
      View bottomSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bottomSeparator == null) {
        break missingId;
      }

      id = R.id.daily_content_frame;
      // Checks run in this listed order, so when several ids are absent only the first is
      // reported. For example, with daily_content_frame and summary_main_text both gone, the
      // message names daily_content_frame.
      FrameLayout dailyContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (dailyContentFrame == null) {
        break missingId;
      }

      id = R.id.daily_detail_close;
      // The cast checks the class of the instance the inflater actually created for this id, which
      // must be AppCompatButton or a subclass.
      AppCompatButton dailyDetailClose = ViewBindings.findChildViewById(rootView, id);
      if (dailyDetailClose == null) {
        break missingId;
      }

      id = R.id.daily_dialog_bottom_frame;
      // Lookups search below the root at any depth, so views nested inside frames like this one
      // are found as well as direct children.
      ConstraintLayout dailyDialogBottomFrame = ViewBindings.findChildViewById(rootView, id);
      if (dailyDialogBottomFrame == null) {
        break missingId;
      }

      id = R.id.daily_fit_today_at_glance;
      CardView dailyFitTodayAtGlance = ViewBindings.findChildViewById(rootView, id);
      if (dailyFitTodayAtGlance == null) {
        break missingId;
      }

      id = R.id.daily_step_horizontal_separator;
      View dailyStepHorizontalSeparator = ViewBindings.findChildViewById(rootView, id);
      if (dailyStepHorizontalSeparator == null) {
        break missingId;
      }

      id = R.id.daily_summary_dialog_main_date_text;
      TextView dailySummaryDialogMainDateText = ViewBindings.findChildViewById(rootView, id);
      if (dailySummaryDialogMainDateText == null) {
        break missingId;
      }

      id = R.id.steps_at_glance_title;
      TextView stepsAtGlanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepsAtGlanceTitle == null) {
        break missingId;
      }

      id = R.id.summary_24_hour_chart;
      // Fails with ClassCastException, not the NullPointerException below, when the id exists but
      // holds a view that is not a PatientBarChart.
      PatientBarChart summary24HourChart = ViewBindings.findChildViewById(rootView, id);
      if (summary24HourChart == null) {
        break missingId;
      }

      id = R.id.summary_activity_card;
      CardView summaryActivityCard = ViewBindings.findChildViewById(rootView, id);
      if (summaryActivityCard == null) {
        break missingId;
      }

      id = R.id.summary_activity_percent;
      // Visibility does not matter to the lookup: a view that is hidden or gone is still found, so
      // this percent text and the label after it must both exist in the layout.
      TextView summaryActivityPercent = ViewBindings.findChildViewById(rootView, id);
      if (summaryActivityPercent == null) {
        break missingId;
      }

      id = R.id.summary_activity_percent_label;
      TextView summaryActivityPercentLabel = ViewBindings.findChildViewById(rootView, id);
      if (summaryActivityPercentLabel == null) {
        break missingId;
      }

      id = R.id.summary_card_hourly_steps;
      CardView summaryCardHourlySteps = ViewBindings.findChildViewById(rootView, id);
      if (summaryCardHourlySteps == null) {
        break missingId;
      }

      id = R.id.summary_dialog_title_frame;
      ConstraintLayout summaryDialogTitleFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryDialogTitleFrame == null) {
        break missingId;
      }

      id = R.id.summary_fitness_arrow;
      // Each image and its enclosing FrameLayout are looked up separately, so a missing frame
      // fails binding even when its image is present, and the reverse.
      ImageView summaryFitnessArrow = ViewBindings.findChildViewById(rootView, id);
      if (summaryFitnessArrow == null) {
        break missingId;
      }

      id = R.id.summary_fitness_arrow_frame;
      FrameLayout summaryFitnessArrowFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryFitnessArrowFrame == null) {
        break missingId;
      }

      id = R.id.summary_fitness_image;
      ImageView summaryFitnessImage = ViewBindings.findChildViewById(rootView, id);
      if (summaryFitnessImage == null) {
        break missingId;
      }

      id = R.id.summary_fitness_image_frame;
      FrameLayout summaryFitnessImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryFitnessImageFrame == null) {
        break missingId;
      }

      id = R.id.summary_hourly_steps_title;
      TextView summaryHourlyStepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (summaryHourlyStepsTitle == null) {
        break missingId;
      }

      id = R.id.summary_main_text;
      TextView summaryMainText = ViewBindings.findChildViewById(rootView, id);
      if (summaryMainText == null) {
        break missingId;
      }

      id = R.id.summary_outdoor_image;
      ImageView summaryOutdoorImage = ViewBindings.findChildViewById(rootView, id);
      if (summaryOutdoorImage == null) {
        break missingId;
      }

      id = R.id.summary_outdoor_image_frame;
      FrameLayout summaryOutdoorImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryOutdoorImageFrame == null) {
        break missingId;
      }

      id = R.id.summary_outside_spent_time;
      TextView summaryOutsideSpentTime = ViewBindings.findChildViewById(rootView, id);
      if (summaryOutsideSpentTime == null) {
        break missingId;
      }

      id = R.id.summary_screen_time_image;
      ImageView summaryScreenTimeImage = ViewBindings.findChildViewById(rootView, id);
      if (summaryScreenTimeImage == null) {
        break missingId;
      }

      id = R.id.summary_screen_time_image_frame;
      FrameLayout summaryScreenTimeImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryScreenTimeImageFrame == null) {
        break missingId;
      }

      id = R.id.summary_screen_time_text;
      TextView summaryScreenTimeText = ViewBindings.findChildViewById(rootView, id);
      if (summaryScreenTimeText == null) {
        break missingId;
      }

      id = R.id.summary_step_count;
      // The step count TextView is required like every other id; there is no optional lookup in
      // this method.
      TextView summaryStepCount = ViewBindings.findChildViewById(rootView, id);
      if (summaryStepCount == null) {
        break missingId;
      }

      id = R.id.summary_vehicle_time_image;
      ImageView summaryVehicleTimeImage = ViewBindings.findChildViewById(rootView, id);
      if (summaryVehicleTimeImage == null) {
        break missingId;
      }

      id = R.id.summary_vehicle_time_image_frame;
      FrameLayout summaryVehicleTimeImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (summaryVehicleTimeImageFrame == null) {
        break missingId;
      }

      id = R.id.summary_vehicle_time_text;
      TextView summaryVehicleTimeText = ViewBindings.findChildViewById(rootView, id);
      if (summaryVehicleTimeText == null) {
        break missingId;
      }

      id = R.id.today_horizontal_separator;
      View todayHorizontalSeparator = ViewBindings.findChildViewById(rootView, id);
      if (todayHorizontalSeparator == null) {
        break missingId;
      }

      id = R.id.today_vertical_separator;
      // Last check: reaching the return below means all thirty-four lookups succeeded.
      View todayVerticalSeparator = ViewBindings.findChildViewById(rootView, id);
      if (todayVerticalSeparator == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a ConstraintLayout. A different root
      // class throws ClassCastException here, after all the children were found.
      return new DialogDailySummaryBinding((ConstraintLayout) rootView, activityAtGlanceTitle,
          activityHorizontalSeparator, bottomSeparator, dailyContentFrame, dailyDetailClose,
          dailyDialogBottomFrame, dailyFitTodayAtGlance, dailyStepHorizontalSeparator,
          dailySummaryDialogMainDateText, stepsAtGlanceTitle, summary24HourChart, summaryActivityCard,
          summaryActivityPercent, summaryActivityPercentLabel, summaryCardHourlySteps,
          summaryDialogTitleFrame, summaryFitnessArrow, summaryFitnessArrowFrame, summaryFitnessImage,
          summaryFitnessImageFrame, summaryHourlyStepsTitle, summaryMainText, summaryOutdoorImage,
          summaryOutdoorImageFrame, summaryOutsideSpentTime, summaryScreenTimeImage,
          summaryScreenTimeImageFrame, summaryScreenTimeText, summaryStepCount, summaryVehicleTimeImage,
          summaryVehicleTimeImageFrame, summaryVehicleTimeText, todayHorizontalSeparator,
          todayVerticalSeparator);
    }
    // Reached only via a break, so id holds the failing lookup. getResourceName turns it into a
    // package:type/entry string, for example one ending in id/bottom_separator when that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, is what keeps bind's @NonNull return true for
    // every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
