// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart, a chart renderer that is not on the
// class path here). A plain View that keeps the data and the settings it is given, so the app's chart code runs and a
// test can read what the chart would show; it draws nothing. Only the members the app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

open class BarChart(context: Context, attrs: AttributeSet?, defStyle: Int) : View(context, attrs, defStyle) {

    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }

    val description = Description()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()

    fun setVisibleXRangeMaximum(maxXRange: Float) {
    }

    fun moveViewToX(xValue: Float) {
        invalidate()
    }

    fun setExtraTopOffset(offset: Float) {
    }

    /** Nothing is drawn, so the animation ends at once. */
    fun animateY(durationMillis: Int) {
        invalidate()
    }
}
