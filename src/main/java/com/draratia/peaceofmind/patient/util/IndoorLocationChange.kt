package com.draratia.peaceofmind.patient.util

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Detects indoor motion using thresholds chosen by the given config.
 */
class IndoorLocationChange(config: IndoorLocationConfig, private val googleFitHelper: GoogleFitHelper,
                           private val context: Context): KoinComponent {
    private val appLogger: AppLogger by inject()
    private val msgProviderActivity: MsgProviderActivity by inject()
    private val motionReader: MotionReader by inject()
    private var STEP_COUNT_THRESHOLD: Int = 50
    private var STEP_COUNT_LOOKBACK_MIN: Int = 20
    private var ACCEL_INTENSITY_THRESHOLD: Double = 0.5

    init{
        // Any config other than these two gets the same values as WANDERING.
        if(config == IndoorLocationConfig.WANDERING){
            STEP_COUNT_THRESHOLD = 50
            STEP_COUNT_LOOKBACK_MIN = 20
            ACCEL_INTENSITY_THRESHOLD = 0.5
        } else if (config == IndoorLocationConfig.NIGHT_MOTION){
            // This config is used for night-time motion detection.
            STEP_COUNT_THRESHOLD = 5
            STEP_COUNT_LOOKBACK_MIN = 20
            // This is lower than the 0.5 used otherwise, so smaller movements count as motion at
            // night.
            ACCEL_INTENSITY_THRESHOLD = 0.35
        } else {
            // If unknown config name is passed in, use default.
            STEP_COUNT_THRESHOLD = 50
            STEP_COUNT_LOOKBACK_MIN = 20
            ACCEL_INTENSITY_THRESHOLD = 0.5
        }
    }

    /**
     * Returns true if the average linear accelerometer intensity is above the threshold
     * set by the config passed in when this object was created.
     */
    fun didIndoorMotionOccur(): Boolean {
        val avg = motionReader.getAverageLinearAccelerometerIntensity()
        appLogger.v("NIGHT_MOTION", "Average intensity: $avg compared to threshold of $ACCEL_INTENSITY_THRESHOLD")
        // A NaN average gives false. The explicit check keeps that visible, since NaN > threshold
        // is false anyway.
        return if(avg.isNaN()){
            // if reading isnt available, nothing happened.
            false
        } else if(avg > ACCEL_INTENSITY_THRESHOLD){
            // The comparison is strict, so an average equal to the threshold (for example 0.5
            // under WANDERING) is not motion.
            true
        } else {
            false
        }
    }
}
