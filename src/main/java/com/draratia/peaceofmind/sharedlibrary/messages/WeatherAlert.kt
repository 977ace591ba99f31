package com.draratia.peaceofmind.sharedlibrary.messages

import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * One alert of an extreme weather report, stored inside DataMessageExtremeWeather's "alertList".
 * Every parameter has a default, so Firestore gets the no-arg constructor it needs.
 */
data class WeatherAlert(

    // ===== alert type code, also the index into the extreme weather descriptions =====
    @PropertyName("type")
    @SerializedName("type")
    @JvmField
    var alertFullDescription: Int = 0,

    // ===== text of the alert as the weather service gave it =====
    @PropertyName("description")
    @SerializedName("description")
    @JvmField
    var alertDescription: String = "",

    // ===== parts of the week the alert covers =====
    @PropertyName("timeSegment")
    @SerializedName("timeSegment")
    @JvmField
    var alertTimeSegments: List<WeatherAlertTimeSegment> = emptyList()
)
