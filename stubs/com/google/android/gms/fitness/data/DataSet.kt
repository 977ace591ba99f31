// Stand-in for com.google.android.gms.fitness.data.DataSet (play-services-fitness, not on the class path: see
// Field.kt). The data points of one data type; empty when nothing was recorded.
package com.google.android.gms.fitness.data

class DataSet internal constructor(val dataType: DataType, val dataPoints: List<DataPoint>)
