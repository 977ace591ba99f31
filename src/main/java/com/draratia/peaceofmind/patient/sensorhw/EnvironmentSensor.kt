/*
 * Reads the device's ambient light and pressure sensors and reports both values through one
 * registered callback. Light events start a single pending AppTimer that reports both values when
 * it fires. A repeating AppTimer started by enableDetection reports only when pressure has moved
 * at least pressureChangeThreshold since the last report. Pressure events only update the stored
 * value. Events arrive only after enableDetection, and disableDetection unregisters both sensors
 * and stops the timers.
 */
package com.draratia.peaceofmind.patient.sensorhw

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.onUiThread

import kotlin.math.abs

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class EnvironmentSensor(context: Context) : SensorEventListener, KoinComponent {
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor: Sensor?
    private val pressureSensor: Sensor?
    private var callback: ((pressure: Float, lightValue: Float) -> Unit)? = null
    /**
     * NaN until the first reading of that sensor arrives, so getCurrentValues and the callback can
     * pass NaN.
     */
    private var currentLightValue: Float = Float.NaN
    private var currentPressureValue: Float = Float.NaN
    private var isSensorEnabled = false
    /**
     * Starts at 0 while currentPressureValue is NaN; abs(0 - NaN) is NaN and fails the threshold
     * comparison, so the pressure timer reports nothing until a real pressure reading exists.
     */
    private var lastReportedPressureValue = 0f
    private var appTimerPressure: AppTimer? = null
    private var appTimerWaitPressure: AppTimer? = null
    private val pressureChangeThreshold = .4f
    private val appLogger: AppLogger by inject()

    init {
        // Either sensor can be absent and is then null; enableDetection skips registering it.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
    }

    fun getCurrentValues(): Pair<Float, Float> {
        return Pair(currentPressureValue, currentLightValue)
    }

    fun registerCallback(newCallback: ((pressure: Float, lightValue: Float) -> Unit)?) {
        callback = newCallback
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type != Sensor.TYPE_PRESSURE) {
            appLogger.v(
                LOG_TAG,
                "onSensorChanged with non pressure event:${event} and values of type: ${event?.sensor?.type}, value: ${event?.values?.get(0)}"
            )
        }
        if (event?.sensor?.type == Sensor.TYPE_LIGHT) {
            currentLightValue = event.values[0]
            // Only one wait timer exists at a time, and its callback clears the field, so further
            // light events during the wait only update currentLightValue and the report carries
            // the latest value.
            if (appTimerWaitPressure == null) {
                appTimerWaitPressure = AppTimer(50_000, false, {
                    appLogger.v(
                        LOG_TAG,
                        "Light changed after delay current lightValue = ${currentLightValue}"
                    )
                    invokeCallback()
                    appTimerWaitPressure = null
                })
            }
        }
        if (event?.sensor?.type == Sensor.TYPE_PRESSURE) {
            currentPressureValue = event.values[0]
        }
    }

    private fun invokeCallback() {
        // The pressure timer's change check compares against this value, so light-triggered
        // reports also reset the baseline.
        lastReportedPressureValue = currentPressureValue
        callback?.invoke(lastReportedPressureValue, currentLightValue)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // ignore...
    }

    // REGION Dectection

    fun enableDetection() {
        // The flag prevents registering the listener twice, but the pressure timer below is
        // replaced on every call.
        if (!isSensorEnabled) {
            if (lightSensor != null) {
                appLogger.d(LOG_TAG, "Light detecting sensor enabled!!!")
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }

            if (pressureSensor != null) {
                appLogger.d(LOG_TAG, "Pressure detecting sensor enabled!!!")
                sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
            isSensorEnabled = true
        }
        appTimerPressure?.stop()
        appTimerPressure = AppTimer(100_000, true, {
            // Example: a last report of 1013.2 and a current 1013.7 differ by 0.5, which meets 0.4
            // and triggers a report; 1013.5 would not.
            if (abs(lastReportedPressureValue - currentPressureValue) >= pressureChangeThreshold) {
                invokeCallback()
            }
        })
    }

    fun disableDetection() {
        if (isSensorEnabled) {
            // State changes happen in the posted block, so isSensorEnabled stays true until it
            // runs.
            onUiThread {
                appTimerPressure?.stop()
                appTimerWaitPressure?.stop()
                appTimerWaitPressure = null
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE))
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT))
                isSensorEnabled = false
            }
        }
    }

    // end region

}
