/*
 * Sends beacon readings on top of the DataMessageBase header: ids, inside temperatures, battery
 * levels, RSSI values and humidities. Each is a list stored under its name without the m prefix.
 * Every list defaults to empty, and the no-argument constructor lets Firestore rebuild the
 * message.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Each list is nullable, so readers must handle null as well as empty.
 */
class DataMessageBeacon(

    // ===== beaconId =====
    @PropertyName("beaconId")
    @SerializedName("beaconId")
    @JvmField
    var mBeaconId: List<String>? = listOf(),

    // ===== insideTemperature =====
    @PropertyName("insideTemperature")
    @SerializedName("insideTemperature")
    @JvmField
    var mInsideTemperature: List<Double>? = listOf(),

    // ===== beaconBatteryLevel =====
    @PropertyName("beaconBatteryLevel")
    @SerializedName("beaconBatteryLevel")
    @JvmField
    var mBeaconBatteryLevel: List<Int>? = listOf(),

    // ===== beaconRssi =====
    @PropertyName("beaconRssi")
    @SerializedName("beaconRssi")
    @JvmField
    var mBeaconRssi: List<Int>? = listOf(),

    // ===== beaconHumidity =====
    @PropertyName("beaconHumidity")
    @SerializedName("beaconHumidity")
    @JvmField
    var mBeaconHumidity: List<Double>? = listOf(),

    ) : DataMessageBase() {

    // required for Firestore de-serializing
    constructor() : this(
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
    )

    /**
     * Throws a NullPointerException if timeGenerated is null, and unlike the battery message it
     * does not print timeSent.
     */
    override fun toString(): String {
        return "DataMessageBeacon {insideTemperature = $mInsideTemperature, " +
                "beaconId = $mBeaconId, " +
                "beaconBatteryLevel = $mBeaconBatteryLevel, beaconRssi = $mBeaconRssi, " +
                "humidity = $mBeaconHumidity " +
                "timeGenerated = ${this.timeGenerated!!.toLocalDateTime()}, "+
                "importance = $importance }"
    }
}
