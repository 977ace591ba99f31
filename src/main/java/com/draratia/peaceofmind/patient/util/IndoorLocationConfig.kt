/*
 * Names the two presets from which IndoorLocationChange picks its motion thresholds.
 */
package com.draratia.peaceofmind.patient.util

enum class IndoorLocationConfig {
    WANDERING,
    NIGHT_MOTION
}
