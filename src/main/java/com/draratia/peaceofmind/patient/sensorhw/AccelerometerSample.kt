package com.draratia.peaceofmind.patient.sensorhw

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * timeSinceLastSampleMS is declared in the body, so equals, hashCode, copy and toString ignore it
 * and compare only x, y, z and timestamp.
 */
data class AccelerometerSample(val x: Float, val y: Float, val z: Float, val timestamp: Long) {
    /**
     * Length of the (x, y, z) vector, e.g. (0, 0, 9.8) gives 9.8.
     */
    val intensity: Double
        get() = sqrt((x * x).toDouble() + y * y + z * z)

    // Whether the device was lying flat when this sample was taken
    val wasDeviceFlat: Boolean
        get() {
            val absX = abs(x)
            val absY = abs(y)

            // Check for a flat device, which is between 9.5 and 10.1 m/s^2, which is flat allowing
            // a little leeway for imprecision (gravity is 9.8 m/s^2), and has very little movement
            // in the x or y axis
            return abs(z) >= 9.5 && abs(z) <= 10.1 && absY < 0.5 && absX < 0.5
        }

    var timeSinceLastSampleMS: Long = 0
}
