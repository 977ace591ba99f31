// Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart, not on the class path: see
// charts/BarChart.kt). The data sets a bar chart shows.
package com.github.mikephil.charting.data

class BarData(vararg dataSets: BarDataSet) {
    val dataSets: List<BarDataSet> = dataSets.toList()
}
