/*
 * Reads step counts and walking distance from the Google Fit History API for the last signed-in
 * Google account, and compares the latest day's steps with the median of earlier days. Each public
 * reader turns the local clock into an epoch time window and builds a DataReadRequest aggregated
 * into daily or hourly buckets. It then hands the request to one of two private readers, which
 * await the History client and flatten each bucket into a list of Ints through a per-bucket
 * helper. On failure the daily reader returns null and the step-only reader returns an empty list,
 * and both report the exception to Crashlytics. The ratio and median functions only compute over
 * the lists they are given and make no Fit calls.
 */
package com.draratia.peaceofmind.patient.util

import android.content.Context
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.utils.toEpochMillisDefaultZone
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.koin.core.component.KoinComponent
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

// See also the StepAndDistanceHistory definition at the bottom of this file.

class GoogleFitHelper(private val context: Context, private val appLogger: AppLogger) :
    KoinComponent {

    /**
     * Step and distance history for the last daysBack days, bucketed by day.
     *
     * If startAtMidnight == true the range ends at the coming midnight, so every bucket is a
     * full calendar day. If false, the range ends at LocalDateTime.now().
     */
    suspend fun getActivityHistoryByDay(
        daysBack: Int,
        startAtMidnight: Boolean
    ): StepAndDistanceHistory? = withContext(Dispatchers.Main) {
        // The whole body runs on the main dispatcher. The later Fit read suspends on await()
        // rather than blocking that thread.
        appLogger.d(LOG_TAG,
            "FTS: ReadData: getActivityHistoryByDay call")

        // With startAtMidnight at 15:30 on day D, the boundary becomes D+1 00:00. With daysBack =
        // 7, startTime is D-6 00:00, so the one-day buckets are seven whole calendar days, the
        // last being today.
        val rightBoundary = if (startAtMidnight) LocalDateTime.now().withHour(0).withMinute(0)
            .withSecond(0).plusDays(1) else LocalDateTime.now()
        val endTime = rightBoundary.toEpochMillisDefaultZone()

        val startTime = rightBoundary.minusDays(daysBack.toLong()).toEpochMillisDefaultZone()

        // A builder failure is logged and rethrown, so it leaves this suspend function as an
        // exception. Failures during the read are different: getStepAndDistanceHistory turns them
        // into a null result.
        val readRequest = try {
            DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                .aggregate(DataType.TYPE_DISTANCE_DELTA)
                // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()
        } catch (e: Exception) {
            appLogger.e(e,
                LOG_TAG,
                "FTS: Failed to get Data from Google fit")
            // TODO: Decide if this is going to be a fatal error, and
            // if so, provide a nicer error message to the user.
            throw e
        }
        return@withContext getStepAndDistanceHistory(readRequest)
    }

    /**
     *  How does the most recent step count compare to the median of other step counts in this
     *  data series?
     * Accept inputs where the last day may be incomplete.
      */
    fun getRatioTodayStepsToMedian(dailySteps: List<Int>?): Double {
        var ratioStepsToMedian: Double
        if (dailySteps.isNullOrEmpty()) {
            appLogger.e(LOG_TAG,
                "FTS: getRatioTodayStepsToMedian: Daily step history was not available: returning 1.0.")
            ratioStepsToMedian = 1.0
            return ratioStepsToMedian
        }
        // Days without any recorded steps are ignored.
        val nonzeroSteps = dailySteps.filter { steps -> steps > 0 }
        // Zero days are dropped before counting, so [0, 0, 500, 700] has only two usable entries
        // and returns 1.0. If the final day is zero, the last nonzero day is treated as today.
        if (nonzeroSteps.size < 3) {
            ratioStepsToMedian = 1.0
            appLogger.d(LOG_TAG,
                "FTS: Insufficient history to calculate anything.")
            return ratioStepsToMedian
        }
        // After reversing, the first element is the most recent nonzero day and the rest form the
        // comparison set.
        val orderedSteps = nonzeroSteps.reversed()
        val todaySteps = orderedSteps.first()
        // Example: [4000, 6000, 5000, 3000] gives today = 3000 and the median of [5000, 6000,
        // 4000], which is 5000.
        val median = median(orderedSteps.subList(1, orderedSteps.size)).toDouble()
        appLogger.i(LOG_TAG,
            "FTS: Calculated median of: $median compared to todays steps: $todaySteps.")
        ratioStepsToMedian = 1.0
        if (median != 0.0) {
            appLogger.i(LOG_TAG,
                "FTS: Daily step history for ratio calculation: $dailySteps.")
            // Multiplying by 100, rounding and dividing by 100 keeps two decimals. 3000 / 5000
            // gives 0.6, and 3100 / 4500 = 0.6889 rounds to 0.69.
            ratioStepsToMedian = (todaySteps.toDouble() / median * 100.0).roundToInt() / 100.0
        }
        return ratioStepsToMedian
    }

    /**
     * How does the last day's step count compare to the median of other step counts in this
     * data series?
     * Do not accept any inputs that end on an incomplete day.
     */
    fun getRatioYesterdayStepsToMedian(dailySteps: List<Int>?): Double {

        // At least three entries are required so that two still remain after dropping the last
        // one. The delegate then applies its own rule of three nonzero days.
        if (dailySteps.isNullOrEmpty() || (dailySteps.size < 3)) {
            appLogger.e(LOG_TAG,
                "FTS: getRatioYesterdayStepsToMedian: Daily step history was not available: returning 1.0.")
            return 1.0
        }
        // Dodge today's latest count, no matter what time of day, then calculate
        return getRatioTodayStepsToMedian(dailySteps.subList(0, dailySteps.size - 1))
    }

    /**
     * Integer median. For an odd size, both indices select the same middle element. For an even
     * size, the two middle values are averaged with integer division, so [1, 2, 3, 4] gives (3 +
     * 2) / 2 = 2. An empty list throws IndexOutOfBoundsException, so callers must pass at least
     * one element.
     */
    fun median(l: List<Int>): Int {
        val sorted = l.sorted()
        return (sorted[sorted.size / 2] + sorted[(sorted.size - 1) / 2]) / 2
    }

    /**
     * Returns step and distance lists built in bucket order. Any exception becomes a null result
     * after being logged and sent to Crashlytics.
     */
    private suspend fun getStepAndDistanceHistory(readRequest: DataReadRequest): StepAndDistanceHistory? {
        appLogger.d(LOG_TAG, "ReadData: requested")
        return try {
            // With no signed-in account, !! throws a NullPointerException. The catch below turns
            // that into a null return.
            GoogleSignIn.getLastSignedInAccount(context)!!.let { googleSignInAccount ->
                val response =
                    Fitness.getHistoryClient(context, googleSignInAccount).readData(readRequest)
                        .await()
                appLogger.d(LOG_TAG,
                    // TODO: Provide a way to reset the step count fitness access permission
                    "FTS: ReadData: status = ${response.status}")
                appLogger.v(
                    LOG_TAG,
                    "FTS: DataResponse: getHistoryClient: " +
                            "isCanceled: ${response.status.isCanceled} " +
                            "isCanceled: ${response.status.isInterrupted}" +
                            "connectionResult: ${response.status.connectionResult} " +
                            "statusCode: ${response.status.statusCode} " +
                            "statusMessage: ${response.status.statusMessage}" +
                            "hasResolution: ${response.status.hasResolution()} " +
                            "resolution: ${response.status.resolution} " +
                            "bucketsSize: ${response.buckets.size} " +
                            "datasetsSize: ${response.dataSets.size}"
                )
                appLogger.d(LOG_TAG,
                    "FTS: ReadData: Received ${response.buckets.size} buckets worth of daily activity history.")
                val buckets = response.buckets
                val stepCountHist = ArrayList<Int>()
                val listOfDistances = ArrayList<Int>()
                // Each bucket adds to the two lists independently. A bucket lacking one data type
                // adds nothing to that list, so the lists can differ in length and their indices
                // need not line up with days.
                for (bucket in buckets) {
                    readStepCountHistory(bucket, stepCountHist)
                    readDistanceHistory(bucket, listOfDistances)
                }
                StepAndDistanceHistory(stepCountHist, listOfDistances)
            }
        } catch (e: Exception) {
            appLogger.e(LOG_TAG,
                "FTS: DataResponse: Failed to get step count history. $e")
            // Records the exception to Crashlytics directly. getStepHistory reports its failures
            // through reportExceptionWithText instead.
            Firebase.crashlytics.recordException(e)
            null
        }
    }


    /**
     * Adds one entry per distance data point in the bucket, or a single 0 when the bucket's data
     * set has no points.
     */
    private fun readDistanceHistory(bucket: Bucket, distanceMetersHistory: ArrayList<Int>) {
        val dataSet: DataSet? = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)
        if (dataSet != null) {
            if (dataSet.dataPoints.size == 0) distanceMetersHistory.add(0)
            for (dp in dataSet.dataPoints) {
                // The float meter value is truncated toward zero when stored, so 1234.9 m is
                // recorded as 1234.
                val distance = dp.getValue(dp.dataType.fields[0])
                // ASFLOAT because the unit provided is meters
                distanceMetersHistory.add(distance.asFloat().toInt())
            }
        }
    }

    /**
     * Same shape as readDistanceHistory, but it reads the step field as an Int.
     */
    private fun readStepCountHistory(bucket: Bucket, stepCountHistory: ArrayList<Int>) {
        val dataSet: DataSet? = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
        if (dataSet != null) {
            if (dataSet.dataPoints.size == 0) stepCountHistory.add(0)
            for (dp in dataSet.dataPoints) {
                val stepCount = dp.getValue(dp.dataType.fields[0])
                stepCountHistory.add(stepCount.asInt())
            }
        }
    }

    /**
     * Rather than compose on history, just ask the most recent question: How many steps in 24
     * hours?
     */
    suspend fun getLast24HourActivityTotal(): StepAndDistance {
        // With daysBack = 1 and no midnight alignment, the window is exactly the last 24 hours
        // ending now. That means a single daily bucket, and its first entries are the totals.
        val activityTotal = getActivityHistoryByDay(1, false)
        // A null result from a failed read, or an empty list, falls through to the (0, 0)
        // fallback.
        if (activityTotal?.stepCountHistory?.isNotEmpty() == true && activityTotal.distanceMetersHistory.isNotEmpty()) {
            return StepAndDistance(activityTotal.stepCountHistory.first(),
                activityTotal.distanceMetersHistory.first())
        }
        appLogger.e(LOG_TAG,
            "FTS: Failed to retrieve activity history.")
        return StepAndDistance(0, 0)
    }

    suspend fun getStepHistoryByHour(startOnTheHour: Boolean, numHours: Int): List<Int> {
        // At 14:20 with startOnTheHour and numHours = 3, the window runs from 12:00 to 15:00,
        // giving three hourly buckets where the last is still in progress. Without alignment it
        // runs from 11:20 to 14:20.
        val rightBoundary = if (startOnTheHour) LocalDateTime.now().withMinute(0).withSecond(0).plusHours(1) else LocalDateTime.now()

        val endTime = rightBoundary.toEpochMillisDefaultZone()

        val startTime = rightBoundary.minusHours(numHours.toLong()).toEpochMillisDefaultZone()

        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(1, TimeUnit.HOURS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
        return getStepHistory(readRequest)
    }

    suspend fun getYesterdayStepHistoryByHour(): List<Int> {
        // The boundary is today's local midnight, and 24 hours before it is yesterday's midnight,
        // so the request asks for yesterday's hourly buckets.
        val rightBoundary = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0)

        val endTime = rightBoundary.toEpochMillisDefaultZone()
        val startTime = rightBoundary.minusHours(24).toEpochMillisDefaultZone()

        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(1, TimeUnit.HOURS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
        return getStepHistory(readRequest)
    }

    // Grab the most recent step count total over the last numMinutes minutes.
    suspend fun getStepTotalLastEpoch(numMinutes: Int): Int {
        // The two ends come from separate now() calls and are given in epoch seconds, matching the
        // TimeUnit.SECONDS passed to setTimeRange.
        val rightBoundary = ZonedDateTime.now().toEpochSecond()
        val leftBoundary = ZonedDateTime.now().minusMinutes(numMinutes.toLong()).toEpochSecond()
        // The one-day bucket is longer than the numMinutes window, so the whole window falls in
        // one bucket.
        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(leftBoundary, rightBoundary, TimeUnit.SECONDS)
            .build()
        val res = getStepHistory(readRequest)
        // The last entry is taken as the total, and a failed or empty read yields 0.
        if (res.isNotEmpty()) {
            return res.last()
        }
        return 0
    }


    /**
     * Returns step counts in bucket order, or an empty list when anything fails, including the
     * case of no signed-in account.
     */
    private suspend fun getStepHistory(readRequest: DataReadRequest): List<Int> {
        appLogger.v(LOG_TAG, "FTS: LOGOUTDEBUG: Entered getStepHistory.")

        return try {
            // If there is no account, ?.let produces null and the trailing !! throws. The catch
            // then reports the exception and returns an empty list, the same result as any other
            // read failure.
            GoogleSignIn.getLastSignedInAccount(context)?.let { googleSignInAccount ->
                val response =
                    Fitness.getHistoryClient(context, googleSignInAccount).readData(readRequest)
                        .await()
                appLogger.v(
                    LOG_TAG,
                    "DataResponse: success: ${response.status.isSuccess}  " +
                            "isCanceled: ${response.status.isCanceled} " +
                            "isCanceled: ${response.status.isInterrupted}" +
                            "connectionResult: ${response.status.connectionResult} " +
                            "statusCode: ${response.status.statusCode} " +
                            "statusMessage: ${response.status.statusMessage}" +
                            "hasResolution: ${response.status.hasResolution()} " +
                            "resolution: ${response.status.resolution} " +
                            "bucketsSize: ${response.buckets.size} " +
                            "datasetsSize: ${response.dataSets.size}"
                )
                appLogger.v(LOG_TAG,
                    "Received ${response.buckets.size} buckets worth of hourly activity history.")
                val buckets = response.buckets
                val stepCountHist = ArrayList<Int>()
                for (bucket in buckets) {
                    processBucket(bucket, stepCountHist)
                }
                appLogger.v(LOG_TAG,
                    "FTS: Returning step count history of length ${stepCountHist.size} to caller.")
                stepCountHist
            }!!
        } catch (e: Exception) {
            Firebase.reportExceptionWithText(
                e,
                "FTS: Failed to get step count history with exception $e",
                LOG_TAG)
            return emptyList()
        }
    }

    private fun processBucket(bucket: Bucket, stepCountHistory: MutableList<Int>) {
        appLogger.v(LOG_TAG, "FTS: Analyzing one bucket of data...")
        val dataSet: DataSet? = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
        if (dataSet != null) {
            // An empty data set still adds 0 so the hour keeps its slot in the list. A bucket with
            // no step data set adds nothing, which shortens the list.
            if (dataSet.dataPoints.size == 0) stepCountHistory.add(0)
            for (dp in dataSet.dataPoints) {
                val stepCount = dp.getValue(dp.dataType.fields[0])
                stepCountHistory.add(stepCount.asInt())
            }
        }
    }
}

