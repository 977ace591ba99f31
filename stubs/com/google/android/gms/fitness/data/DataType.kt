// Stand-in for com.google.android.gms.fitness.data.DataType (play-services-fitness, not on the class path: see
// Field.kt). Only the types the app names. An aggregate of a delta type is that same type, as in Google Fit; the
// scope category decides the OAuth scope that reading the type needs.
package com.google.android.gms.fitness.data

class DataType private constructor(
    val name: String,
    internal val scopeCategory: String,
    vararg fields: Field,
) {
    val fields: List<Field> = fields.toList()

    override fun toString() = name

    companion object {
        private val STEPS = Field("steps", Field.FORMAT_INT32)
        private val DISTANCE = Field("distance", Field.FORMAT_FLOAT)

        @JvmField val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", "activity", STEPS)
        @JvmField val TYPE_STEP_COUNT_CUMULATIVE = DataType("com.google.step_count.cumulative", "activity", STEPS)
        @JvmField val TYPE_DISTANCE_DELTA = DataType("com.google.distance.delta", "location", DISTANCE)
        @JvmField val AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA
        @JvmField val AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA
    }
}
