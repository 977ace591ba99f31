/*
 * Snapshot of the device's network: connectivity and type as enums, a name string and a signal
 * strength integer. Every property annotates getter, setter and field, so Firestore reads and
 * writes under one key and Gson uses the same key for the field. Connectivity travels under the
 * key isNetworkConnected even though it holds a NetworkStatus value.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Data reflecting the state of device networks
 * @param networkStatus Network connectivity
 * @param networkType Network type
 * @param networkName Network name string
 * @param networkStrength Signal strength
 */
class DataMessageNetworkStatus
    (@get:PropertyName("isNetworkConnected")
    @set:PropertyName("isNetworkConnected")
    @field:SerializedName("isNetworkConnected")
                var mNetworkStatus: NetworkStatus,
                @get:PropertyName("networkType")
                @set:PropertyName("networkType")
                @field:SerializedName("networkType")
                var mNetworkType: NetworkType,
                @get:PropertyName("networkName")
                @set:PropertyName("networkName")
                @field:SerializedName("networkName")
                var mNetworkName: String,
                @get:PropertyName("networkStrength")
                @set:PropertyName("networkStrength")
                @field:SerializedName("networkStrength")
                var mNetworkStrength: Int) : DataMessageBase(){

    // Empty instance for mappers; both enums start at Unknown.
    constructor() : this(NetworkStatus.Unknown, NetworkType.Unknown, "", 0)


    override fun toString(): String {
        // name gives the enum constant's declared identifier, so an untouched message prints
        // Unknown for both status and type.
        var networkStatus = mNetworkStatus.name
        var networkType = mNetworkType.name

        // timeGenerated must be set first, because the !! throws on null.
        return ("DataMessageNetworkStatus {" +
                "networkStatus = " + networkStatus +
                ", networkType = " + networkType +
                ", networkName = " + mNetworkName +
                ", networkStrength = " + mNetworkStrength +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance + "}")
    }


}
