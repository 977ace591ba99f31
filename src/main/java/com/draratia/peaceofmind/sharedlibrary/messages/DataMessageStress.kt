package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Stress level message.
 *
 * The stress is composed of several factors, whose values are stored here. These include
 * fidgeting, stationary periods, etc.
 *
 */
class DataMessageStress : DataMessageBase {
    // Overall stress score
    @JvmField
    @PropertyName("stressScore")
    @SerializedName("stressScore")
    var mStressScore : Float

    // Level of movement detected in the recent past that may be
    // a fidget type movement, restless leg movement, etc.
    @JvmField
    @PropertyName("restlessScore")
    @SerializedName("restlessScore")
    var mRestlessScore : Float

    // how long a person was stationary in the recent past
    @JvmField
    @PropertyName("inactivityScore")
    @SerializedName("inactivityScore")
    var mInactivityScore : Float

    // anxious statistic is used to determine whether subject is walking too
    // fast/aggressively
    @JvmField
    @PropertyName("anxiousScore")
    @SerializedName("anxiousScore")
    var mAnxiousScore : Float

    // fidget score - the unexplained and uncontrolled muscle spasms/quivers
    @JvmField
    @PropertyName("fidgetScore")
    @SerializedName("fidgetScore")
    var mFidgetScore : Float



    /**
     * Parameter order differs from field order: inactivityScore comes last, after fidgetScore.
     * Positional callers must follow this order, because swapping two Float arguments still
     * compiles.
     */
    constructor(stressScore: Float,
                restlessScore: Float,
                anxiousScore: Float,
                fidgetScore: Float,
                inactivityScore : Float) {

        this.mStressScore = stressScore
        this.mRestlessScore = restlessScore
        this.mAnxiousScore = anxiousScore
        this.mFidgetScore = fidgetScore
        this.mInactivityScore = inactivityScore

    }

    /**
     * Firestore needs a no-arg constructor to rebuild the message. All scores start at 0.0 and are
     * replaced by any stored values.
     */
    constructor() {
        this.mStressScore = 0.0f
        this.mRestlessScore = 0.0f
        this.mAnxiousScore = 0.0f
        this.mFidgetScore = 0.0f
        this.mInactivityScore = 0.0f
    }


    /**
     * timeGenerated is force-unwrapped, so this throws NullPointerException if it was never set.
     * Log only messages whose timeGenerated is filled in.
     */
    override fun toString(): String {
        return "DataMessageStress {Stress level: " + mStressScore +
                ", {restlessScore: " +  mRestlessScore +
                ",inactivityScore: " + mInactivityScore +
                ", {anxiousScore: " +  mAnxiousScore +
                ", {fidgetScore: " +  mFidgetScore +
                ", timeGenerated = " + toLocalDateTime(timeGenerated!!) +
                ", importance = " + importance +
                "}"
    }

}
