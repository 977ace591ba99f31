/*
 * Builds an ExtremeWeather from a JSON payload whose "alerts" object holds the location, the time
 * zone and a nested "alerts" array, and the companion's fromJson is where these fields get filled.
 * Each array entry becomes a WeatherAlert carrying its own list of WeatherAlertTimeSegment values,
 * appended in array order. Any JSONException aborts the whole parse and yields null rather than a
 * partly filled object.
 */
package com.draratia.peaceofmind.patient.weather

import android.content.Context
import com.draratia.peaceofmind.sharedlibrary.messages.WeatherAlert
import com.draratia.peaceofmind.sharedlibrary.messages.WeatherAlertTimeSegment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExtremeWeather  : KoinComponent {

    var country: String? = null
    var state: String? = null
    var city: String? = null
    var alerts: MutableList<WeatherAlert> = mutableListOf()
    var timeZone: Int? = null

    companion object : KoinComponent {
        private val context: Context by inject()

        fun fromJson(jsonObject: JSONObject): ExtremeWeather? {
            try {
                val weather = ExtremeWeather()
                weather.city = jsonObject.getJSONObject("alerts").getString("city")
                weather.country = jsonObject.getJSONObject("alerts").getString("country")
                weather.state = jsonObject.getJSONObject("alerts").getString("state")
                weather.timeZone = jsonObject.getJSONObject("alerts").getInt("timezone")
                // The key "alerts" is used twice: once for the outer wrapper object and once for
                // the array of alert entries inside it.
                val alertList: JSONArray = jsonObject.getJSONObject("alerts").getJSONArray("alerts")

                for (i in 0 until alertList.length()) {
                    val alertType: Int = alertList.getJSONObject(i).getInt("type")
                    val alertDescription: String = alertList.getJSONObject(i).getString("description")
                    val alertSegmentList: JSONArray = alertList.getJSONObject(i).getJSONArray("timeSegment")
                    val alertSegments = mutableListOf<WeatherAlertTimeSegment>()

                    // An alert whose "timeSegment" array is empty is still added, with an empty
                    // segment list.
                    for (y in 0 until alertSegmentList.length()) {
                        val alertSegment: String =
                            alertSegmentList.getJSONObject(y).getString("segment")
                        val dayOfWeek: String =
                            alertSegmentList.getJSONObject(y).getString("day_of_week")
                        alertSegments.add(WeatherAlertTimeSegment(alertSegment, dayOfWeek))
                    }

                    weather.alerts.add(
                        WeatherAlert(
                            alertType,
                            alertDescription,
                            alertSegments
                        )
                    )
                }

                return weather
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
