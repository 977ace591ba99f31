/*
 * Carries a weather snapshot for one place: temperature, wind, humidity and pressure readings,
 * country, city and state names, and a text description with an icon name and link. Every field is
 * a String. Units and number formats are whatever the producer supplied, and nothing here parses
 * them. The annotations give each field its Firestore and Gson key, so mOutdoorTemperature is
 * stored under temperature.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Weather Data message
 */
class DataMessageWeather : DataMessageBase {
    // temperature information
    @JvmField
    @PropertyName("temperature")
    @SerializedName("temperature")
    var mOutdoorTemperature : String

    @JvmField
    @PropertyName("windSpeed")
    @SerializedName("windSpeed")
    var mWindSpeed : String

    @JvmField
    @PropertyName("humidity")
    @SerializedName("humidity")
    var mHumidity : String

    @JvmField
    @PropertyName("pressure")
    @SerializedName("pressure")
    var mPressure : String

    @JvmField
    @PropertyName("country")
    @SerializedName("country")
    var mCountry : String

    @JvmField
    @PropertyName("city")
    @SerializedName("city")
    var mCity : String

    @JvmField
    @PropertyName("state")
    @SerializedName("state")
    var mState : String

    // This is the text description of the weather
    @JvmField
    @PropertyName("description")
    @SerializedName("description")
    var mDescription : String

    // and the word that goes with it
    @JvmField
    @PropertyName("iconName")
    @SerializedName("iconName")
    var mIconName : String

    // and the link to an icon that goes along with it
    @JvmField
    @PropertyName("iconLink")
    @SerializedName("iconLink")
    var mIconLink : String

    /**
     * The parameter order differs from the field order: iconName and iconLink come before
     * description. All three are Strings, so the compiler will not catch a swapped argument, and
     * positional callers must pass description last.
     */
    constructor(outdoorTemperature: String,
                windSpeed: String,
                humidity : String,
                pressure : String,
                country : String,
                city : String,
                state : String,
                iconName: String,
                iconLink: String,
                description: String) {

        this.mOutdoorTemperature = outdoorTemperature
        this.mWindSpeed = windSpeed
        this.mHumidity = humidity
        this.mPressure = pressure
        this.mCountry = country
        this.mCity = city
        this.mState = state

        this.mIconName = iconName
        this.mIconLink = iconLink
        this.mDescription = description
    }

    /**
     * All ten fields start as empty strings, never null, for objects built without arguments and
     * then filled by a deserializer.
     */
    constructor() {
        this.mOutdoorTemperature = ""
        this.mWindSpeed = ""
        this.mHumidity = ""
        this.mPressure = ""
        this.mCountry = ""
        this.mCity = ""
        this.mState = ""

        this.mIconName = ""
        this.mIconLink = ""
        this.mDescription = ""
    }


    /**
     * Needs the inherited timeGenerated to be non-null because of the !!, otherwise it throws
     * NullPointerException. It also appends the send time from the imported timeSentAsDateTime
     * helper, plus the importance value.
     */
    override fun toString(): String {
        return "DataMessageWeather {" +
                "Temperature = " + mOutdoorTemperature +
                ", Wind = " +  mWindSpeed +
                ", Humidity = " + mHumidity +
                ", Pressure = " + mPressure +
                ",Country = " + mCountry +
                ", City = " + mCity +
                ", State = " + mState +
                " Condition value = " + mDescription +
                ", iconName = " + mIconName +
                ",iconLink = " + mIconLink +
                ",  timeGenerated = " + toLocalDateTime(timeGenerated!!) +
                ",timeSent = " + timeSentAsDateTime() +
                ",imporatnce = " + importance +
                "}"
    }
}
