// Stand-ins for com.github.mikephil.charting.components ComponentBase, Description, AxisBase, XAxis and YAxis
// (MPAndroidChart, not on the class path: see charts/BarChart.kt). They keep the chart settings the app makes.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class ComponentBase {
    var isEnabled = true
    var textSize = 10f
}

class Description : ComponentBase()

abstract class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null
    var granularity = 1f
    var isGranularityEnabled = false
    var labelCount = 6

    fun setDrawLabels(enabled: Boolean) {
    }
}

class XAxis : AxisBase() {
    var labelRotationAngle = 0f
}

class YAxis : AxisBase()
