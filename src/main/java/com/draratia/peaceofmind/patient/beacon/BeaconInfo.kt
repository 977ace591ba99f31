/*
 * Holds one beacon reading: identifier, temperature, battery, signal strength and humidity.
 */
package com.draratia.peaceofmind.patient.beacon

data class BeaconInfo(
    val beaconId: String,
    val insideTemp: Double,
    val batteryLevel: Int,
    val rssi: Int,
    val humidity: Double
)
