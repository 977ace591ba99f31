/*
 * A bar chart view that turns a list of hourly step counts into bars and labels the x axis with
 * clock hours built from the current date. showHourlyStepsBarChart builds and styles the data set
 * and axes, then scrolls to a twelve-bar window. makeLabelsForHourlyChart uses roundToNextHour to
 * produce the 24 label strings the x-axis formatter reads by index.
 */
package com.draratia.peaceofmind.patient.chart

import android.content.Context
import android.util.AttributeSet

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.sharedlibrary.utils.toShortTimeString
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import org.koin.core.component.KoinComponent
import org.threeten.bp.LocalDateTime

/**
 * @description Uses third party MpAndroidChart lib to provide custom bar chart of step data.
 *
 */
class PatientBarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BarChart(context, attrs, defStyleAttr), KoinComponent {

    //region bar chart

    /**
     * @description Uses the library MPAndroidChart to display bar chart of intra-day steps.
     */
    fun showHourlyStepsBarChart(hourlySteps: List<Int>?) {
        // Null or empty input returns early and leaves any earlier chart data in place.
        if (hourlySteps == null || hourlySteps.isEmpty()) return

        val barEntries = ArrayList<BarEntry>()
        val stepLabels = makeLabelsForHourlyChart()
        val formatter = IndexAxisValueFormatter(stepLabels)

        // Each count goes at x equal to its list index, so the bar at x = 3 is labelled with
        // stepLabels[3].
        for ((i, stepCount) in hourlySteps.withIndex()) {
            barEntries.add(BarEntry(i.toFloat(), stepCount.toFloat()))
        }

        val barDataSet = BarDataSet(barEntries, context.getString(R.string.steps_count_24))
        barDataSet.color = context.getColor(R.color.colorAccent)
        barDataSet.valueTextColor = context.getColor(R.color.colorPrimaryDark)
        barDataSet.setDrawValues(false)

        this.data = BarData(barDataSet)

        this.description?.isEnabled = false
        this.axisLeft?.textSize = 12f
        this.axisRight.setDrawLabels(false)

        this.animateY(3000)

        this.xAxis?.valueFormatter = formatter
        this.xAxis?.labelRotationAngle = -90f
        // Granularity 1 keeps axis labels on whole indices, the only positions the index formatter
        // has labels for.
        this.xAxis?.granularity = 1f
        this.xAxis?.isGranularityEnabled = true
        this.xAxis?.labelCount = 24

        // Shows at most 12 x units at once, starting at x = 11, so with 24 entries bars 11 to 22
        // appear first.
        this.setVisibleXRangeMaximum(11f + 1f)
        this.moveViewToX(11f)

        this.setExtraTopOffset(20f)

        this.invalidate()
    }

    /**
     * Labels consisting of 24 hour time values on user's local machine.
     */
    private fun makeLabelsForHourlyChart(): List<String> {
        val times = mutableListOf<String>()
        var time = LocalDateTime.now().withHour(23)
        // For i = 23 the time is 00:mm, labelled 01:00. For i = 0 it is 23:mm, whose next hour is
        // 0 on the same date, so the last label is 00:00.
        for (i in 23 downTo 0) {
            val roundedToFirstMinuteOfHour = roundToNextHour(time.minusHours(i.toLong()))
            times.add(roundedToFirstMinuteOfHour.toShortTimeString())
        }
        return times
    }

    /**
     * Moves to minute 0 of the following hour, keeping the original date.
     */
    private fun roundToNextHour(localTime: LocalDateTime): LocalDateTime {
        val newHour = localTime.plusHours(1).hour
        val newDateTime = LocalDateTime.of(
            localTime.year,
            localTime.month,
            localTime.dayOfMonth,
            newHour,
            0
        )
        return newDateTime
    }
    //endregion
}
