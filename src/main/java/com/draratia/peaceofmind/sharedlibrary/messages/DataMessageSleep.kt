/*
 * Summary of one sleep period: hours slept, estimated sleep and wake times as Firebase Timestamps,
 * a quality estimate, a poor-sleep flag and an activity count per hour. Getter, setter and field
 * all carry the same key, so Firestore reads and writes under one name and Gson matches it.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestamp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

class DataMessageSleep
    (@get:PropertyName("sleepTimeHours")
     @set:PropertyName("sleepTimeHours")
    @field:SerializedName("sleepTimeHours")
    var mSleepTimeHours: Float,
     @get:PropertyName("estimatedTimeSleep")
     @set:PropertyName("estimatedTimeSleep")
     @field:SerializedName("estimatedTimeSleep")
     var mEstimatedTimeSleep: Timestamp,
     @get:PropertyName("estimatedTimeWake")
     @set:PropertyName("estimatedTimeWake")
     @field:SerializedName("estimatedTimeWake")
     var mEstimatedTimeWake: Timestamp,
     @get:PropertyName("estimatedSleepQuality")
     @set:PropertyName("estimatedSleepQuality")
     @field:SerializedName("estimatedSleepQuality")
     var mEstimatedSleepQuality: Float,
     @get:PropertyName("poorSleep")
     @set:PropertyName("poorSleep")
     @field:SerializedName("poorSleep")
     var mPoorSleep: Boolean,
     @get:PropertyName("sleepActivityByHour")
     @set:PropertyName("sleepActivityByHour")
     @field:SerializedName("sleepActivityByHour")
     var mSleepActivityByHour: List<Int>) : DataMessageBase()
{
    // Both default times come from separate ZonedDateTime.now() calls converted with toTimestamp,
    // so they hold nearly the same moment and an empty message shows no sleep span.
    constructor() : this(0F, ZonedDateTime.now().toTimestamp(), ZonedDateTime.now().toTimestamp(), 0F, false, ArrayList())

    // Prints only the hours, timeGenerated and importance; timeGenerated must be non-null.
    override fun toString(): String {
        return "DataMessageSleep {" +
                "sleepTimeHours = $mSleepTimeHours" +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance + "}" +
                "}"
    }
}
