package com.draratia.peaceofmind.patient.util

import android.content.Context

import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.sharedlibrary.LocationSample
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toTimeStamp
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled
import com.draratia.peaceofmind.sharedlibrary.utils.getDistanceBetweenPointsMeters

class OutdoorLocationChange(
    private val context: Context,
    private val appLogger: AppLogger,
    private val backendHelper: BackendHelper,
    private val msgProviderActivity: MsgProviderActivity,
    private val googleFitHelper: GoogleFitHelper,
    private val permissionHelper: PermissionHelper,
    private val prefs: AppPreferences,
){
    /**
     * All three values are in meters.
     */
    data class OutdoorLocationConfig(
        val MAX_DRIFT_METERS: Int,
        val NOISY_READING_THRESHOLD_METERS: Int,
        val MIN_REQUIRED_GPS_ACCURACY_METERS: Int)

    // Minutes of GPS history and step count to look back on
    private val REQUIRED_MINUTES_GPS_HISTORY = 40

    // Average steps per minute above which the patient counts as on foot
    private val REQUIRED_STEPS_PER_MINUTE_ON_FOOT = 45

    companion object {
        /**
         * Each debug config accepts worse GPS accuracy than its normal counterpart, e.g. 60 m
         * against 30 m for location change. The debug location change config also needs only half
         * the drift, 100 m against 200 m.
         */
        private val configs = hashMapOf(
            OutdoorLocationConfigTypes.DEBUG_LOCATION_CHANGE to OutdoorLocationConfig(
                MAX_DRIFT_METERS = 100,
                NOISY_READING_THRESHOLD_METERS = 50,
                MIN_REQUIRED_GPS_ACCURACY_METERS = 60
            ),
            OutdoorLocationConfigTypes.LOCATION_CHANGE to OutdoorLocationConfig(
                MAX_DRIFT_METERS = 200,
                NOISY_READING_THRESHOLD_METERS = 50,
                MIN_REQUIRED_GPS_ACCURACY_METERS = 30),
            OutdoorLocationConfigTypes.DEBUG_DRIVING to OutdoorLocationConfig(
                MAX_DRIFT_METERS = 200,
                NOISY_READING_THRESHOLD_METERS = 50,
                MIN_REQUIRED_GPS_ACCURACY_METERS = 70),
            OutdoorLocationConfigTypes.DRIVING to OutdoorLocationConfig(
                MAX_DRIFT_METERS = 400,
                NOISY_READING_THRESHOLD_METERS = 50,
                MIN_REQUIRED_GPS_ACCURACY_METERS = 35)
        )
    }

    // Minimum number of data points required to check if location change
    private val MIN_REQUIRED_VALID_GPS_SAMPLES = 3

    data class LocationChangeInfoFromServer(
        val locationResult: LocationResult,
        val originalLocation: DataMessageGPS?,
        val lastKnownLocation: DataMessageGPS?,
        val distanceMoved: Double,
        val stepCountAvailable: Boolean,
        val stepCount: Int,
        val onFoot: Boolean
    )

    suspend fun checkForLocationChange(): LocationChangeInfoFromServer {
        appLogger.v(LOG_TAG, "Entered checkForLocationChange function in OutdoorLocationChange.kt.")
        val history = backendHelper.getRecentPatientGPSMessages(REQUIRED_MINUTES_GPS_HISTORY)
        appLogger.v(LOG_TAG, "Distance: Received message history of length: "+history.size)
        val locationResult = didUserLocationChange(
            history,
            if (prefs.isDebugSettingOn) {
                OutdoorLocationConfigTypes.DEBUG_LOCATION_CHANGE
            } else {
                OutdoorLocationConfigTypes.LOCATION_CHANGE
            }
        )

        // if Google Fit is not installed, just return the LCI normally.
        if (!isGoogleFitInstalled(context) || !permissionHelper.doesAppHaveGoogleFitPermission()) {
            appLogger.w(LOG_TAG, "Google Fit is not available. Not getting step count.")
            // Step count n/a, onFoot is meaningless
            return LocationChangeInfoFromServer(
                locationResult.locationResult,
                locationResult.originalLocation,
                locationResult.lastKnownLocation,
                locationResult.distanceCoveredMeters,
                false, 0, false)
        } else {
            appLogger.d(LOG_TAG, "Distance: Google Fit is installed and available. Checking recent step count...")
        }

        // The patient is on foot if the average steps per minute over the history window
        // exceed the threshold.
        val stepTotal = googleFitHelper.getStepTotalLastEpoch(REQUIRED_MINUTES_GPS_HISTORY)
        appLogger.d(LOG_TAG, "Last ${REQUIRED_MINUTES_GPS_HISTORY}m step count total: $stepTotal")

        /**
         * Integer division floors the average. Over 40 minutes, 1839 steps gives 45 and is not on
         * foot, while 1840 gives 46 and is.
         */
        val isAlertRequired = (stepTotal/REQUIRED_MINUTES_GPS_HISTORY > REQUIRED_STEPS_PER_MINUTE_ON_FOOT)
        return LocationChangeInfoFromServer(
            locationResult.locationResult,
            locationResult.originalLocation,
            locationResult.lastKnownLocation,
            locationResult.distanceCoveredMeters,
            true,
            stepTotal,
            isAlertRequired)
    }

    data class LocationChangeInfo(
        val locationResult: LocationResult,
        val originalLocation: DataMessageGPS?,
        val lastKnownLocation: DataMessageGPS?,
        val distanceCoveredMeters: Double
    )

    /**
     * Both public entry points funnel through here, and calls on one instance run one at a time.
     */
    @Synchronized
    private fun didUserLocationChange(locationData: List<DataMessageGPS>, configType: OutdoorLocationConfigTypes): LocationChangeInfo {
        /**
         * Throws if configs has no entry for the type, so every OutdoorLocationConfigTypes value
         * passed in needs an entry.
         */
        val config = configs[configType]!!
        val deNoisedHistory =
            removeOutliersFromGPSData(locationData,
                config.NOISY_READING_THRESHOLD_METERS,
                config.MIN_REQUIRED_GPS_ACCURACY_METERS)
        appLogger.v(LOG_TAG, "Distance: Reduced GPS history from "+locationData.size+" to "+deNoisedHistory.size)
        // Cannot do checks if not enough valid data
        if (deNoisedHistory.size < MIN_REQUIRED_VALID_GPS_SAMPLES) {
            appLogger.d(LOG_TAG, "Distance: Not enough data for location change detection after filtering outliers. " +
                "Only ${deNoisedHistory.size} compared to a requirement of $MIN_REQUIRED_VALID_GPS_SAMPLES.")
            // -1.0 marks that no distance was measured, and both locations are null.
            return LocationChangeInfo(LocationResult.INCONCLUSIVE, null, null, -1.0)
        }

        // Want to check if any of the samples were very far away from the patient's current location.
        val currentLoc = deNoisedHistory.last()

        // find the point with maximum distance form most recent
        val mostDistantPoint = deNoisedHistory.maxByOrNull { getDistanceBetweenPointsMeters(currentLoc, it) }!!
        val maxDistance = getDistanceBetweenPointsMeters(mostDistantPoint, currentLoc)

        appLogger?.d(LOG_TAG, "Distance: Distance from current to max is $maxDistance " +
            "from: $mostDistantPoint to $currentLoc with threshold being ${config}.MAX_DRIFT_METERS")

        /**
         * The comparison is inclusive, so a drift of exactly MAX_DRIFT_METERS counts as a change.
         */
        if (maxDistance >= config.MAX_DRIFT_METERS) {
            appLogger?.d(LOG_TAG, "Distance: Location Change detected: furthest point from most recent ($maxDistance) " +
                "exceeded ${config}.MAX_DRIFT_METERS")
            return LocationChangeInfo(LocationResult.CHANGE_DETECTED, mostDistantPoint, currentLoc, maxDistance)
        }

        appLogger?.d(LOG_TAG, "No Location Change detected: furthest point from most recent ($maxDistance) " +
            "did not exceed ${config}.MAX_DRIFT_METERS")
        return LocationChangeInfo(LocationResult.NO_CHANGE, mostDistantPoint, currentLoc, maxDistance)
    }

    /**
     * Returns true iff the user was in an `InVehicle` activity or the location change is high
     * enough.
     *
     * It FIRST checks if the last user activity indicates they are in a vehicle. Otherwise the
     * user counts as driving iff the furthest sample in [locationData] is at least MAX_DRIFT_METERS
     * of the driving config away from the most recent one.
     */
    fun checkIfDriving(locationData: List<LocationSample>): Boolean {
        appLogger.v(LOG_TAG, "____Evaluating location change for driving.____")
        // A vehicle activity decides the answer alone, and the GPS samples are not evaluated.
        if (msgProviderActivity.lastActivity == UserActivityType.InVehicle) {
            return true
        }

        // Only time, latitude and longitude are copied over, and the remaining fields are null.
        val asDataMessages = locationData.map {
            DataMessageGPS(
                it.location.time.toTimeStamp(),
                it.location.latitude,
                it.location.longitude,
                null, null, null, null)
        }

        // The driving configs allow more drift than the location change ones, 400 m against 200 m
        // outside debug, before a change is reported.
        val locationChangeInfo = didUserLocationChange(asDataMessages,
            if (prefs.isDebugSettingOn) OutdoorLocationConfigTypes.DEBUG_DRIVING
            else OutdoorLocationConfigTypes.DRIVING
        )

        appLogger.v(LOG_TAG, "___Finished evaluating location change for driving.____")
        return locationChangeInfo.locationResult == LocationResult.CHANGE_DETECTED
    }

    /**
     * Removes obvious outliers from location data.  Returns a list of points which are believed
     * to be not errors.
     *
     * A point is dropped as noise if both of the first two rules hold, or if the third fails:
     * 1: It must be greater than some distance from both of its neighbors.
     * 2: Its neighbors should not be too far from each other otherwise the recommendations of this
     * function might not make sense.
     * 3: Must have accuracy within some range (i.e. not be noise)
     *
     * @param anomalousPointThresholdMeters: minimum distance for point to be considered distinct.
     * @param minRequiredAccuracy an int representing the required accuracy a point must have.
     * A value of 30 means that a point must have accuracy within 30 meters of actual location,
     * such points can be considered not-noise.
     */

    private fun removeOutliersFromGPSData(
        locationData: List<DataMessageGPS>,
        anomalousPointThresholdMeters: Int,
        minRequiredAccuracy: Int
    ): List<DataMessageGPS> {
        // Fewer than three samples cannot form a single window, so there is nothing to test.
        if (locationData.size < MIN_REQUIRED_VALID_GPS_SAMPLES) { return mutableListOf() }

        appLogger.v(LOG_TAG, "Searching for outliers from location history of length: ${locationData.size}...")

        // Since we are doing pairwise comparisons of 3 elements apiece
        val deNoisedHistory = mutableListOf<DataMessageGPS>()
        // windowed(3, 1, false) only ever tests the middle of each triple, so the first and last
        // input samples are always dropped. At most size - 2 points survive, so 5 samples are
        // needed to reach MIN_REQUIRED_VALID_GPS_SAMPLES.
        locationData.windowed(3, 1, false, {
            val left = it[0]
            val point = it[1]
            val right = it[2]

            val leftDist = getDistanceBetweenPointsMeters(left, point)
            val rightDist = getDistanceBetweenPointsMeters(right, point)
            val neighborDist = getDistanceBetweenPointsMeters(left, right)
            appLogger?.v(LOG_TAG, "Left/right/neighbor distance: $leftDist / $rightDist / $neighborDist")

            // For some unknown reason the point's neighbors are very close to each other,
            // here it is easy to identify which point is noise.
            val isGroupedNoise = leftDist > anomalousPointThresholdMeters &&
                    rightDist > anomalousPointThresholdMeters &&
                    neighborDist < anomalousPointThresholdMeters-10

            if (isGroupedNoise) {
                appLogger?.v(LOG_TAG, "Point has been filtered out as noise.")
            }

            var hasBadAccuracy = false
            // A point with no accuracy value is never dropped for accuracy and only faces the
            // neighbor test.
            if(point.accuracy != null){
                hasBadAccuracy = point.accuracy!! > minRequiredAccuracy

                if(hasBadAccuracy){
                    appLogger?.v(LOG_TAG, "Point has been filtered out for having " +
                        "accuracy ${point.accuracy} for threshold ${minRequiredAccuracy} ")
                }
            }

            // If neither is true, the point cannot be classified as noise.
            if(!isGroupedNoise && !hasBadAccuracy){
                // this point has passed all of our checks
                deNoisedHistory.add(point)
            }
        })

        return deNoisedHistory
    }
}
