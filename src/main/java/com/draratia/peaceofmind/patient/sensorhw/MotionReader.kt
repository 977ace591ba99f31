/*
 * Collects accelerometer readings from the device sensor service into two rolling buffers, one for
 * raw acceleration and one for linear acceleration. Once enableMotionSensing registers this object
 * as listener, every event is routed by sensor type to logAccelToBuffer, which caps the buffer,
 * appends the sample and records the gap since the previous one. Buffer access is synchronized,
 * readers get clones, and disableMotionSensing unregisters from all sensors at once.
 */
package com.draratia.peaceofmind.patient.sensorhw

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import java.util.Vector
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Either sensor may be absent on a device; only the ones found in init are registered.
 */
class MotionReader(MainContext: Context) : SensorEventListener, KoinComponent {

    private val appLogger: AppLogger by inject()

    //for accelerometer recording
    private val accelBufferLinear = Vector<AccelerometerSample>()
    /**
     * Each buffer holds at most 400 samples, the oldest dropped first.
     */
    private val accelBufferRaw = Vector<AccelerometerSample>()

    private var isMotionSensingEnabled = false

    //sensor manager
    private val sensorManager: SensorManager

    //get sensors
    private val sensorRawAccelerometer: Sensor?
    private val sensorLinearAccelerometer: Sensor?

    init {
        appLogger.d(LOG_TAG, "Constructor called.")

        //initialize sensor manager
        sensorManager = MainContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorRawAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorLinearAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    }

    @Synchronized
    fun getLinearAccelerometerHistory(): Vector<AccelerometerSample> {
        // Cloned under the lock so the caller's copy is unaffected by later sensor events.
        return accelBufferLinear.clone() as Vector<AccelerometerSample>
    }

    @Synchronized
    fun getRawAccelerometerHistory(): Vector<AccelerometerSample> {
        return accelBufferRaw.clone() as Vector<AccelerometerSample>
    }

    @Synchronized
    fun getAverageLinearAccelerometerIntensity(): Double {
        var sumOfIntensity = 0.0
        for (accelSample in accelBufferLinear) {
            sumOfIntensity += accelSample.intensity
        }
        // With an empty buffer this is 0.0 / 0, which yields NaN rather than throwing.
        return sumOfIntensity / accelBufferLinear.size
    }

    override fun onSensorChanged(event: SensorEvent) {
        // just get the sample, log them in the array buffers

        when (event.sensor.type) {
            // Events from any other sensor type fall through and are ignored.
            Sensor.TYPE_LINEAR_ACCELERATION -> {    //event.timestamp is in nanoseconds
                val sample = AccelerometerSample(
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.timestamp
                )
                logAccelToBuffer(sample, AccelType.LINEAR)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val sample = AccelerometerSample(
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.timestamp
                )
                logAccelToBuffer(sample, AccelType.RAW)
            }
        }
    }

    //record the sample to buffer
    @Synchronized
    fun logAccelToBuffer(sample: AccelerometerSample, type: AccelType) {
        val accelBufferToUse: Vector<AccelerometerSample>
        if (type == AccelType.LINEAR) accelBufferToUse = accelBufferLinear else accelBufferToUse = accelBufferRaw

        //Cap the buffer size by dropping the oldest sample
        val maxSamplesToAllow = 400
        // Evicting before the add, rather than after, keeps the previous sample in place for the
        // gap computed below.
        if (accelBufferToUse.size >= maxSamplesToAllow) {
            accelBufferToUse.removeAt(0)
        }

        //log them
        accelBufferToUse.add(sample)

        //compute inter-sample times
        val ixCurrentSample = accelBufferToUse.lastIndex
        if (ixCurrentSample > 0) {
            // Sensor timestamps are in nanoseconds, so the difference is divided by 1,000,000 for
            // milliseconds: 1,020,000,000 minus 1,000,000,000 gives 20 ms. The first sample in a
            // buffer has no predecessor and keeps its default gap.
            sample.timeSinceLastSampleMS =
                (accelBufferToUse[ixCurrentSample].timestamp - accelBufferToUse[ixCurrentSample - 1].timestamp) / 1000000
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes do not affect the buffers.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    //two kinds of sensors: linear and raw
    enum class AccelType {
        RAW, LINEAR
    }

    fun enableMotionSensing() {
        if (!isMotionSensingEnabled) {
            // Register for linear sensor
            if (sensorLinearAccelerometer != null) {
                appLogger.v(LOG_TAG, "MotionReader:Linear accelerometer sensing enabled.")
                sensorManager.registerListener(
                    this,
                    sensorLinearAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }

            // Register for raw sensor
            if (sensorRawAccelerometer != null) {
                appLogger.v(LOG_TAG, "MotionReader:Raw accelerometer sensing enabled.")
                sensorManager.registerListener(
                    this,
                    sensorRawAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }

            // Set even when neither sensor exists, so repeated calls do not re-register.
            isMotionSensingEnabled = true
        }
    }

    fun disableMotionSensing() {
        if (isMotionSensingEnabled) {
            // One call removes this listener from both sensors.
            sensorManager.unregisterListener(this)
            isMotionSensingEnabled = false
        }
    }

}
