// Stand-in for com.google.android.gms.fitness.data.DataPoint (play-services-fitness, not on the class path: see
// Field.kt). The values of one data type's fields.
package com.google.android.gms.fitness.data

class DataPoint internal constructor(val dataType: DataType, private val values: Map<Field, Value>) {

    fun getValue(field: Field): Value =
        values[field] ?: throw IllegalArgumentException("$field not a field of $dataType")

    override fun toString() = "DataPoint{$dataType $values}"
}
