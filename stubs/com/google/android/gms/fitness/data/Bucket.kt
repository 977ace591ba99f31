// Stand-in for com.google.android.gms.fitness.data.Bucket (play-services-fitness, not on the class path: see
// Field.kt). One time bucket of an aggregate read, with a data set per aggregated type.
package com.google.android.gms.fitness.data

class Bucket internal constructor(private val dataSets: List<DataSet>) {

    fun getDataSet(dataType: DataType): DataSet? = dataSets.firstOrNull { it.dataType == dataType }
}
