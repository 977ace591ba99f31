/*
 * Holds the audio capture settings (8000 samples per second, one mono channel, 16-bit PCM) and a
 * logger passed in.
 */
package com.draratia.peaceofmind.patient.sensorhw.audio

import android.media.AudioFormat
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

class AudioRecorder (private val appLogger: AppLogger) {

    /**
     * With 16-bit mono samples, one second of audio takes 8000 × 2 = 16000 bytes.
     */
    private val RECORDER_SAMPLERATE = 8000
    private val RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO
    private val RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
}
