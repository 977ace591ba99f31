// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart, not on the class path: see
// charts/BarChart.kt). One bar: its x position and its height.
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float) {
    override fun toString() = "BarEntry x: $x y: $y"
}
