package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Stored names are set explicitly on getter and field, so renaming a Kotlin property keeps the
 * Firestore and Gson keys unchanged.
 */
class DataMessageFitness

/**
 * Summary of step counts.
 *
 * @param dailyStepTotal total steps for this day
 * @param ratioTodayStepsToWeeklyAverage ratio of today's steps to the weekly average
 * @param hourlyStepCountHistory number of steps taken during each hour
 * @param dailyStepCountHistory step count for each day
 */
    (@get:PropertyName("dailyStepTotal")
    @field:SerializedName("dailyStepTotal")
                val dailyStepTotal: Int,
     @get:PropertyName("ratioTodayStepsToWeeklyAverage")
     @field:SerializedName("ratioTodayStepsToWeeklyAverage")
                val ratioTodayStepsToWeeklyAverage: Double?,
     @get:PropertyName("hourlyStepCountHistory")
     @field:SerializedName("hourlyStepCountHistory")
                val hourlyStepCountHistory: List<Int>,
                @get:PropertyName("dailyStepCountHistory")
                @field:SerializedName("dailyStepCountHistory")
                val dailyStepCountHistory: List<Int>
) : DataMessageBase()
{

    // Deserializer default: zero steps, a ratio of 0.0 rather than null, and empty lists for both
    // histories.
    constructor() : this(0, 0.0, ArrayList(), ArrayList())

    override fun toString(): String {
        // Requires timeGenerated to be set; a null value throws here.
        return "DataMessageFitness {" +
                "dailyStepTotal=" + dailyStepTotal +
                "ratioTodayStepsToWeeklyAverage=" + ratioTodayStepsToWeeklyAverage +
                ",hourlyStepCountHistory=" + hourlyStepCountHistory +
                "dailyStepCountHistory=" + dailyStepCountHistory +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance + "}"
    }
}
