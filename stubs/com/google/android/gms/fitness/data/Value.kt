// Stand-in for com.google.android.gms.fitness.data.Value (play-services-fitness, not on the class path: see
// Field.kt). One field's value; read it in the field's own format.
package com.google.android.gms.fitness.data

class Value internal constructor(private val format: Int, private val number: Number) {

    fun asInt(): Int {
        check(format == Field.FORMAT_INT32) { "Value is not in int format" }
        return number.toInt()
    }

    fun asFloat(): Float {
        check(format == Field.FORMAT_FLOAT) { "Value is not in float format" }
        return number.toFloat()
    }

    override fun toString() = number.toString()
}
