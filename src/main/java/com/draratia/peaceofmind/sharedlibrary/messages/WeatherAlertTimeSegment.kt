package com.draratia.peaceofmind.sharedlibrary.messages

import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Part of a day a weather alert covers, e.g. segment "M" (morning) of day_of_week "1".
 * Every parameter has a default, so Firestore gets the no-arg constructor it needs.
 */
data class WeatherAlertTimeSegment(

    @PropertyName("segment")
    @SerializedName("segment")
    @JvmField
    var segment: String = "",

    @PropertyName("day_of_week")
    @SerializedName("day_of_week")
    @JvmField
    var dayOfWeek: String = ""
)
