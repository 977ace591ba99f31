/*
 * Carries a weather alert report for one place (country, city, state, a list of WeatherAlert
 * entries and a time zone as an Int) on top of the timing and importance fields it inherits from
 * DataMessageBase. Each property is annotated twice, the getter for Firestore's mapper and the
 * backing field for Gson, so both use the same key names.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageExtremeWeather(@get:PropertyName("country")
                                @field:SerializedName("country")
                                var mCountry: String,
                                @get:PropertyName("city")
                                @field:SerializedName("city")
                                var mCity: String,
                                @get:PropertyName("state")
                                @field:SerializedName("state")
                                var mState: String,
                                @get:PropertyName("alertList")
                                @field:SerializedName("alertList")
                                var mAlertList: List<WeatherAlert>,
                                @get:PropertyName("timeZone")
                                @field:SerializedName("timeZone")
                                var mTimeZone: Int
)
    : DataMessageBase()
{
    /**
     * No-argument constructor that mappers such as Firestore use to build an instance before
     * filling it; it starts with empty strings, an empty alert list and time zone 0.
     */
    constructor() : this("", "", "", emptyList(), 0)

    /**
     * timeGenerated must be set before this runs, otherwise the !! throws a NullPointerException.
     */
    override fun toString(): String {
        return ("DataMessageExtremeWeather {" +
                "state = " + mState +
                ", alertType = " + mAlertList +
                "} " +
                "Country = " + mCountry +
                ", City = " + mCity +
                ",, timeZone = " + mTimeZone +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", timeSent = " + timeSentAsDateTime() +
                ", importance = " + importance + "}")
    }

}
