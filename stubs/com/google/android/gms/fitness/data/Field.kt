// Stand-in for com.google.android.gms.fitness.data.Field (play-services-fitness, not on the class path: Google Fit
// keeps its history inside Google Play services on a phone). A field of a data type, with the format of its values.
package com.google.android.gms.fitness.data

class Field internal constructor(internal val name: String, internal val format: Int) {
    override fun toString() = name

    internal companion object {
        const val FORMAT_INT32 = 1
        const val FORMAT_FLOAT = 2
    }
}
