// Stand-in for com.github.mikephil.charting.formatter.IndexAxisValueFormatter (MPAndroidChart, not on the class path:
// see charts/BarChart.kt). The label of x value i is the i-th of the given labels, or "" past them.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(values: Collection<String>) : ValueFormatter() {
    val values: List<String> = values.toList()

    override fun getFormattedValue(value: Float): String = values.getOrElse(value.roundToInt()) { "" }
}
