/*
 * Fetches either current weather observations or weather alerts for the device's last known
 * position from an HTTP weather service, and returns them as parsed objects. Each public suspend
 * entry point asks GPSReader for a location and passes it to a private builder. The builder adds a
 * product name, the coordinates and the shared parameters from initCommonParams, enqueues an
 * OkHttp call, and suspends until the callback resumes the coroutine. A missing location or a
 * transport failure gives null, while a response that cannot be parsed is logged and passed to
 * crashInDebug with the continuation. The two request paths differ only in the product value, the
 * parser and the log text.
 */
package com.draratia.peaceofmind.patient.weather

import android.content.Context
import android.location.Location
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.crashInDebug
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.okhttp.Callback
import com.squareup.okhttp.HttpUrl
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * Both request paths share one OkHttpClient per instance, so repeated calls through the same
 * instance reuse it.
 */
class WeatherInformation(
        private val context: Context,
        private val appLogger: AppLogger,
        private val gpsReader: GPSReader) {
    companion object {
        /**
         * These credentials are appended to every request by initCommonParams, whichever product
         * is asked for.
         */
        private const val WEATHER_API_KEY = "YOUR_WEATHER_API_KEY"
        private const val WEATHER_URL = "https://weather.cit.api.here.com/weather/1.0/report.json"
        private const val HERE_APP_ID = "YOUR_HERE_APP_ID"
        private const val HERE_APP_CODE = "YOUR_HERE_APP_CODE"

        // Weather service address; the default is the service above, a test may point it at a local server
        var weatherUrl: String = WEATHER_URL
    }

    /**
     * The client is created on the first request, not when the class is constructed.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * Returns null without any network traffic when no last known location exists; otherwise
     * suspends until the observation request finishes.
     */
    suspend fun apiCall(): Weather? {
        appLogger.d(LOG_TAG, "We will get the weather after we get the location")
        return getWeatherInfo(gpsReader.getLastKnownLocation())
    }

    suspend fun apiCallExtreme(): ExtremeWeather? {
        appLogger.d(LOG_TAG, "We will get the extreme weather after we get the location")

        return getExtremeWeatherInfo(gpsReader.getLastKnownLocation())
    }

    /**
     * Coordinates go into the URL through Double.toString, so a latitude of 52.5 is sent as
     * "52.5".
     */
    private suspend fun getExtremeWeatherInfo(location: Location?): ExtremeWeather? {
        if (location == null) {
            appLogger.d(LOG_TAG, "Location not available can not get extreme weather!")
            return null
        }

        val longitudePass = location.longitude.toString()
        val latitudePass = location.latitude.toString()

        appLogger.d(LOG_TAG, "$latitudePass = latitude, $longitudePass = longitude")

        // The continuation must be resumed exactly once; every branch below either resumes it with
        // a value or hands it to crashInDebug.
        return suspendCoroutine { continuation ->
            val overviewHttpUrl = HttpUrl.parse(weatherUrl)?.newBuilder()?.apply {
                addQueryParameter("product", "alerts")
                addQueryParameter("latitude", latitudePass)
                addQueryParameter("longitude", longitudePass)
            }
            // The shared parameters mutate this same builder, so they must be added before build()
            // is called on the next line.
            initCommonParams(overviewHttpUrl!!)

            val request = Request.Builder().url(overviewHttpUrl.build()).build()

            try {
                // enqueue returns at once; the callbacks run later on OkHttp's dispatcher threads,
                // and the coroutine stays suspended until one of them resumes it.
                okHttpClient?.newCall(request)?.enqueue(object : Callback {
                    override fun onResponse(response: Response?) {
                        // Holds the body text so the error log can show it even when JSON parsing
                        // fails after the body was read.
                        var string: String = ""

                        appLogger.d(
                            LOG_TAG,
                            "We get extreme Weather json here $response"
                        )

                        try {
                            // An OkHttp body can be consumed only once, so the text is captured
                            // here before parsing rather than read again for logging.
                            val bodyString = response?.body()?.string() ?: ""
                            string = bodyString
                            val jsonObject = JSONObject(bodyString)

                            val extremeWeather = ExtremeWeather.fromJson(jsonObject)

                            // A null parse result is only logged; it is still resumed as a
                            // successful null, the same thing a caller sees for a missing
                            // location.
                            if (extremeWeather == null){
                                appLogger.e(LOG_TAG, "Bugfender: Extreme Weather response is null")
                            }

                            continuation.resumeWith(Result.success(extremeWeather))
                        } catch (e: Exception) {
                            try {
                                // The body is read again only if the failure came before the first
                                // read; errors from this second read are swallowed so that logging
                                // still happens.
                                if (string.isEmpty()) string = response?.body()?.string() ?: ""
                            } catch (e: Exception) {}

                            // When there is no response object, the status is reported as 400.
                            appLogger.e(
                                e,
                                LOG_TAG,
                                "StatusCode = ${response?.code() ?: 400}, response: $string"
                            )

                            crashInDebug(continuation, e, null,
                                "Exception retrieving Extreme weather")
                        }
                    }

                    // Transport errors such as no connectivity resume with null instead of an
                    // exception, so callers never see them thrown; they are recorded in
                    // Crashlytics as well.
                    override fun onFailure(request: Request?, e: IOException?) {
                        appLogger.e(
                            e,
                            LOG_TAG,
                            "Exception trying to get the extreme weather information Url: " + request?.url()
                        )
                        Firebase.crashlytics.log("Exception " + e + " trying to get the extreme weather information Url: " + (request?.url()))

                        continuation.resumeWith(Result.success(null))
                    }
                })
            } catch (e: Exception) {
                // Catches only exceptions thrown while creating or enqueuing the call; exceptions
                // inside the callbacks are handled in the callbacks themselves.
                appLogger.e(
                    e,
                    LOG_TAG,
                    "Exception trying to get the extreme weather information Url: " +
                            request.url()
                )
                Firebase.crashlytics.log("Exception " + e + " trying to get the extreme weather information Url: " + (request.url()))

                crashInDebug(continuation, e, null,
                    "Exception retrieving Extreme weather")
            }
        }
    }

    // Adds the credentials and options shared by every weather request.
    private fun initCommonParams(HttpUrl: HttpUrl.Builder) {
        // Mutates the given builder in place and returns nothing, so the caller builds the URL
        // afterwards; the parameter name shadows the HttpUrl class within this function.
        HttpUrl.apply {

            addQueryParameter("apiKey", WEATHER_API_KEY)

            addQueryParameter("app_id",HERE_APP_ID )
            addQueryParameter("app_code",HERE_APP_CODE)

            // This option is sent with both the observation and the alerts product.
            addQueryParameter("oneobservation","true")

        }
    }
    /**
     * Follows the same sequence as getExtremeWeatherInfo, but requests the observation product and
     * parses the result with Weather.fromJson.
     */
    private suspend fun getWeatherInfo(location: Location?): Weather? {
        if(location==null){
            appLogger.d(LOG_TAG, "Location not available can not get weather!")
            return null
        }

        val longitudePass = location.longitude.toString()
        val latitudePass = location.latitude.toString()

        appLogger.d(LOG_TAG, "$latitudePass = latitude, $longitudePass = longitude")

        return suspendCoroutine { continuation ->
            val overviewHttpUrl = HttpUrl.parse(weatherUrl)?.newBuilder()?.apply {
                addQueryParameter("product", "observation")
                addQueryParameter("latitude", latitudePass)
                addQueryParameter("longitude", longitudePass)
            }
            initCommonParams(overviewHttpUrl!!)

            val request = Request.Builder()?.url(overviewHttpUrl.build())?.build()

            try {
                okHttpClient?.newCall(request)?.enqueue(object : Callback {
                    override fun onResponse(response: Response?) {
                        var string: String = ""

                        // Unlike the alerts path, the response log is inside the try here, so a
                        // failure while logging also goes to crashInDebug.
                        try {
                            appLogger.d(
                                LOG_TAG,
                                "We get Weather json here $response"
                            )

                            val bodyString = response?.body()?.string() ?: ""
                            string = bodyString
                            val jsonObject = JSONObject(bodyString)

                            val weatherObj = Weather.fromJson(jsonObject)

                            if (weatherObj == null){
                                appLogger.e(LOG_TAG, "Bugfender: Weather response is null")
                            }

                            // A null from Weather.fromJson still counts as success, so callers
                            // must treat null as "no weather".
                            continuation.resumeWith(Result.success(weatherObj))
                        } catch (e: Exception) {
                            try {
                                if (string.isEmpty()) string= response?.body()?.string() ?: ""
                            } catch (e: Exception) {}

                            appLogger.e(
                                e,
                                LOG_TAG,
                                "StatusCode = ${response?.code() ?: 400}, response: $string"
                            )

                            crashInDebug(continuation, e, null,
                                "Exception retrieving weather info")
                        }
                    }

                    // Resumes with null so that network failures do not raise an exception in the
                    // suspended caller.
                    override fun onFailure(request: Request?, e: IOException?) {
                        appLogger.e(
                            e,
                            LOG_TAG,
                            "Failure trying to get the weather information Url: " + request?.url()
                        )
                        Firebase.crashlytics.log("Exception " + e + " trying to get the weather information Url: " + (request?.url()))

                        continuation.resumeWith(Result.success(null))
                    }
                })
            } catch (e: Exception) {
                // Handles synchronous failures of newCall or enqueue; the continuation is then
                // handed to crashInDebug instead of being resumed here.
                appLogger.e(
                    e,
                    LOG_TAG,
                    "Exception trying to get the weather information Url: " + request?.url()
                )
                Firebase.crashlytics.log("Exception " + e + " trying to get the weather information Url: " + request?.url())

                crashInDebug(continuation, e, null,
                        "Exception retrieving weather info")
            }
        }
    }
}
