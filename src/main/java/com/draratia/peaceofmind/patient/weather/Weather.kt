/*
 * Parses a weather observation payload into a Weather that holds display strings, keeping every
 * field as a String, temperature and pressure included. fromJson walks down through
 * "observations", the first location and that location's first observation, then copies ten keys
 * onto a new instance. It returns null if any step throws JSONException.
 */
package com.draratia.peaceofmind.patient.weather

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent

class Weather : KoinComponent {

    var temperature: String? = null
    var city: String? = null
    var country: String? = null
    var description: String? = null
    var humidity: String? = null
    var pressure: String? = null
    var windSpeed: String? = null
    var iconName: String? = null
    var iconLink: String? = null
    var state: String? = null

    companion object {
        fun fromJson(jsonObject: JSONObject): Weather? {
            try {
                val weather = Weather()
                // Only index 0 of each array is read, so any further locations or observations are
                // ignored, and an empty array throws and ends in null.
                val observation: JSONObject = jsonObject.getJSONObject("observations").getJSONArray("location").getJSONObject(0).getJSONArray("observation").getJSONObject(0)
                weather.temperature = observation.getString("temperature")
                weather.city = observation.getString("city")
                weather.country = observation.getString("country")
                weather.state = observation.getString("state")
                weather.iconName = observation.getString("iconName")
                weather.iconLink = observation.getString("iconLink")
                weather.windSpeed = observation.getString("windSpeed")
                weather.humidity = observation.getString("humidity")
                // The pressure field is filled from the key "barometerPressure", not "pressure".
                weather.pressure = observation.getString("barometerPressure")
                weather.description = observation.getString("description")
                return weather
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
