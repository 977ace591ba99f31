// Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart, not on the class path: see
// charts/BarChart.kt). The bars of one series, its label and how they are drawn.
package com.github.mikephil.charting.data

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var color = 0xFF8CEAFF.toInt()
    var valueTextColor = 0xFF000000.toInt()

    fun setDrawValues(enabled: Boolean) {
    }
}
